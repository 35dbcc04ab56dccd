/*
 * Drives a satisfaction-rating sidebar with ten dimension star controls (rateap1 to rateap10) and
 * ten per-user star controls (userrate1 to userrate10). The show parameters decide whether the
 * form displays a finished evaluation or an empty one to fill in. After binding, the form hides
 * any group whose dimension or user field is empty. Each star change is copied into a matching
 * value field and drives the reason prompts through EvaluateFormUtil, and the ok button submits
 * everything through EvaluateOpHelper. The rating handler parses dimensionNum and userNum from the
 * page cache, so both entries must be set before the first rating arrives.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;
import kd.ssc.satisfactionevaluation.service.EvaluateOpHelper;
import kd.ssc.task.satisfactionevaluation.common.EvaluateCommonFields;
import kd.ssc.task.satisfactionevaluation.util.EvaluateFormUtil;

/**
 * Implements RateListener so that star changes on the registered controls reach update below.
 */
public class EvaluateSidebarFormPlugin extends AbstractFormPlugin implements RateListener {

    private static final Log logger = LogFactory.getLog(EvaluateSidebarFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 监听评分值变化
        for (int i = 1; i <= 10; i++) {
            Rate rate = getControl("rateap" + i);
            rate.addRateListener(this);
        }

        for (int i = 1; i <= 10; i++) {
            Rate rate = getControl("userrate" + i);
            rate.addRateListener(this);
        }

        // Clicks on btn_ok are handled in click below.
        Button btn = getView().getControl("btn_ok");
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the form sets up neither the star labels nor any bill data.
        if (paramMap != null) {
            // 设置评分星数提示文本
            for (int i = 1; i <= 10; i++) {
                Rate rate = getControl("rateap" + i);
                // Gives five labels, one per star, from the worst rating to the best.
                rate.setRateTexts(Arrays.asList(EvaluateCommonFields.VERY_BAD, EvaluateCommonFields.BAD,
                        EvaluateCommonFields.NORMAL, EvaluateCommonFields.SATISFIED, EvaluateCommonFields.VERY_SATISFIED));
            }

            for (int i = 1; i <= 10; i++) {
                Rate rate = getControl("userrate" + i);
                rate.setRateTexts(Arrays.asList(EvaluateCommonFields.VERY_BAD, EvaluateCommonFields.BAD,
                        EvaluateCommonFields.NORMAL, EvaluateCommonFields.SATISFIED, EvaluateCommonFields.VERY_SATISFIED));
            }

            // 绑定单据数据
            String evaluateStatus = (String) paramMap.get("evaluateStatus");
            String billNo = (String) paramMap.get("billNo");
            String billTypeName = (String) paramMap.get("billTypeName");
            // Only the evaluated status shows stored results; any other value, including a missing
            // one, opens the fill-in view.
            if (EvaluateStatusEnum.EVALUATED_STATE.getStatus().equals(evaluateStatus)) {
                // 已评价状态，显示评价结果
                EvaluateFormUtil.showEvaluatedData(getView(), billNo, billTypeName);
            } else {
                EvaluateFormUtil.showEvaluatingData(getView(), billNo, billTypeName);
            }
        }
    }

    @Override
    public void update(RateEvent rateEvent) {
        Number rateScore = rateEvent.getRateScore();
        String key = ((Rate) rateEvent.getSource()).getKey();
        // 设置打分值
        getModel().setValue(key + "value", rateScore);
        // parseInt throws if either cache entry is missing or not numeric.
        int dimensionNum = Integer.parseInt(getPageCache().get("dimensionNum"));
        int userNum = Integer.parseInt(getPageCache().get("userNum"));

        if (key.startsWith("rateap")) {
            // Finds the index of the changed control, so a control numbered above dimensionNum
            // gets no reason update.
            for (int i = 1; i <= dimensionNum; i++) {
                String rateAp = "rateap" + i;
                if (rateAp.equals(key)) {
                    EvaluateFormUtil.setReason(getView(), getModel().getValue("dimension" + i), i, rateScore.intValue(),
                            "reason", "text");
                }
            }

            // 第一个维度评分达到3星及以上，且其他维度尚未评分时，自动设置其他维度评分
            if ("rateap1".equals(key)) {
                // Reads back the value just stored, which must unbox to an int.
                int score = (int) getModel().getValue(key + "value");
                // Example: four stars on the first dimension with no other dimension scored passes
                // 4 to setOtherScore. Two stars, or any other dimension already scored, leaves the
                // other dimensions unchanged.
                if (score >= 3 && !EvaluateFormUtil.isScoredOther(getModel(), dimensionNum)) {
                    EvaluateFormUtil.setOtherScore(getView(), dimensionNum, score);
                }
            }
        } else if (key.startsWith("userrate")) {
            for (int i = 1; i <= userNum; i++) {
                String rateAp = "userrate" + i;
                if (rateAp.equals(key)) {
                    // Every user rating uses dimension11 as its dimension instead of a per-index
                    // field.
                    EvaluateFormUtil.setReason(getView(), getModel().getValue("dimension11"), i, rateScore.intValue(),
                            "userreason", "usertext");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Reads only the first entry of the change set.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // "userreason" does not start with "reason", so the two branches never match the same
        // field.
        if (propertyName.startsWith("reason")) {
            EvaluateFormUtil.setTextFlexVisible(getView(), propertyName, "text", newValue);
        } else if (propertyName.startsWith("userreason")) {
            EvaluateFormUtil.setTextFlexVisible(getView(), propertyName, "usertext", newValue);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        for (int i = 1; i <= 10; i++) {
            Object dimensionId = getModel().getValue("dimension" + i);
            // A dimension group is shown only when its dimension field holds a value, so unused
            // slots stay hidden.
            if (dimensionId != null) {
                getView().setVisible(Boolean.TRUE, "dimensionflex" + i);
            } else {
                getView().setVisible(Boolean.FALSE, "dimensionflex" + i);
            }
            EvaluateFormUtil.setReasonTextVisible(getView(), "rateap", "reason", "text", i);
        }

        for (int i = 1; i <= 10; i++) {
            Object user = getModel().getValue("user" + i);
            // The same rule applies to the user groups, keyed on the user fields.
            if (user != null) {
                getView().setVisible(Boolean.TRUE, "flexuser" + i);
            } else {
                getView().setVisible(Boolean.FALSE, "flexuser" + i);
            }
            EvaluateFormUtil.setReasonTextVisible(getView(), "userrate", "userreason", "usertext", i);

        }

        EvaluateFormUtil.bindAttachments(getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btn_ok".equals(control.getKey())) {
            Map<String, Object> paramMap = EvaluateFormUtil.generateParamMap(getView());
            // A present result carries the failure message. An empty result means success, so the
            // parent gets "success" and the sidebar closes.
            Optional<String> opResult = EvaluateOpHelper.doEvaluate(paramMap);
            if (opResult.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("提交失败：%s",
                        "EvaluateSidebarFormPlugin_0", "ssc-task-formplugin", opResult.get()));
            } else {
                getView().returnDataToParent("success");
                getView().close();
            }
        }
    }

}
