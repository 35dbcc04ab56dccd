/*
 * Checks an extra bonus or penalty score against the bounds of the target it points to. A score
 * above an active maximum, or below an active minimum, is rejected. Null, zero or target-less
 * records are skipped.
 */
package kd.ssc.task.opplugin.achieve;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 额外加减分 校验
 */
public class ExtrapointSaveValidator extends AbstractValidator {

    /**
     * BigDecimal.equals also compares scale, so this zero, held with two decimal places, matches
     * 0.00 but not a zero with a different scale.
     */
    private static final BigDecimal ZERO =new BigDecimal(new BigInteger("0"), 2);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject extraPoint = dataEntity.getDataEntity();
            BigDecimal score = extraPoint.getBigDecimal("score");
            DynamicObject achieveTarget = extraPoint.getDynamicObject("target");

            if (score == null || ZERO.equals(score) || achieveTarget == null) {
                continue;
            }

            boolean hasSetUp = achieveTarget.getBoolean("setup");
            boolean hasSetDown = achieveTarget.getBoolean("setdown");

            BigDecimal maxScore = achieveTarget.getBigDecimal("maxscore");
            BigDecimal minScore = achieveTarget.getBigDecimal("minscore");

            // The score may equal the maximum. For example, max 10 with score 10.5 is rejected,
            // while score 10 passes.
            if (hasSetUp && maxScore != null && maxScore.compareTo(score) < 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“加减分值”应小于“指标分值最大值”。",
                        "ExtraPointsListPlugin_1","ssc-task-formplugin"));
                continue;
            }

            // The score may equal the minimum. For example, min -5 with score -6 is rejected,
            // while score -5 passes.
            if (hasSetDown && minScore != null && minScore.compareTo(score) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“加减分值”应大于或等于“指标分值最小值”。",
                        "ExtraPointsListPlugin_2","ssc-task-formplugin"));
                continue;
            }

        }
    }
}
