/*
 * Resolves implementations of ERP-facing interfaces for a given erp number. Each public getter
 * passes its interface and a default class to getImplInstance. That method looks in
 * t_tk_sysinterface on the ssc route for a row matching the interface's full class name and the
 * erp number, then instantiates the named class reflectively. It falls back to the default class
 * when erpNumber is null, no row matches, or instantiation fails.
 */
package kd.ssc.task;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.task.create.CreateTask4ExternalSystem;
import kd.ssc.task.create.CreateTask4Rule;
import kd.ssc.task.face.ERPSystem;
import kd.ssc.task.face.ICreateTask4ExternalSystem;
import kd.ssc.task.face.ICreateTask4Rule;
import kd.ssc.task.face.ImageFacade;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.face.WorkFlowFacade;
import kd.ssc.task.ierp.ERPSystemImpl;
import kd.ssc.task.ierp.ImageFacadeImpl;
import kd.ssc.task.ierp.TaskFacadeImpl;
import kd.ssc.task.ierp.WorkFlowFacadeImpl;

@KSObject
public class ErpFactory {

	private static final Log log = LogFactory.getLog(ErpFactory.class);

    public static ERPSystem getErpSystem(String erpNumber) {
        return (ERPSystem) getImplInstance(erpNumber, ERPSystem.class, ERPSystemImpl.class);
    }

    public static ImageFacade getImageFacade(String erpNumber) {
        return (ImageFacade) getImplInstance(erpNumber, ImageFacade.class, ImageFacadeImpl.class);
    }

    @KSMethod
    @SdkDeprecated
    public static TaskFacade getTaskFacade(String erpNumber) {
        return (TaskFacade) getImplInstance(erpNumber, TaskFacade.class, TaskFacadeImpl.class);
    }

    public static WorkFlowFacade getWorkFlowFacade(String erpNumber) {
        return (WorkFlowFacade) getImplInstance(erpNumber, WorkFlowFacade.class, WorkFlowFacadeImpl.class);
    }

    public static ICreateTask4Rule getCreateTask4Rule(String erpNumber) {
        return (ICreateTask4Rule) getImplInstance(erpNumber, ICreateTask4Rule.class, CreateTask4Rule.class);
    }

    public static ICreateTask4ExternalSystem getCreateTask4ExternalSystem(String erpNumber) {
        return (ICreateTask4ExternalSystem) getImplInstance(erpNumber, ICreateTask4ExternalSystem.class, CreateTask4ExternalSystem.class);
    }


    /**
     * Returns a new instance on every call; nothing is cached. The result is null only when the
     * default class also fails to instantiate.
     */
    private static Object getImplInstance(String erpNumber, Class Interface, Class defaultImpl) {
    	if(erpNumber != null) {
    		// If several rows match, only the first row's fimplement is used.
    		String impl = DB.query(DBRoute.of("ssc"), "select fimplement from t_tk_sysinterface where finterface=? and ferpNumber=? ",
        			new Object[] {Interface.getName(), erpNumber}, e -> {
        				if(e.next()) {
        					return e.getString("fimplement");
        				}
        				return null;
        			});
        	if(impl != null) {
        		try {
					// The configured class needs an accessible no-argument constructor; if loading
					// or instantiating it fails, the error is logged and the default class is
					// used.
					return Class.forName(impl).newInstance();
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					log.error("获取实例异常：" + e.getMessage(), e);
				}
        	}
    	}
    	//默认实现实例化
    	try {
    		// Also reached when erpNumber is null or no row names an implementation.
    		return defaultImpl.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			log.error("获取实例异常：" + e.getMessage(), e);
		}
    	// Reached only when the default class cannot be instantiated either.
    	return null;
    }

}
