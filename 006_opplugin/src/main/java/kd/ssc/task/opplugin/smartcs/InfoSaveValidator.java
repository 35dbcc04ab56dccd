/*
 * Validates knowledge question-answer records on save and passes over records flagged subject. For
 * every other record, all failed checks are gathered into one StringBuilder and reported as a
 * single error, so the user sees every problem of that record at once. The question and each
 * non-blank similar question are trimmed into one set. A similar question whose trimmed text is
 * already in the set, whether it matches the main question or an earlier row, is reported with its
 * 1-based row number.
 */
package kd.ssc.task.opplugin.smartcs;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 知识问答保存校验：类目不校验；问答须有领域、类目、问题和答案，相似问题不能与问题或彼此重复
 */
public class InfoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Subjects (categories) carry no question and are not sent to the AI service.
            if (info.getBoolean("subject")) {
                continue;
            }
            // Messages are appended back to back with no separator; each one ends in its own full
            // stop.
            StringBuilder errorMsg = new StringBuilder();
            if (info.get("area") == null) {
                errorMsg.append(ResManager.loadKDString("所属领域不能为空。", "InfoSaveValidator_0", "ssc-task-opplugin"));
            }
            if (info.get("group") == null) {
                errorMsg.append(ResManager.loadKDString("所属类目不能为空。", "InfoSaveValidator_1", "ssc-task-opplugin"));
            }
            String question = info.getString("question");
            if (StringUtils.isBlank(question)) {
                errorMsg.append(ResManager.loadKDString("问题不能为空。", "InfoSaveValidator_2", "ssc-task-opplugin"));
            }
            if (StringUtils.isBlank(info.getString("answer"))) {
                errorMsg.append(ResManager.loadKDString("答案不能为空。", "InfoSaveValidator_3", "ssc-task-opplugin"));
            }
            // The question and its similar questions go to the AI service as one list, in which
            // each text may appear once.
            Set<String> questions = new HashSet<>();
            if (StringUtils.isNotBlank(question)) {
                // Only a non-blank question enters the set, so when the question is blank the
                // similar questions are compared only with each other.
                questions.add(question.trim());
            }
            DynamicObjectCollection simQuestions = info.getDynamicObjectCollection("quesentry");
            // A null quesentry collection is handled like an empty one, and blank rows are skipped
            // without error.
            for (int i = 0; simQuestions != null && i < simQuestions.size(); i++) {
                String simQuestion = simQuestions.get(i).getString("similarques");
                if (StringUtils.isBlank(simQuestion)) {
                    continue;
                }
                // Comparison uses the trimmed text and is case-sensitive, but the message shows
                // the raw value; with question "How?", a row " How? " at index 1 fails as row 2.
                if (!questions.add(simQuestion.trim())) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%1$s行相似问题“%2$s”重复。",
                            "InfoSaveValidator_4", "ssc-task-opplugin"), i + 1, simQuestion));
                }
            }
            // A record gets an error only when at least one check failed.
            if (errorMsg.length() > 0) {
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }
}
