/*
 * Serves a web API request for a user's credit level. A blank userid gets a localized failure
 * result. Otherwise the whole request map goes to the inherited task-service invoker under a fixed
 * method name, and its string reply is wrapped as a success.
 */
package kd.ssc.task.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.ssc.task.api.customerbase.TaskCustomerApi;

public class ExpenseCustomerApiService extends TaskCustomerApi implements IBillWebApiPlugin {
	private static final String METHOD_GETCREDITLEVELBYID = "getCreditLevelByUserId";
	@Override
	public ApiResult doCustomService(Map params) {
		String userid = (String)params.get("userid");
        if(StringUtils.isBlank(userid)){
        	return ApiResult.fail(ResManager.loadKDString("参数名“userid”值不能为空。", "ExpenseCustomerApiService_0", "ssc-task-webapi"));        	      	
       	}
		String ret;
		try {
			// The full params map is sent as the only argument, not just userid, so any other
			// request fields reach the service too.
			ret = (String)invokeTaskService(METHOD_GETCREDITLEVELBYID,new Object[]{params});
			return ApiResult.success((ret));
		} catch (KDException e) {
			return ApiResult.ex(e);
		}      
	}
}
