/*
 * Checks whether the task's bill passes any custom bill filter configured for the current rule.
 * The rule's filter list is scanned for entries whose bill type equals the task's bill type id,
 * and each such entry's filter JSON is handed to the context's BillCusFilter. The first passing
 * entry ends the scan, and the outcome is then written into the rule detail under a bill entry.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;

public class SourceMatchRuleServiceImpl implements MatchRuleService{

	private DisRequestCtx ctx;

	@SuppressWarnings("deprecation")
	@Override
	public MatchRuleResult match(long taskId, MatchRuleResult result) {
		
		result.setSuccess(false);//default fail
		long ruleId = getRequestCtx().getCurrentRuleId();
		assert ruleId != 0L;
		
		// An empty filter list, or no entry with the task's bill type, leaves success false.
		CusDisrulePojo ruleInfo = getRequestCtx().getRuleInfos().get(ruleId);
		//单据类型的列表
		List<BillTypeCusFilterPojo> billTypeCusFilterPojoList = ruleInfo.getBillTypeCusFilterList();
		
        final DynamicObject task = getRequestCtx().getDisTask();
        BillCusFilter billCusFilter = getRequestCtx().getSourceBillMatch();
        //做单据的单据类型对比
		for(BillTypeCusFilterPojo billTypeCusFilterPojo:billTypeCusFilterPojoList) {
			//单据类型判断
			if(task.getLong("billtype.id") == billTypeCusFilterPojo.getBillType()) {
				// Several entries may share a bill type, and a failed one does not stop the scan,
				// so the next entry with that type is still tried.
				if( true == billCusFilter.match(task, billTypeCusFilterPojo.getFilterrulejson(), ruleId) ) {
					result.setSuccess(true);
					//一个匹配成功了，就不再比较了
					break;
				}
				
			}
		}
		
		//构建页面展示用的明细结果
		buildDetailResult(result);
		
		return result;
	}

	@Override
	public DisRequestCtx getRequestCtx() {
	
		return ctx;
	}

	@Override
	public void setRequestCtx(DisRequestCtx ctx) {

		this.ctx = ctx;
	}
	/**
	 * On success only the bill entry is marked matched true; the rule entry's own matched flag is
	 * left as ResultBuildUtil returned it. Any earlier bill entry under this rule is replaced.
	 */
	private void buildDetailResult(MatchRuleResult result) {
		long ruleId = getRequestCtx().getCurrentRuleId();
		JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), ruleId);
		
		JSONObject bill = new JSONObject();
		
		if (!result.isSuccess()) {
			r_detail.put("matched", false);
			bill.put("matched", false);
		} else {
			bill.put("matched", true);
		}
		
		r_detail.put("bill", bill);
	}
}
