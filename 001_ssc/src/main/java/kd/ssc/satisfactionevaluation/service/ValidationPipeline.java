/*
 * Checks a submitted evaluation and returns, as a localized message with the dimension or user
 * name filled in, the first rule it breaks, or empty if every rule holds. validate runs three
 * dimension checks in order: each dimension has a positive score, a score of 2 or less carries a
 * reason, and choosing the other reason comes with text. validateSscUser applies only the last two
 * rules to SSC users, so an unrated user passes. Each check is a Supplier in a list, which keeps
 * the later checks from running once one fails.
 */
package kd.ssc.satisfactionevaluation.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class ValidationPipeline {
    /**
     * Must match the other reason id in EvaluateOpHelper; both classes compare the raw split
     * strings against it.
     */
    private static final String OTHER_ID_STR = "2121868488917593088";

    public static Optional<String> validate(Map<Object, DynamicObject> idNameMap,
        Map<Integer, Long> dimensionIdMap, Map<Integer, Integer> rateScoreMap,
        Map<Integer, String> reasonIdMap, Map<Integer, String> textMap) {

        // The order matters. validateReasonsForLowScores unboxes scores, and validateRateScore has
        // already required a present, positive score for every dimension index.
        List<Supplier<Optional<String>>> validators = Arrays.asList(
            () -> validateRateScore(idNameMap, dimensionIdMap, rateScoreMap),
            () -> validateReasonsForLowScores(idNameMap, dimensionIdMap, rateScoreMap, reasonIdMap),
            () -> validateTextForOther(idNameMap, dimensionIdMap, reasonIdMap, textMap)
        );

        // Stops at the first failing validator, so the later suppliers are never called.
        for (Supplier<Optional<String>> validator : validators) {
            Optional<String> result = validator.get();
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    public static Optional<String> validateSscUser(Map<Object, DynamicObject> userIdNameMap, Map<Integer, Long> userIdMap,
        Map<Integer, Integer> rateScoreMap, Map<Integer, String> reasonIdMap, Map<Integer, String> textMap) {
        // No score check here. An unrated user passes and is stored by EvaluateOpHelper with the
        // default star value.
        List<Supplier<Optional<String>>> validators = Arrays.asList(
            () -> validateUserReasonsForLowScores(userIdNameMap, userIdMap, rateScoreMap, reasonIdMap),
            () -> validateUserTextForOther(userIdNameMap, userIdMap, reasonIdMap, textMap)
        );

        for (Supplier<Optional<String>> validator : validators) {
            Optional<String> result = validator.get();
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }


    /**
     * Walks the dimensions rather than the scores, so a dimension missing from rateScoreMap is
     * caught. The missing case and the null or non-positive case give the same message.
     */
    private static Optional<String> validateRateScore(
        Map<Object, DynamicObject> idNameMap, Map<Integer, Long> dimensionIdMap, Map<Integer, Integer> rateScoreMap) {

        for (Map.Entry<Integer, Long> entry : dimensionIdMap.entrySet()) {
            Integer index = entry.getKey();
            // 还没有选中星级
            if (!rateScoreMap.containsKey(index)) {
                String name = idNameMap.get(entry.getValue()).getString("name");
                return Optional.of(
                    ResManager.loadKDString("\u8bf7\u8bc4\u4ef7\u201c%s\u201d\u3002", "ValidationPipeline_0", "ssc-task-common", name));
            }
            // 小于等于0 是不正常的
            Integer score = rateScoreMap.get(index);
            // A score of zero or below counts as not rated, so the later low-score rule only sees
            // 1 or 2 as low values here.
            if (score == null || score <= 0) {
                String name = idNameMap.get(entry.getValue()).getString("name");
                return Optional.of(
                    ResManager.loadKDString("\u8bf7\u8bc4\u4ef7\u201c%s\u201d\u3002", "ValidationPipeline_0", "ssc-task-common", name));
            }
        }

        return Optional.empty();
    }


    private static Optional<String> validateReasonsForLowScores(
        Map<Object, DynamicObject> idNameMap, Map<Integer, Long> dimensionIdMap,
        Map<Integer, Integer> rateScoreMap, Map<Integer, String> reasonIdMap) {

        for (Map.Entry<Integer, Integer> entry : rateScoreMap.entrySet()) {
            Integer index = entry.getKey();
            Integer score = entry.getValue();
            // A score of 2 or less needs a reason string, and an empty string counts as missing.
            if (score <= 2) {
                String reason = reasonIdMap.get(index);
                if (StringUtils.isEmpty(reason)) {
                    String name = idNameMap.get(dimensionIdMap.get(index)).getString("name");
                    return Optional.of(ResManager.loadKDString("\u672a\u9009\u62e9\u8bc4\u4ef7\u7ef4\u5ea6\u201c%s\u201d\u7684\u5dee\u8bc4\u7406\u7531\u3002",
                        "ValidationPipeline_1", "ssc-task-common", name));
                }
            }
        }

        return Optional.empty();
    }


    private static Optional<String> validateUserReasonsForLowScores(
        Map<Object, DynamicObject> userIdNameMap, Map<Integer, Long> userIdMap, Map<Integer, Integer> rateScoreMap,
        Map<Integer, String> reasonIdMap) {

        for (Map.Entry<Integer, Integer> entry : rateScoreMap.entrySet()) {
            Integer index = entry.getKey();
            Integer score = entry.getValue();
            // The > 0 guard exempts users scored 0 or below, whom EvaluateOpHelper stores with the
            // default stars, so they are not asked for a reason.
            if (score > 0 && score <= 2) {
                String reason = reasonIdMap.get(index);
                if (StringUtils.isEmpty(reason)) {
                    String name = userIdNameMap.get(userIdMap.get(index)).getString("name");
                    return Optional.of(ResManager.loadKDString("\u672a\u9009\u62e9SSC\u4eba\u5458\u201c%s\u201d\u7684\u5dee\u8bc4\u7406\u7531\u3002", "ValidationPipeline_2", "ssc-task-common", name));
                }
            }
        }

        return Optional.empty();
    }



    private static Optional<String> validateTextForOther(
        Map<Object, DynamicObject> idNameMap, Map<Integer, Long> dimensionIdMap,
        Map<Integer, String> reasonIdMap, Map<Integer, String> textMap) {
        // Checks every entry in reasonIdMap whatever its score. Empty pieces are not removed here;
        // they simply never match the other id.
        for (Map.Entry<Integer, String> entry : reasonIdMap.entrySet()) {
            Integer index = entry.getKey();
            String reason = entry.getValue();
            String[] reasonIds = reason.split(",");
            if (reasonIds.length > 0 && Arrays.stream(reasonIds).anyMatch(element -> OTHER_ID_STR.equals(element))) {
                String name = idNameMap.get(dimensionIdMap.get(index)).getString("name");
                String text = textMap.get(index);
                // Text is required whenever the other id is chosen, even for scores above 2, where
                // the reasons themselves are not stored.
                if (StringUtils.isEmpty(text)) {
                    return Optional.of(ResManager.loadKDString(
                        "\u672a\u586b\u5199\u8bc4\u4ef7\u7ef4\u5ea6\u201c%s\u201d\u7684\u5176\u4ed6\u539f\u56e0\u3002", "ValidationPipeline_3", "ssc-task-common", name));
                }
            }
        }

        return Optional.empty();
    }


    private static Optional<String> validateUserTextForOther(
        Map<Object, DynamicObject> userIdNameMap, Map<Integer, Long> userIdMap,
        Map<Integer, String> reasonIdMap, Map<Integer, String> textMap) {
        // The same rule applied to SSC users, except that the name is looked up only once the text
        // is found missing.
        for (Map.Entry<Integer, String> entry : reasonIdMap.entrySet()) {
            Integer index = entry.getKey();
            String reason = entry.getValue();
            String[] reasonIds = reason.split(",");
            if (reasonIds.length > 0 && Arrays.stream(reasonIds).anyMatch(element -> OTHER_ID_STR.equals(element))) {
                String text = textMap.get(index);
                if (StringUtils.isEmpty(text)) {
                    String name = userIdNameMap.get(userIdMap.get(index)).getString("name");
                    return Optional.of(ResManager.loadKDString("\u672a\u586b\u5199SSC\u4eba\u5458\u201c%s\u201d\u7684\u5176\u4ed6\u539f\u56e0\u3002", "ValidationPipeline_4", "ssc-task-common", name));
                }
            }
        }
        return Optional.empty();
    }

}
