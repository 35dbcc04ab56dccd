/*
 * Modal dialog that records follow-up feedback on one evaluation detail row. It shows the billNo
 * parameter, checks the entered text when OK is clicked, writes the text with the current time and
 * user into t_tk_evaluatedetail for the row whose fid is evaluateId, returns "ok" or "fail" to the
 * parent and closes.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 回访反馈确认界面插件
 *
 */
public class EvaluateFeedbackConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        String billNo = (String) this.getView().getFormShowParameter().getCustomParam("billNo");
        this.getModel().setValue("billno", billNo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // evaluateId must be passed as a Long, as EvaluateFeedbackListPlugin does; unboxing a
            // missing value throws.
            long evaluateId = (Long) this.getView().getFormShowParameter().getCustomParam("evaluateId");
            String options = (String) this.getModel().getValue("options");
            // Empty text and text longer than 200 characters both return early, so the dialog
            // stays open and nothing is written.
            if (StringUtils.isEmpty(options)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“回访反馈”。", "EvaluateFeedbackConfirmPlugin_0",
                    "ssc-task-formplugin", new Object[0]));
                return;
            }
            if (options.length() > 200) {
                this.getView().showTipNotification(ResManager.loadKDString("最多输入200个字符。", "EvaluateFeedbackConfirmPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The dialog closes after returning its result whether or not the update succeeded;
            // the parent reports the outcome.
            boolean flag = this.updateOptions(evaluateId, options);
            if (flag) {
                this.getView().returnDataToParent("ok");
            }
            else {
                this.getView().returnDataToParent("fail");
            }
            this.getView().close();
        }
    }

    private boolean updateOptions(final long evaluateId, final String options) {
        // The parameters bind in order: feedback text, the current time, the current user id and
        // the detail row id.
        String updateSql = "update t_tk_evaluatedetail set ffeedback=? ,ffeedbacktime=?,feedbackuserid=? where fid=?";
        Date date = new Date();
        Object[] params = {options, date, RequestContext.get().getCurrUserId(), evaluateId};
        return DB.execute(DBRoute.of("ssc"), updateSql, params);
    }
}
