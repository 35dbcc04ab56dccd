/*
 * Serves a web API request for a user's credit information. A blank userid gets a localized
 * failure result. Otherwise the request map goes to the inherited task-service invoker, and its
 * string reply becomes the success payload.
 */
package kd.ssc.task.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.ssc.task.api.customerbase.TaskCustomerApi;

public class TaskCreditInfoCustomerApiService extends TaskCustomerApi implements IBillWebApiPlugin {
	private static final String METHOD_GETCREDITINFOBYUSERID = "getCreditInfoByUserId";
	@Override
	public ApiResult doCustomService(Map params) {
		String userid = (String)params.get("userid");
        if(StringUtils.isBlank(userid)){
        	return ApiResult.fail(ResManager.loadKDString("参数名“userid”值不能为空。", "TaskCreditInfoCustomerApiService_0", "ssc-task-webapi"));        	      	
       	}
		String ret;
		try {
			ret = (String)invokeTaskService(METHOD_GETCREDITINFOBYUSERID,new Object[]{params});
			return ApiResult.success((ret));
		} catch (KDException e) {			
			// A KDException raised by the invoked service is returned as an exception result
			// instead of being thrown out of the plugin.
			return ApiResult.ex(e);
		}      
	}
}
