/*
 * Builds the data for a shared-service-center operations dashboard: a map of chart payloads keyed
 * by chart code, grouped into pending work, data quality and credit analysis. getDefaultBoard is
 * the only public method. It picks the sharing center to show from the organizations the user may
 * see, records which boards the user may open, then calls each private chart builder in a fixed
 * order. The builders read the chosen center id from the sscId field. Most of them take
 * precomputed day, month and year records and per-group records from DataHelper caches, and turn
 * counts, ratios and stored JSON rank lists into axis labels and series. A missing record or an
 * empty list gives an empty chart that keeps its title, and two shared helpers fill twelve-month
 * trend series and top-N rank series.
 */
package kd.ssc.task.business.boardv2.facade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.pojo.BillCreditLose;
import kd.ssc.task.business.boardv2.pojo.BoardResult;
import kd.ssc.task.business.boardv2.pojo.ChartData;
import kd.ssc.task.business.boardv2.pojo.CreditLose;
import kd.ssc.task.business.boardv2.pojo.MulSeriesData;
import kd.ssc.task.business.boardv2.pojo.OrgCreditLose;
import kd.ssc.task.business.boardv2.pojo.RankModel;
import kd.ssc.task.business.boardv2.pojo.RuleData;
import kd.ssc.task.business.boardv2.pojo.RuleGroupData;
import kd.ssc.task.business.boardv2.pojo.TaskTaskData;
import kd.ssc.task.business.boardv2.pojo.UserCreditLose;
import kd.ssc.task.business.boardv2.query.TaskDataProcessor;
import kd.ssc.task.business.boardv2.query.WFDataProcessor;
import kd.ssc.task.util.AlgUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BoardDataHelper {

    private static final Log log = LogFactory.getLog(BoardDataHelper.class);
    /**
     * Center whose charts are built. It stays 0 until getDefaultBoard stores the id chosen by
     * findSscId, and every chart builder reads this field rather than taking an argument, so a
     * builder called before that step would query center 0.
     */
    private long sscId = 0;
    /**
     * Application id passed to every permission check. It is fixed at construction and falls back
     * to "som" when the caller gives a blank value.
     */
    private final String appId;


    /**
     * Flag for fillYearRangeData meaning the previous calendar year, compared with its yearType
     * argument.
     */
    private final int lastYear = 0;
    /**
     * Flag for fillYearRangeData meaning the current year. Because its value is 1, c2001 also uses
     * it as an index into timeDimDesc, where it picks the month label.
     */
    private final int curYear = 1;
    /**
     * Labels for the day, month and year series. Index i lines up with cache key i+1 in c1004, so
     * 0 pairs with "1", 1 with "2" and 2 with "3".
     */
    private final String[] timeDimDesc = {
            ResManager.loadKDString("当日", "BoardDataHelper_9", "ssc-task-business"),
            ResManager.loadKDString("当月", "BoardDataHelper_10", "ssc-task-business"),
            ResManager.loadKDString("当年", "BoardDataHelper_11", "ssc-task-business")};

    public BoardDataHelper(String appId){
        // A blank id, whether null, empty or whitespace only, is replaced by "som", so later
        // permission calls always receive a non-blank application id.
        if (StringUtils.isBlank(appId)){
            this.appId = "som";
        }else{
            this.appId = appId;
        }
    }

    @Deprecated
    public BoardDataHelper(){
        this.appId = "som";
    }

    /**
     * Twelve month labels used as trend x-axes. Index i labels month i+1, matching the order in
     * which fillYearRangeData emits its points.
     */
    private final String[] monthDesc = {
            ResManager.loadKDString("1月", "BoardDataHelper_19", "ssc-task-business"),
            ResManager.loadKDString("2月", "BoardDataHelper_20", "ssc-task-business"),
            ResManager.loadKDString("3月", "BoardDataHelper_21", "ssc-task-business"),
            ResManager.loadKDString("4月", "BoardDataHelper_22", "ssc-task-business"),
            ResManager.loadKDString("5月", "BoardDataHelper_23", "ssc-task-business"),
            ResManager.loadKDString("6月", "BoardDataHelper_24", "ssc-task-business"),
            ResManager.loadKDString("7月", "BoardDataHelper_25", "ssc-task-business"),
            ResManager.loadKDString("8月", "BoardDataHelper_26", "ssc-task-business"),
            ResManager.loadKDString("9月", "BoardDataHelper_27", "ssc-task-business"),
            ResManager.loadKDString("10月", "BoardDataHelper_28", "ssc-task-business"),
            ResManager.loadKDString("11月", "BoardDataHelper_29", "ssc-task-business"),
            ResManager.loadKDString("12月", "BoardDataHelper_30", "ssc-task-business"),
    };

    /**
     * Maps each board key to the form number used for its permission check. getPermBoard iterates
     * it to list the boards the user may open, and getExpenseBoardOrgData looks up the requested
     * board in it, using "som_board" for any key not listed. As a HashMap it has no defined
     * iteration order.
     */
    private static final Map<String, String> boardMap = new HashMap<String, String>(){
        {
            put("index", "som_task_index");
            put("waitinfo", "som_task_waitinfo");
            put("credit", "som_task_credit");
        }
    };

    /**
     * Formats a double with exactly one decimal place, using DecimalFormat's default half-even
     * rounding. Nearly every ratio shown on the board passes through it.
     */
    private final DecimalFormat d1 = new DecimalFormat("0.0");
    /**
     * Turns a record's query date into a year-month key such as "YYYY-MM", so fillYearRangeData
     * can match records to month slots.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

    public BoardResult getDefaultBoard(long ssc, boolean tabInit, String board) {
        BoardResult result = new BoardResult();
        // findSscId may replace the requested id with the first permitted sharing center, so every
        // chart below reads this.sscId, not the ssc argument; it is 0 only when no center is
        // visible.
        this.sscId = findSscId(ssc, this.appId, result, tabInit, board);
        result.setCheckedOrg(String.valueOf(sscId));
        // Logs the center whose board is being built.
        log.info("当前看板的共享中心id:" + sscId);
        // 没有可查看的共享中心时，sscId=0，直接返回
        if (sscId == 0){
            return result;
        }
        // Permission keys are added to the same result whose data map is filled below. Chart data
        // is still built for every board whatever the outcome of these checks.
        getPermBoard(sscId, result);
        Map<String, ChartData> data = result.getData();


        // 查询实时数据
        TaskDataProcessor taskDataProcessor = new TaskDataProcessor();
        // Live task figures are fetched once per call and feed CHART1005 and CHART1006 directly,
        // so those two charts come from a fresh query rather than from the cached period records
        // the other builders read.
        TaskTaskData taskTaskData = taskDataProcessor.realTimeQuery(sscId);
        data.put("CHART0000", c0000());
        // 待办信息:
        data.put("CHART1001", c1001());
        data.put("CHART1002", c1002());
        data.put("CHART1003", c1003());
        data.put("CHART1004", c1004());
        data.put("CHART1005", taskTaskData.toChart1005());
        data.put("CHART1006", taskTaskData.toChart1006());
         data.put("CHART1007", c1007());
        data.put("CHART1008", c1008());
        data.put("CHART1009", c1009());
        data.put("CHART1010", c1010());
        data.put("CHART1012", c1012());

        // 数据质量
        data.put("CHART2001", c2001());
        data.put("CHART2002", c2002());
        data.put("CHART2003", c2003());
        data.put("CHART2004", c2004());
        data.put("CHART2005", c2005());
        data.put("CHART2006", c2006());
        data.put("CHART2007", c2007());
        data.put("CHART2008", c2008());
        data.put("CHART2009", c2009());
        data.put("CHART2010", c2010());
        data.put("CHART2011", c2011());

        // 信用分析
        data.put("CHART3001", c3001());
        data.put("CHART3002", c3002());
        data.put("CHART3003", c3003());
        data.put("CHART3004", c3004());
        data.put("CHART3005", c3005());
        // The expense-type ranking is only computed when the requested board is "credit", compared
        // without regard to case. Any other board gets an empty chart with the same title, which
        // skips the per-entity loads done by c3006.
        data.put("CHART3006", "credit".equalsIgnoreCase(board) ? c3006() :
                ChartData.newEmpty(ResManager.loadKDString("本月费用类型扣分TOP10", "BoardDataHelper_77",
                        "ssc-task-business"), null, null, null));
        data.put("CHART3007", c3007());
        // Same rule as CHART3006. The organization score ranking from DataHelper is computed only
        // for the credit board.
        data.put("CHART3008", "credit".equalsIgnoreCase(board) ? c3008() :
                ChartData.newEmpty(ResManager.loadKDString("组织信用分排名TOP10", "BoardDataHelper_64",
                        "ssc-task-business"), null, null, null));
        return result;
    }

    private void getPermBoard(long sscId, BoardResult result) {
        // For each board key, asks whether the current user holds the permission item on that
        // board's form within this center. A positive return value counts as granted.
        boardMap.forEach((k, v) -> {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    sscId, this.appId, v, "47150e89000000ac") > 0;
            if (hasPermission) {
                result.addPermBoard(k);
            }
        });
    }


    private ChartData c0000(){
        // Carries only the overall board title. Its x-axis and series are left unset.
        ChartData titleOnly = new ChartData();
        titleOnly.setTitle(ResManager.loadKDString("财务共享运营整体看板", "BoardDataHelper_0", "ssc-task-business"));
        return titleOnly;
    }

    /**
     * Shows three average durations: business approval, image upload and shared audit.
     */
    private ChartData c1001(){
        ChartData c1001 = new ChartData();
        c1001.setTitle(ResManager.loadKDString("本月单据流程时效（小时/单）", "BoardDataHelper_2", "ssc-task-business"));
        c1001.setxAxis(Arrays.asList(ResManager.loadKDString("业务审批", "BoardDataHelper_3", "ssc-task-business"),
                ResManager.loadKDString("影像上传", "BoardDataHelper_4", "ssc-task-business"),
                ResManager.loadKDString("共享审核", "BoardDataHelper_5", "ssc-task-business")));

        //工作流：
        long[] data = WFDataProcessor.loadData(sscId);
        // Divides the total by 3,600,000 times the count, rounding half-up to one decimal. For
        // example, a count of 4 and a total of 28,800,000 give 28,800,000 / 14,400,000 = 2.0. A
        // count of zero or less gives 0.0 instead of dividing by zero.
        double auditAvg = data[0] <= 0 ? 0.0 :
                new java.math.BigDecimal(data[1]).divide(new java.math.BigDecimal(3600000).multiply(new java.math.BigDecimal(data[0])),
                        1 , java.math.RoundingMode.HALF_UP).doubleValue(); //业务审批：
        double imageAvg = data[2] <= 0 ? 0.0 :
                new java.math.BigDecimal(data[3]).divide(new java.math.BigDecimal(3600000).multiply(new java.math.BigDecimal(data[2])),
                        1 , java.math.RoundingMode.HALF_UP).doubleValue(); //影像上传：

        MulSeriesData mulSeriesData = new MulSeriesData();
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // The third bar, for shared audit, comes from the month record's aveaging field as stored.
        // It falls back to "0.0" when there is no month record or the field is blank.
        mulSeriesData.setData(Arrays.asList(d1.format(auditAvg), d1.format(imageAvg),
                (sscCurDyo == null || StringUtils.isBlank(sscCurDyo.getString("aveaging")) ? "0.0" : sscCurDyo.get("aveaging"))));
        c1001.addSeries(mulSeriesData);
        return c1001;
    }

    private ChartData c1002(){
        ChartData c1002 = new ChartData();
        c1002.setTitle(ResManager.loadKDString("本月各组任务处理时效（小时/单）", "BoardDataHelper_1", "ssc-task-business"));
        // Work groups of this center keyed by id. Each one lists its member user groups in an
        // entryentity collection.
        Map<Object, DynamicObject> workGroupMap = DataHelper.getWorkGroupFromCache(this.sscId);

        if (!workGroupMap.isEmpty()){
            // 组的当月数据：
            Map<Object, DynamicObject> groupCurDyoMap = DataHelper.getGroupCurDyoMapFromCache(this.sscId, "2");

            Map<Object, BigDecimal[]> workGroupDataMap = new HashMap(workGroupMap.size());
            Iterator<Map.Entry<Object, DynamicObject>> workGroupEntry = workGroupMap.entrySet().iterator();
            // 重组各组的数据
            while (workGroupEntry.hasNext()){
                Map.Entry<Object, DynamicObject> entry = workGroupEntry.next();
                DynamicObjectCollection groups = entry.getValue().getDynamicObjectCollection("entryentity");
                // Index 0 collects costwaittime and index 1 collects taskload over every member
                // user group that has a month record. Members without one add nothing.
                BigDecimal[] bigDecimals = new BigDecimal[]{new BigDecimal(0), new BigDecimal(0)};
                DynamicObject dyo;
                for (DynamicObject group : groups) {
                    dyo = groupCurDyoMap.get(group.get("usergroup_id"));
                    if (dyo != null) {
                        bigDecimals[0] = bigDecimals[0].add(dyo.getBigDecimal("costwaittime"));
                        bigDecimals[1] = bigDecimals[1].add(dyo.getBigDecimal("taskload"));
                    }
                }
                workGroupDataMap.put(entry.getKey(), bigDecimals);
            }
            // 计算各组平均处理时效
            Map<Object, BigDecimal> aveAgingGroupMap = new HashMap<>(workGroupDataMap.size());
            Iterator<Map.Entry<Object, BigDecimal[]>> iterator = workGroupDataMap.entrySet().iterator();
            Map.Entry<Object, BigDecimal[]> entry;
            while (iterator.hasNext()){
                entry = iterator.next();
                // The average is only worked out when both sums are above zero. Groups with no
                // wait time or no load are left off the chart entirely, which also avoids dividing
                // by zero.
                if (entry.getValue()[0].compareTo(new BigDecimal(0)) > 0
                        && entry.getValue()[1].compareTo(new BigDecimal(0)) > 0) {
                    // The summed wait time is divided by the summed load, rounded half-up to one
                    // decimal. For example, 30 and 12 give 2.5.
                    aveAgingGroupMap.put(entry.getKey(), entry.getValue()[0].divide(entry.getValue()[1], 1, BigDecimal.ROUND_HALF_UP));
                }
            }
            // 排序：
            List<Map.Entry<Object, BigDecimal>> aveAgingGroupList = new ArrayList<>(aveAgingGroupMap.entrySet());
            // Sorted ascending, so the group with the shortest average comes first.
            aveAgingGroupList.sort(Map.Entry.comparingByValue());

            MulSeriesData mulSeriesData = new MulSeriesData();
            // The series is given an empty list up front so that addData can append to it in the
            // loop below.
            mulSeriesData.setData(new ArrayList<>(aveAgingGroupList.size()));
            c1002.addSeries(mulSeriesData);

            for (Map.Entry<Object, BigDecimal> groupAgingEntry : aveAgingGroupList) {
                // Only groups that survived the filter reach this point, and every key comes from
                // workGroupMap, so the name lookup finds the group.
                c1002.addxAxis(workGroupMap.get(groupAgingEntry.getKey()).getString("name"));// 组
                mulSeriesData.addData(groupAgingEntry.getValue().toString());
            }
        }else{
            c1002 = ChartData.newEmpty(ResManager.loadKDString("本月各组任务处理时效（小时/单）", "BoardDataHelper_1",
                    "ssc-task-business"), null, null, null);
        }
        return c1002;
    }

    private ChartData c1003(){
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        String title = ResManager.loadKDString("本月任务处理量排行TOP3", "BoardDataHelper_35", "ssc-task-business");
        ChartData c1003;
        if (sscCurDyo == null){
            c1003 = ChartData.newEmpty(title, null, null, null);
        }else{
            Map<Long, Double> taskRankMap = null;
            try{
                // The stored rank JSON maps user id to task amount. Parse errors are swallowed,
                // leaving the map null, which the next check turns into an empty chart.
                taskRankMap = JSON.parseObject(sscCurDyo.getString("taskrankjson"),
                        new TypeReference<Map<Long, Double>>(){});
            }catch (Exception e){}

            if (taskRankMap == null || taskRankMap.isEmpty()){
                c1003 = ChartData.newEmpty(title, null, null, null);
            }else {
                // All ranked users are loaded in one cache call. Users that cannot be found are
                // skipped in the loop below.
                Map<Object, DynamicObject> userMap =
                        BusinessDataServiceHelper.loadFromCache(taskRankMap.keySet().toArray(),"bos_user");
                c1003 = new ChartData();
                c1003.setTitle(ResManager.loadKDString("本月任务处理量排行TOP3", "BoardDataHelper_35", "ssc-task-business"));
                MulSeriesData mulSeriesData = new MulSeriesData();
                c1003.addSeries(mulSeriesData);
                mulSeriesData.setName(ResManager.loadKDString("任务量", "BoardDataHelper_48", "ssc-task-business"));
                // Bars follow the iteration order of the parsed map, and each bar adds its label
                // and its value together so the axis and series stay aligned.
                taskRankMap.forEach((k, v) -> {
                    DynamicObject userDyo = userMap.get(k);
                    if (userDyo != null){
                        c1003.addxAxis(userDyo.getString("name"));
                        mulSeriesData.addData(v);
                    }
                });

                // If none of the ranked users could be resolved, the chart falls back to empty
                // rather than showing a series with no bars.
                if (mulSeriesData.getData() == null || mulSeriesData.getData().isEmpty()){
                    return ChartData.newEmpty(title, null, null, null);
                }
            }
        }
        return c1003;
    }

    private ChartData c1004(){
        // Day, month and year records sit in slots 0 to 2, so slot i matches the label
        // timeDimDesc[i].
        DynamicObject[] sscCurDyoArr = new DynamicObject[3];
        sscCurDyoArr[0] = DataHelper.getSscCurDyoFromCache(this.sscId, "1");
        sscCurDyoArr[1] = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        sscCurDyoArr[2] = DataHelper.getSscCurDyoFromCache(this.sscId, "3");

        ChartData c1004 = new ChartData();
        c1004.setTitle(ResManager.loadKDString("共享任务概览", "BoardDataHelper_6", "ssc-task-business"));
        c1004.setxAxis(Arrays.asList(ResManager.loadKDString("任务入池量", "BoardDataHelper_7", "ssc-task-business"),
                ResManager.loadKDString("任务处理量", "BoardDataHelper_8", "ssc-task-business")));
        for (int i = 0; i < 3; i++) {
            MulSeriesData mulSeriesData = new MulSeriesData();
            c1004.addSeries(mulSeriesData);
            mulSeriesData.setName(timeDimDesc[i]);
            // Each series gets two values, pooled tasks (taskcntall) and completed tasks
            // (taskcntdone), in the same order as the x-axis. A missing period record gives zeros.
            mulSeriesData.addData(sscCurDyoArr[i] == null ? 0 : sscCurDyoArr[i].get("taskcntall"));
            mulSeriesData.addData(sscCurDyoArr[i] == null ? 0 : sscCurDyoArr[i].get("taskcntdone"));
        }
        return c1004;
    }

    private ChartData c1007(){
        ChartData c1007 = new ChartData();
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // The chart is empty when there is no month record, the ratio is blank, or it is exactly
        // the string "0". Any other stored text is shown as it is.
        if (sscCurDyo == null || StringUtils.isBlank(sscCurDyo.getString("autoratio"))
                || "0".equals(sscCurDyo.getString("autoratio"))){
            c1007 = ChartData.newEmpty(ResManager.loadKDString("本月审核自动化率", "BoardDataHelper_12",
                    "ssc-task-business"), null, null, null);
        }else{
            c1007.setTitle(ResManager.loadKDString("本月审核自动化率", "BoardDataHelper_12", "ssc-task-business"));
            c1007.addxAxis(ResManager.loadKDString("审核自动化率", "BoardDataHelper_13", "ssc-task-business"));
            MulSeriesData mulSeriesData = new MulSeriesData();
            c1007.addSeries(mulSeriesData);
            mulSeriesData.addData(sscCurDyo.getString("autoratio"));
        }
        return c1007;
    }

    private ChartData c1008(){
        ChartData c1008 = new ChartData();
        c1008.setTitle(ResManager.loadKDString("本月凭证处理进度", "BoardDataHelper_43", "ssc-task-business"));
        c1008.setxAxis(Arrays.asList(ResManager.loadKDString("已过账", "BoardDataHelper_47", "ssc-task-business"),
                ResManager.loadKDString("已审核未过账", "BoardDataHelper_46", "ssc-task-business"),
                ResManager.loadKDString("已提交", "BoardDataHelper_45", "ssc-task-business"),
                ResManager.loadKDString("暂存", "BoardDataHelper_44", "ssc-task-business")));

        MulSeriesData mulSeriesData = new MulSeriesData();
        c1008.addSeries(mulSeriesData);
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // The four voucher counts are turned into percentages of their sum, rounded half-up to one
        // decimal (4 is BigDecimal.ROUND_HALF_UP). They are added in x-axis order: posted, audited
        // but not posted, submitted, saved.
        if (sscCurDyo != null){
            BigDecimal saveCnt = sscCurDyo.getBigDecimal("savecnt"); // 暂存
            BigDecimal submitCnt = sscCurDyo.getBigDecimal("submitcnt"); // 已提交
            BigDecimal auditNoPost = sscCurDyo.getBigDecimal("auditnopost"); // 已审核未过账
            BigDecimal auditPost = sscCurDyo.getBigDecimal("auditpost"); // 已过账
            BigDecimal allCnt = new BigDecimal(0).add(saveCnt).add(submitCnt).add(auditNoPost).add(auditPost);

            boolean zeroData = false;
            // When the sum is zero the divisor becomes 1 so the divisions below cannot fail, and
            // the flag makes the saved share get computed directly, so it does not come out as
            // 100.
            if (allCnt.compareTo(new BigDecimal(0)) == 0){
                zeroData = true;
                allCnt = new BigDecimal(1);
            }
            // 已过账
            BigDecimal auditPostRatio = auditPost.multiply(new BigDecimal(100)).divide(allCnt, 1, 4);
            mulSeriesData.addData(auditPostRatio.toString());
            // 已审核未过账
            BigDecimal auditNoPostRatio = auditNoPost.multiply(new BigDecimal(100)).divide(allCnt, 1, 4);
            mulSeriesData.addData(auditNoPostRatio.toString());
            // 已提交
            BigDecimal submitCntRatio = submitCnt.multiply(new BigDecimal(100)).divide(allCnt, 1, 4);
            mulSeriesData.addData(submitCntRatio.toString());
            // 暂存
            if (zeroData){
                // Zero-total case: each share is simply its count times 100, so zero counts show
                // as 0.0.
                mulSeriesData.addData(saveCnt.multiply(new BigDecimal(100)).divide(allCnt, 1, 4).toString());
            }else{
                // The saved share is 100 minus the other three rounded shares, so the four values
                // always add up to exactly 100.0. For example, counts of 4, 3, 2 and 1 give 40.0,
                // 30.0, 20.0 and 10.0.
                mulSeriesData.addData(new BigDecimal(100).subtract(auditPostRatio.add(auditNoPostRatio).add(submitCntRatio))
                        .divide(new BigDecimal(1), 1, 4).toString());
            }
        }else{
            // With no month record the chart keeps its title and axis but gets a single series
            // with no values.
            mulSeriesData.setData(Collections.emptyList());
        }
        return c1008;
    }

    private ChartData c1009(){
        ChartData c1009 = new ChartData();
        Map<Object, DynamicObject> workGroupMap = DataHelper.getWorkGroupFromCache(this.sscId);
        if (!workGroupMap.isEmpty()){
            // 组的本月数据
            Date[] curMonthRange = DateHelper.getCurMonthRange();
            // Completed tasks in this center for the month, restricted to qualitysamplelibrary 0
            // and pooltype "2". Their coefficients are summed per user group below.
            QFilter curMonthFilter = new QFilter("sscid", "=", sscId)
                    .and("completetime", ">=", curMonthRange[0]).and("completetime", "<", curMonthRange[1])
                    .and("qualitysamplelibrary", "=", 0L).and("pooltype", "=", "2");
            // Duty-time rows for the same center and month. DataHelper reduces them to minutes per
            // work group.
            QFilter curMonthTimeFilter = new QFilter("sscid", "=", sscId)
                    .and("daten", ">=", curMonthRange[0]).and("daten", "<", curMonthRange[1]);
            // Both source datasets and the grouped dataset are opened in try-with-resources, so
            // they are closed even if a calculation throws.
            try(DataSet monthTaskDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",
                    "task_taskhistory", "id,coefficient,usergroup", curMonthFilter.toArray(), null);
                DataSet monthTimeDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_taskhistory",
                        "ssc_userondutytime", "id,groupid,userid,daten,dutytimebitset", curMonthTimeFilter.toArray(), null)){
                // One row per user group holding its total coefficient, which DataHelper rolls up
                // into work-group task loads.
                try(DataSet monthTaskSumDataSet = monthTaskDataSet.groupBy(new String[]{"usergroup"})
                        .sum("coefficient").finish()){
                    // 各组本月任务量
                    Map<Object, BigDecimal> groupTaskLoadMap = DataHelper.calculateGroupTaskLoad(monthTaskSumDataSet, workGroupMap);
                    // 各组上班时长（分钟）
                    Map<Object, Integer> groupDutyTimeMap = DataHelper.calculateGroupDutyTime(monthTimeDataSet, workGroupMap);
                    // 各组人均效能数据（单/小时）
                    Map<Object, BigDecimal> aveEfficiencyMap = new HashMap<>(groupDutyTimeMap.size());
                    for (Map.Entry<Object, Integer> entry : groupDutyTimeMap.entrySet()) {
                        BigDecimal coefficient = groupTaskLoadMap.get(entry.getKey());
                        // A group is only shown when it has a positive task load and positive duty
                        // minutes, which also avoids dividing by zero.
                        if (coefficient != null && coefficient.compareTo(new BigDecimal(0)) > 0
                                && entry.getValue() > 0){
                            // Load times 60 divided by minutes gives tasks per hour, rounded
                            // half-up to one decimal. For example, a load of 40 over 1,200 minutes
                            // gives 40 × 60 / 1,200 = 2.0.
                            aveEfficiencyMap.put(entry.getKey(),
                                    coefficient.multiply(new BigDecimal(60)) // 转化为小时
                                            .divide(new BigDecimal(entry.getValue()), 1, 4));
                        }
                    }
                    // 排序
                    List<Map.Entry<Object, BigDecimal>> aveEfficiencyList = new ArrayList<>(aveEfficiencyMap.entrySet());
                    aveEfficiencyList.sort((v1, v2) -> v2.getValue().compareTo(v1.getValue()));  //降序

                    // The title is set here rather than at the top, so it is only set once the
                    // queries above have run without throwing.
                    c1009.setTitle(ResManager.loadKDString("本月各组人均效能统计（单/小时）", "BoardDataHelper_42",
                            "ssc-task-business"));
                    MulSeriesData mulSeriesData = new MulSeriesData();
                    mulSeriesData.setData(new ArrayList<>(aveEfficiencyList.size()));
                    c1009.addSeries(mulSeriesData);
                    for (Map.Entry<Object, BigDecimal> entry : aveEfficiencyList) {
                        // Every key comes from groupDutyTimeMap. The name lookup relies on
                        // DataHelper returning only work-group ids that are in workGroupMap.
                        c1009.addxAxis(workGroupMap.get(entry.getKey()).getString("name"));// 组
                        mulSeriesData.addData(entry.getValue().toString());
                    }
                }
            }

        }else{
            c1009 = ChartData.newEmpty(ResManager.loadKDString("本月各组人均效能统计（单/小时）", "BoardDataHelper_42",
                    "ssc-task-business"), null, null, null);
        }
        return c1009;
    }

    private ChartData c1010(){
        ChartData c1010 = new ChartData();
        // 取得所有共享组
        Map<Object, DynamicObject> workGroupMap = DataHelper.getWorkGroupFromCache(this.sscId);
        if (!workGroupMap.isEmpty()){
            // 组的当月数据
            Map<Object, DynamicObject> groupCurDyoMap = DataHelper.getGroupCurDyoMapFromCache(this.sscId, "2");

            Map<Object, int[]> workGroupDataMap = new HashMap(workGroupMap.size());
            Iterator<Map.Entry<Object, DynamicObject>> workGroupEntry = workGroupMap.entrySet().iterator();
            // 重组各组的数据
            while (workGroupEntry.hasNext()){
                Map.Entry<Object, DynamicObject> entry = workGroupEntry.next();
                DynamicObjectCollection groups = entry.getValue().getDynamicObjectCollection("entryentity");
                // Index 0 collects taskcntall and index 1 collects taskcntundone over the work
                // group's member user groups that have month records.
                int[] ints = new int[]{0, 0};
                DynamicObject dyo;
                for (DynamicObject group : groups) {
                    dyo = groupCurDyoMap.get(group.get("usergroup_id"));
                    if (dyo != null) {
                        ints[0] += dyo.getInt("taskcntall");
                        ints[1] += dyo.getInt("taskcntundone");
                    }
                }
                workGroupDataMap.put(entry.getKey(), ints);
            }
            // 计算各组未处理率
            Map<Object, BigDecimal> taskUndoneRatioMap = new HashMap<>(workGroupDataMap.size());
            Iterator<Map.Entry<Object, int[]>> iterator = workGroupDataMap.entrySet().iterator();
            Map.Entry<Object, int[]> entry;
            while (iterator.hasNext()){
                entry = iterator.next();
                // Only groups with both a positive total and some unfinished tasks are charted, so
                // fully finished groups drop off and there is no division by zero.
                if (entry.getValue()[0] > 0 && entry.getValue()[1] > 0) {
                    // Unfinished tasks times 100 divided by the total, rounded half-up to one
                    // decimal. For example, 30 unfinished out of 200 gives 15.0.
                    taskUndoneRatioMap.put(entry.getKey(),
                            new BigDecimal(entry.getValue()[1]).multiply(new BigDecimal(100))
                                    .divide(new BigDecimal(entry.getValue()[0]), 1, BigDecimal.ROUND_HALF_UP));
                }
            }
            // 排序：
            List<Map.Entry<Object, BigDecimal>> taskUndoneRatioList = new ArrayList<>(taskUndoneRatioMap.entrySet());
            // Sorted descending, so the group with the largest unfinished share comes first.
            taskUndoneRatioList.sort((v1, v2) -> v2.getValue().compareTo(v1.getValue()));  //降序


            c1010.setTitle(ResManager.loadKDString("本月各组任务处理进度", "BoardDataHelper_38", "ssc-task-business"));
            // Three series are added in a fixed order: total, unfinished, ratio. The loop below
            // reaches them by index 0, 1 and 2, so changing this order would put values into the
            // wrong series.
            MulSeriesData mulSeriesData = new MulSeriesData(ResManager.loadKDString("任务总量", "BoardDataHelper_39",
                    "ssc-task-business"), new ArrayList<>(taskUndoneRatioList.size()));
            c1010.addSeries(mulSeriesData);
            mulSeriesData = new MulSeriesData(ResManager.loadKDString("未处理量", "BoardDataHelper_40",
                    "ssc-task-business"), new ArrayList<>(taskUndoneRatioList.size()));
            c1010.addSeries(mulSeriesData);
            mulSeriesData = new MulSeriesData(ResManager.loadKDString("未处理率", "BoardDataHelper_41",
                    "ssc-task-business"), new ArrayList<>(taskUndoneRatioList.size()));
            c1010.addSeries(mulSeriesData);

            for (Map.Entry<Object, BigDecimal> groupUndoneEntry : taskUndoneRatioList) {
                c1010.addxAxis(workGroupMap.get(groupUndoneEntry.getKey()).getString("name"));// 组
                // Raw counts are read back from workGroupDataMap with the same group key, so each
                // bar's three values describe the same group.
                c1010.getSeries().get(0).addData(workGroupDataMap.get(groupUndoneEntry.getKey())[0]); // 任务总量
                c1010.getSeries().get(1).addData(workGroupDataMap.get(groupUndoneEntry.getKey())[1]); // 未处理量
                c1010.getSeries().get(2).addData(groupUndoneEntry.getValue().toString()); // 未处理量占比
            }
        }else{
            c1010 = ChartData.newEmpty(ResManager.loadKDString("本月各组任务处理进度", "BoardDataHelper_38",
                    "ssc-task-business"), null, null, null);
        }
        return c1010;
    }

    private ChartData c1012(){
        ChartData c1012 = new ChartData();
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // Same emptiness rule as c1007, applied to voucherautoratio: no month record, a blank
        // value or exactly "0" gives an empty chart.
        if (sscCurDyo == null || StringUtils.isBlank(sscCurDyo.getString("voucherautoratio"))
                || "0".equals(sscCurDyo.getString("voucherautoratio"))){
            c1012 = ChartData.newEmpty(ResManager.loadKDString("本月作业自动化率", "BoardDataHelper_36",
                    "ssc-task-business"), null, null, null);
        }else{
            c1012.setTitle(ResManager.loadKDString("本月作业自动化率", "BoardDataHelper_36", "ssc-task-business"));
            c1012.addxAxis(ResManager.loadKDString("凭证自动化率", "BoardDataHelper_37", "ssc-task-business"));
            MulSeriesData mulSeriesData = new MulSeriesData();
            c1012.addSeries(mulSeriesData);
            mulSeriesData.addData(sscCurDyo.getString("voucherautoratio"));
        }
        return c1012;
    }


    private ChartData c2001() {
        ChartData c2001 = new ChartData();
        c2001.setTitle(ResManager.loadKDString("质检不合格率", "BoardDataHelper_14", "ssc-task-business"));
        c2001.setxAxis(Arrays.asList(ResManager.loadKDString("质检任务量", "BoardDataHelper_15", "ssc-task-business"),
                ResManager.loadKDString("质检不合格任务量", "BoardDataHelper_16", "ssc-task-business"),
                ResManager.loadKDString("质检不合格率", "BoardDataHelper_17", "ssc-task-business")));

        // Month series. It is labelled through timeDimDesc[curYear], which is the month label
        // because curYear is 1.
        MulSeriesData mulSeriesData2 = new MulSeriesData();
        c2001.addSeries(mulSeriesData2);
        mulSeriesData2.setName(timeDimDesc[curYear]);//本月
        DynamicObject sscCurDyo2 = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // Adds quality-checked count, failed count and failure ratio in x-axis order. A missing
        // record gives 0, 0 and "0.0".
        mulSeriesData2.addData((sscCurDyo2==null ? 0 : sscCurDyo2.get("qualitycnt")));
        mulSeriesData2.addData((sscCurDyo2==null ? 0 : sscCurDyo2.get("unqualitycnt")));
        mulSeriesData2.addData((sscCurDyo2==null || StringUtils.isBlank(sscCurDyo2.getString("unqualityratio")) ?
                "0.0" : sscCurDyo2.get("unqualityratio")));

        // Year series, built the same way from the year record (key "3").
        MulSeriesData mulSeriesData3 = new MulSeriesData();
        c2001.addSeries(mulSeriesData3);
        mulSeriesData3.setName(timeDimDesc[2]);//当年
        DynamicObject sscCurDyo3 = DataHelper.getSscCurDyoFromCache(this.sscId, "3");
        mulSeriesData3.addData((sscCurDyo3==null ? 0 : sscCurDyo3.get("qualitycnt")));
        mulSeriesData3.addData((sscCurDyo3==null ? 0 : sscCurDyo3.get("unqualitycnt")));
        mulSeriesData3.addData((sscCurDyo3==null || StringUtils.isBlank(sscCurDyo3.getString("unqualityratio")) ?
                "0.0" : sscCurDyo3.get("unqualityratio")));
        return c2001;
    }


    private ChartData c2002(){
        ChartData c2002 = new ChartData();
        c2002.setTitle(ResManager.loadKDString("单据质量趋势", "BoardDataHelper_18", "ssc-task-business"));

        // Twelve month labels, so last year's twelve points and this year's shorter list share one
        // x-axis.
        for (int i = 0; i < 12; i++) {
            c2002.addxAxis(this.monthDesc[i]);
        }

        // Last year is added first and this year second. Each call appends its own series.
        fillYearRangeData(c2002, "billquality", lastYear);
        fillYearRangeData(c2002, "billquality", curYear);
        return c2002;
    }

    private ChartData c2003(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("本月不合格任务占比", "BoardDataHelper_49", "ssc-task-business"));
        DynamicObject curMonthDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // Counts stay 0 when there is no month record, so the chart still shows three categories.
        int autoNotPass = 0;
        int auditNotPass = 0;
        int rescan = 0;
        if (curMonthDyo != null){
            autoNotPass = curMonthDyo.getInt("autounpasscnt");
            auditNotPass = curMonthDyo.getInt("auditunpasscnt");
            rescan = curMonthDyo.getInt("rescancnt");
        }

        List<RankModel> rankModels = Arrays.asList(
                new RankModel(0L, autoNotPass, ResManager.loadKDString("智能审核不通过", "BoardDataHelper_50",
                        "ssc-task-business")),
                new RankModel(0L, auditNotPass, ResManager.loadKDString("批退", "BoardDataHelper_51",
                        "ssc-task-business")),
                new RankModel(0L, rescan, ResManager.loadKDString("退扫", "BoardDataHelper_52",
                        "ssc-task-business"))
        );
        // Sorted by count, largest first. The casts hold because the three models above were built
        // from int counts.
        rankModels.sort((r1, r2) -> NumberUtils.compare((Integer)r2.getRankValue(), (Integer)r1.getRankValue()));
        // Counts are read back as doubles in the sorted order, so the shares below line up with
        // the x-axis labels built from the same list.
        double[] values = rankModels.stream().mapToDouble(r -> NumberUtils.toDouble(r.getRankValue() + "", 0.0)).toArray();
        // Turns the three counts into shares with one decimal using the largest-remainder method.
        double[] ratios = AlgUtil.maxRemainder(values, 1);

        result.setxAxis(rankModels.stream().map(RankModel::getName).collect(Collectors.toList()));
        MulSeriesData mulSeriesData = new MulSeriesData();
        result.addSeries(mulSeriesData);
        for (double ratio : ratios) {
            mulSeriesData.addData(d1.format(ratio));
        }
        return result;
    }

    private ChartData c2004(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("本月质检不合格率TOP5审单人", "BoardDataHelper_53", "ssc-task-business"));
        // Ranks reviewers by the notquality_auditor5 JSON, naming them from bos_user, with the
        // series called "failure rate".
        fillCurMonthRankData(result, "notquality_auditor5", "bos_user", "name",
                ResManager.loadKDString("不合格率", "BoardDataHelper_62", "ssc-task-business"));

        return result;
    }

    private ChartData c2005(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("共享任务批退率", "BoardDataHelper_54", "ssc-task-business"));
        result.setxAxis(Arrays.asList(ResManager.loadKDString("任务总量", "BoardDataHelper_39", "ssc-task-business"),
                ResManager.loadKDString("批退任务量", "BoardDataHelper_55", "ssc-task-business"),
                ResManager.loadKDString("批退率", "BoardDataHelper_56", "ssc-task-business")));
        // Slot 0 is left empty so that indexes 1 and 2 match timeDimDesc's month and year labels
        // in the loop.
        DynamicObject[] dataArray = new DynamicObject[3];
        dataArray[1] = DataHelper.getSscCurDyoFromCache(this.sscId, "2"); // 当月
        dataArray[2] = DataHelper.getSscCurDyoFromCache(this.sscId, "3"); // 当年
        DynamicObject dyo;
        for (int i = 1; i<3; i++){
            // Defaults used when a period record is missing: zero counts and a "0.0" rate.
            int taskCnt=0, auditPass=0;
            String notPassRate = "0.0";
            dyo = dataArray[i];
            if (dyo != null){
                // Completed tasks (taskcntdone) and returned tasks (auditunpasscnt) are shown as
                // stored, alongside the stored unpass_rate. The rate is not recomputed from the
                // two counts.
                taskCnt = dyo.getInt("taskcntdone");
                auditPass = dyo.getInt("auditunpasscnt");
                notPassRate = dyo.getString("unpass_rate");
                if (StringUtils.isBlank(notPassRate)){
                    notPassRate = "0.0";
                }
            }
            MulSeriesData seriesData = new MulSeriesData();
            result.addSeries(seriesData);
            seriesData.setName(this.timeDimDesc[i]);
            seriesData.addData(taskCnt);
            seriesData.addData(auditPass);
            seriesData.addData(notPassRate);

        }
        return result;
    }

    private ChartData c2006(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("批退率变化趋势", "BoardDataHelper_63", "ssc-task-business"));
        // Month labels come straight from monthDesc, and the two series below are filled from the
        // unpass_rate field.
        result.setxAxis(Arrays.stream(monthDesc).collect(Collectors.toList()));
        fillYearRangeData(result, "unpass_rate", lastYear);
        fillYearRangeData(result, "unpass_rate", curYear);
        return result;
    }

    private ChartData c2007(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("本月批退原因TOP5", "BoardDataHelper_57", "ssc-task-business"));
        // Top return reasons for the month. Names come from task_withdrawal and the series has no
        // name.
        fillCurMonthRankData(result, "unpass_reason5", "task_withdrawal",
                "name", null);
        return result;
    }

    private ChartData c2008(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("本月批退率TOP5单据类型", "BoardDataHelper_58", "ssc-task-business"));
        // Top bill types by return rate. Names come from task_taskbill.
        fillCurMonthRankData(result, "unpass_billtype5", "task_taskbill", "name", null);
        return result;
    }

    private ChartData c2009(){
        ChartData result = new ChartData ();
        result.setTitle(ResManager.loadKDString("本月批退率TOP5组织机构", "BoardDataHelper_59", "ssc-task-business"));
        // Top organizations by return rate, named from bos_org.
        fillCurMonthRankData(result, "unpass_org5", "bos_org", "name",
                ResManager.loadKDString("批退率", "BoardDataHelper_56", "ssc-task-business"));
        return result;
    }

    private ChartData c2010(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("质检不合格率趋势", "BoardDataHelper_60", "ssc-task-business"));
        result.setxAxis(Arrays.stream(monthDesc).collect(Collectors.toList()));
        // Twelve-month trend of unqualityratio for last year and this year.
        fillYearRangeData(result, "unqualityratio", lastYear);
        fillYearRangeData(result, "unqualityratio", curYear);
        return result;
    }

    private ChartData c2011(){
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("本月质检不合格原因TOP5", "BoardDataHelper_61", "ssc-task-business"));
        // Top quality-check failure points, named from task_checkingpoint.
        fillCurMonthRankData(result, "notquality_point5", "task_checkingpoint", "name", null);
        return result;
    }

    // -----------------------------------------信用分析---------------------------------------

    private ChartData c3001() {
        // Twelve-month trend of subscoreratio, with last year's series added before this year's.
        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("信用扣分任务占比趋势", "BoardDataHelper_33", "ssc-task-business"));
        result.setxAxis(Arrays.stream(monthDesc).collect(Collectors.toList()));
        fillYearRangeData(result, "subscoreratio", lastYear);
        fillYearRangeData(result, "subscoreratio", curYear);
        return result;
    }

    private ChartData c3002(){
        ChartData c = new ChartData();
        c.setTitle(ResManager.loadKDString("本月信用扣分原因分析", "BoardDataHelper_34", "ssc-task-business"));
        // The same list object is handed to the chart now and filled in later. The chart therefore
        // sees the labels added in the else branch, and the later setxAxis call passes the same
        // list again.
        List<String> xAxis = new ArrayList<>(6);
        c.setxAxis(xAxis);

        DynamicObject dyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2"); // 本月
        String tag;
        // With no month record or a blank ruleratiojson_tag, the chart keeps its title and an
        // empty x-axis, plus one series with an empty data list.
        if (dyo == null || (tag = dyo.getString("ruleratiojson_tag")) == null || StringUtils.isBlank(tag)){
            MulSeriesData mulSeriesData = new MulSeriesData();
            c.addSeries(mulSeriesData);
            mulSeriesData.setData(new ArrayList<>());
        }else {
            // Each entry pairs a rule group id with a ratio. The group names are fetched with a
            // single query over all ids.
            List<RuleGroupData> groups = SerializationUtils.fromJsonStringToList(tag, RuleGroupData.class);
            List<Long> gIds = groups.stream().map(RuleGroupData::getGroupId).collect(Collectors.toList());
            // 规则组数据
            Map<Long, String> groupMap = QueryServiceHelper.query("fircm_subscorerulegroup", "id,name",
                    new QFilter("id", "in", gIds).toArray()).stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
            // 排序
            List<RuleGroupData> sortedList = groups.stream()
                    .sorted(Comparator.comparingDouble(RuleGroupData::getRatio).reversed())
                    .collect(Collectors.toList());
            List<Double> values = new ArrayList<>(sortedList.size());
            for (RuleGroupData ruleGroupData : sortedList) {
                // A group id not returned by the query gives a null label.
                String groupName = groupMap.get(ruleGroupData.getGroupId());
                xAxis.add(groupName);
                values.add(ruleGroupData.getRatio());
            }
            // 最大余数法
            double[] doubles = AlgUtil.maxRemainder(values.stream().mapToDouble(e -> e).toArray(), 1);
            MulSeriesData mulSeriesData = new MulSeriesData();
            for (double aDouble : doubles) {
                mulSeriesData.addData(d1.format(aDouble));
            }
            c.setxAxis(xAxis);
            c.addSeries(mulSeriesData);

        }
        return c;
    }

    private ChartData c3003(){
        ChartData c3003 = new ChartData();
        String title = ResManager.loadKDString("本月信用扣分明细原因TOP5", "BoardDataHelper_68", "ssc-task-business");
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2"); // 本月
        if (sscCurDyo != null && StringUtils.isNotBlank(sscCurDyo.getString("creditloserankjson"))){

            // Parsed in stored order. Each entry holds a rule id and a count, and the loop keeps
            // that order for the bars.
            List<RuleData> creditLoseRankList = JSON.parseArray(sscCurDyo.getString("creditloserankjson"), RuleData.class);
            if (creditLoseRankList != null && !creditLoseRankList.isEmpty()){
                // All rule records are loaded in one cache call. A rule that cannot be found shows
                // an empty label but keeps its count.
                Map<Object, DynamicObject> ruleMap = BusinessDataServiceHelper.loadFromCache(
                        creditLoseRankList.stream().map(RuleData::getRuleId).toArray(), "fircm_subscorerule");
                c3003.setTitle(title);
                MulSeriesData mulSeriesData = new MulSeriesData();
                c3003.addSeries(mulSeriesData);
                for (RuleData r : creditLoseRankList) {
                    DynamicObject ruleDyo  = ruleMap.get(r.getRuleId());
                    c3003.addxAxis(ruleDyo == null ? "" : ruleDyo.getString("name"));
                    mulSeriesData.addData(r.getCount());
                }
            }
        }
        // The chart only gains a series when the JSON parsed to a non-empty list, so an empty
        // series list means fall back to an empty chart.
        if (c3003.getSeries().isEmpty()){
            c3003 = ChartData.newEmpty(title, null, null, null);
        }
        return c3003;
    }


    private ChartData c3004(){
        ChartData c3004 = new ChartData();
        String title = ResManager.loadKDString("信用扣分任务占比", "BoardDataHelper_69", "ssc-task-business");
        DynamicObject sscCurDyoMonth = DataHelper.getSscCurDyoFromCache(this.sscId, "2"); // 当月
        DynamicObject sscCurDyoDay = DataHelper.getSscCurDyoFromCache(this.sscId, "1"); // 当日

        c3004.setTitle(title);
        c3004.setxAxis(Arrays.asList(ResManager.loadKDString("共享审核任务量", "BoardDataHelper_70", "ssc-task-business"),
                ResManager.loadKDString("信用扣分任务量", "BoardDataHelper_71", "ssc-task-business"),
                ResManager.loadKDString("信用扣分任务占比", "BoardDataHelper_69", "ssc-task-business")));
        MulSeriesData mulSeriesData1 = new MulSeriesData();
        c3004.addSeries(mulSeriesData1);
        mulSeriesData1.setName(ResManager.loadKDString("当日", "BoardDataHelper_9", "ssc-task-business")); // 当日
        MulSeriesData mulSeriesData2 = new MulSeriesData();
        c3004.addSeries(mulSeriesData2);
        mulSeriesData2.setName(ResManager.loadKDString("当月", "BoardDataHelper_10", "ssc-task-business")); // 当月
        // Each series gets one array of three values: audited task count, credit-loss count and
        // deduction ratio. The ratio is re-formatted to one decimal, and a value that cannot be
        // parsed becomes 0.0.
        if (sscCurDyoDay != null){
            mulSeriesData1.addData(new Object[]{sscCurDyoDay.get("ssctaskauditcnt"),
                    sscCurDyoDay.get("creditlosecnt"), StringUtils.isBlank(sscCurDyoDay.getString("subscoreratio")) ? "0.0"
                    : d1.format(NumberUtils.toDouble(sscCurDyoDay.get("subscoreratio") + "", 0.0))});
        }else {
            // With no day record the series still gets a row of zeros, so the chart keeps both
            // series.
            mulSeriesData1.addData(new Object[]{0, 0, "0.0"});
        }

        if (sscCurDyoMonth != null){
            mulSeriesData2.addData(new Object[]{sscCurDyoMonth.get("ssctaskauditcnt"),
                    sscCurDyoMonth.get("creditlosecnt"), StringUtils.isBlank(sscCurDyoMonth.getString("subscoreratio")) ? "0.0"
                    : d1.format(NumberUtils.toDouble(sscCurDyoMonth.get("subscoreratio") + "", 0.0))});
        }else {
            mulSeriesData2.addData(new Object[]{0, 0, "0.0"});
        }
        return c3004;
    }

    private ChartData c3005(){
        ChartData c3005 = new ChartData();
        String title = ResManager.loadKDString("本月员工信用扣分排名TOP10", "BoardDataHelper_72", "ssc-task-business");
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        if (sscCurDyo != null && StringUtils.isNotBlank(sscCurDyo.getString("usercreditloserankjson"))){
            List<UserCreditLose> userCreditLoseList = JSON.parseArray(sscCurDyo.getString("usercreditloserankjson"),
                    UserCreditLose.class);
            if (userCreditLoseList != null && !userCreditLoseList.isEmpty()){
                // Users and their companies are each loaded in one cache call over every ranked
                // entry.
                Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                        userCreditLoseList.stream().map(CreditLose::getId).toArray(), "bos_user");
                Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(
                        userCreditLoseList.stream().map(UserCreditLose::getCompanyId).toArray(), "bos_org");
                c3005.setTitle(title);
                c3005.setxAxis(Arrays.asList(ResManager.loadKDString("排名", "BoardDataHelper_65", "ssc-task-business"),
                        ResManager.loadKDString("员工工号", "BoardDataHelper_73", "ssc-task-business"),
                        ResManager.loadKDString("员工姓名", "BoardDataHelper_74", "ssc-task-business"),
                        ResManager.loadKDString("扣分总数", "BoardDataHelper_75", "ssc-task-business"),
                        ResManager.loadKDString("所在公司", "BoardDataHelper_76", "ssc-task-business")));
                // Each ranked user becomes its own series, acting as a table row. The rank starts
                // at 1 and follows the order of the stored JSON, not a sort done here.
                int rank = 1;
                for (UserCreditLose r : userCreditLoseList) {
                    MulSeriesData mulSeriesData = new MulSeriesData();
                    c3005.addSeries(mulSeriesData);
                    // Ids are converted to long before lookup, so the key is a Long whichever
                    // Number type the JSON parse produced.
                    DynamicObject userDyo = userMap.get(((Number) r.getId()).longValue());
                    DynamicObject orgDyo = orgMap.get(((Number) r.getCompanyId()).longValue());
                    mulSeriesData.addData(new Object[]{rank++,
                            userDyo == null ? "" : userDyo.getString("number"),
                            userDyo == null ? "" : userDyo.getString("name"),
                            r.getTotalSubScore().toString(),
                            orgDyo == null ? "" : orgDyo.getString("name")
                    });
                }
            }
        }
        if (c3005.getSeries().isEmpty()){
            c3005 = ChartData.newEmpty(title, null, null, null);
        }
        return c3005;
    }


    private ChartData c3006(){
        ChartData c3006 = new ChartData();
        String title = ResManager.loadKDString("本月费用类型扣分TOP10", "BoardDataHelper_77", "ssc-task-business");
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        if (sscCurDyo != null && StringUtils.isNotBlank(sscCurDyo.getString("billcreditloserankjson"))){
            List<BillCreditLose> billCreditLoseList = JSON.parseArray(sscCurDyo.getString("billcreditloserankjson"),
                    BillCreditLose.class);
            if (billCreditLoseList != null && !billCreditLoseList.isEmpty()){

                // Bill ids are grouped by entity name, so each entity is loaded once rather than
                // once per bill. The sets also drop duplicate ids.
                Map<String, Collection<Object>> map = new HashMap<>(billCreditLoseList.size());
                for (BillCreditLose creditLose : billCreditLoseList) {
                    map.computeIfAbsent(creditLose.getEntity(),
                            p -> new HashSet<>(10)).add(creditLose.getId());
                }
                Map<Object, String> nameMap = new HashMap<>(10);
                map.forEach((k, v) -> {
                    // Loads id and name for every id of this entity and collects the names into
                    // one map shared across entities.
                    DynamicObject[] dyoArr = BusinessDataServiceHelper.load(k, "id,name",
                            new QFilter("id", "in", v).toArray());
                    if (dyoArr != null && dyoArr.length > 0){
                        for (DynamicObject dyo : dyoArr) {
                            nameMap.put(dyo.get("id"), dyo.getString("name"));
                        }
                    }
                });
                c3006.setTitle(title);
                MulSeriesData mulSeriesData = new MulSeriesData();
                c3006.addSeries(mulSeriesData);
                for (BillCreditLose r : billCreditLoseList) {
                    // Looks up the bill name by its long id. A missing name gives an empty label
                    // while the score is still shown.
                    Long billId = ((Number) r.getId()).longValue();
                    c3006.addxAxis(nameMap.get(billId) == null ? "" : nameMap.get(billId));
                    mulSeriesData.addData(r.getTotalSubScore().toString());
                }
            }
        }
        if (c3006.getSeries().isEmpty()){
            c3006 = ChartData.newEmpty(title, null, null, null);
        }
        return c3006;
    }


    private ChartData c3007(){
        ChartData c3007 = new ChartData();
        String title = ResManager.loadKDString("本月组织信用扣分排名TOP10", "BoardDataHelper_78", "ssc-task-business");
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        if (sscCurDyo != null && StringUtils.isNotBlank(sscCurDyo.getString("orgcreditloserankjson"))){
            List<OrgCreditLose> orgCreditLoseList = JSON.parseArray(sscCurDyo.getString("orgcreditloserankjson"),
                    OrgCreditLose.class);
            if (orgCreditLoseList != null && !orgCreditLoseList.isEmpty()){
                // All ranked organizations are loaded in one cache call. The bars keep the stored
                // JSON order.
                Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(
                        orgCreditLoseList.stream().map(CreditLose::getId).toArray(), "bos_org");

                c3007.setTitle(title);
                MulSeriesData mulSeriesData = new MulSeriesData();
                c3007.addSeries(mulSeriesData);
                for (OrgCreditLose r : orgCreditLoseList) {
                    DynamicObject orgDyo = orgMap.get(((Number) r.getId()).longValue());
                    c3007.addxAxis(orgDyo == null ? "" : orgDyo.getString("name"));
                    mulSeriesData.addData(r.getTotalSubScore().toString());
                }
            }
        }
        if (c3007.getSeries().isEmpty()){
            c3007 = ChartData.newEmpty(title, null, null, null);
        }
        return c3007;
    }

    private ChartData c3008(){
        ChartData c3008 = new ChartData();
        // DataHelper fills the series. This method only decides between an empty chart and adding
        // the title and column headers.
        DataHelper.getOrgAvgScoreRank(this.sscId, c3008);
        String title = ResManager.loadKDString("组织信用分排名TOP10", "BoardDataHelper_64", "ssc-task-business");
        if (c3008.getSeries().isEmpty()){
            c3008 = ChartData.newEmpty(title, null, null, null);
        }else{
            c3008.setTitle(title);
            // Headers for the rank, organization and score columns that DataHelper's rows are
            // expected to fill.
            c3008.setxAxis(Arrays.asList(ResManager.loadKDString("排名", "BoardDataHelper_65", "ssc-task-business"),
                    ResManager.loadKDString("组织机构", "BoardDataHelper_66", "ssc-task-business"),
                    ResManager.loadKDString("信用分", "BoardDataHelper_67", "ssc-task-business")));
        }
        return c3008;
    }

    /**
     * 查询任务公司集合
     * 如果没有指定默认共享，找到在查看权限下的第一个id
     */
    private static long findSscId(long sscId, String appId, BoardResult result, boolean tabInit, String board) {
        // Permitted sharing centers in load order. The same map is stored on the result so the
        // page can offer the other centers.
        LinkedHashMap<Long, String> retList = getExpenseBoardOrgData(board, appId);
        result.setOrg(retList);
        // A requested id outside the permitted set is dropped, just like an id of 0.
        if (!retList.containsKey(sscId)){
            sscId = 0;
        }
        if (sscId == 0
                && !retList.isEmpty()){

            // Takes the first key in insertion order, the first center returned by the load. This
            // loop only runs when the map is non-empty, so 0 is returned only when the user can
            // see no center.
            for (Iterator<Long> iterator = retList.keySet().iterator();iterator.hasNext();){
                sscId = iterator.next();
                break;
            }
        }
        return sscId;
    }

    private static LinkedHashMap<Long, String> getExpenseBoardOrgData(String board, String appId) {
        long userid = RequestContext.get().getCurrUserId();
        // Looks up the organizations on which the user holds the permission item for the requested
        // board's form, or for "som_board" when the key is unknown.
        HasPermOrgResult allPermOrgs =  PermissionServiceHelper.getAllPermOrgs(userid,
                "12", appId, boardMap.getOrDefault(board,"som_board"),
                "47150e89000000ac");
        // 如果没有权限，返回空
        List<Long> orgIDs;
        // Full permission expands to every organization of view type "12". Otherwise only the
        // organizations actually granted are used.
        if(allPermOrgs.hasAllOrgPerm()) { // 有所有权限
            orgIDs = OrgUnitServiceHelper.getAllOrg("12");
        } else {
            orgIDs = allPermOrgs.getHasPermOrgs();
        }
        QFilter idFilter = new QFilter("id", "in", orgIDs);
        // Keeps only organizations whose fisscc field is "1", so the selector lists sharing
        // centers and not every permitted organization.
        QFilter issccFilter = new QFilter("fisscc", "=", "1");
        List<QFilter> qFList = new ArrayList<>();
        qFList.add(idFilter);
        qFList.add(issccFilter);
        QFilter[] qF = qFList.toArray(new QFilter[0]);
        DynamicObject[] result = BusinessDataServiceHelper.load("bos_org",
                "id,name", qF, null);
        LinkedHashMap<Long,String> orgMap = new LinkedHashMap(16);
        if (result != null && result.length != 0) {
            Long orgId;
            String orgName;
            for(DynamicObject dynObj : result) {
                orgId = (Long)dynObj.getLong("id");
                // Prefers the localized name and falls back to the plain name field when the
                // localized value is empty.
                orgName = dynObj.getLocaleString("name").getLocaleValue();
                if (StringUtils.isEmpty(orgName)) {
                    orgName = dynObj.getString("name");
                }
                orgMap.put(orgId, orgName);
            }
            return orgMap;
        } else {
            return orgMap;
        }
    }

    private void fillYearRangeData(ChartData data, String field, int yearType){
        String seriesName, selectFilter;
        int monthLength;
        // 去年
        if (yearType == lastYear){
            seriesName = ResManager.loadKDString("去年", "BoardDataHelper_31", "ssc-task-business");
            // Builds a key prefix from the center id and the year, then asks the cache for
            // matching records. Each record's querydate is then matched to a month below.
            selectFilter = sscId + DateHelper.getLastYear() + "-%";
            monthLength = 12;
        }else {
            seriesName = ResManager.loadKDString("今年", "BoardDataHelper_32", "ssc-task-business");
            selectFilter = sscId + DateHelper.getCurYear() + "-%";
            // Calendar.MONTH counts from 0, so adding 1 gives the number of months elapsed this
            // year. For example, a value of 3 gives four points, and months not yet reached get no
            // point at all.
            monthLength = Calendar.getInstance().get(Calendar.MONTH) + 1;
        }
        MulSeriesData mulSeriesData = new MulSeriesData();
        data.addSeries(mulSeriesData);
        mulSeriesData.setName(seriesName);
        List<DynamicObject> sscCurDyoList = DataHelper.
                getSscCurDyoFromCache(selectFilter, selectFilter + "-%");
        String month;
        boolean noData;
        // Emits one value per month in order, so point i lines up with monthDesc[i].
        for (int i = 0; i < monthLength; i++) {
            noData = true;
            month = (yearType == lastYear ? DateHelper.getLastYear() : DateHelper.getCurYear())
                    + '-' + String.format("%02d", i+1);
            for (DynamicObject dyo : sscCurDyoList) {
                // The first record whose year-month matches wins. A blank field shows "0.0", and a
                // value that cannot be parsed shows as 0.0 after formatting.
                if (month.equalsIgnoreCase(sdf.format(dyo.getDate("querydate")))) {
                    mulSeriesData.addData(StringUtils.isBlank(dyo.getString(field)) ? "0.0"
                            : d1.format(NumberUtils.toDouble(dyo.get(field) + "", 0))
                    );
                    noData = false;
                    break;
                }
            }
            // Months without a record still get "0.0", so this series always has monthLength
            // points.
            if (noData) {
                mulSeriesData.addData("0.0");
            }
        }
    }


    private void fillCurMonthRankData(ChartData result, String jsonField,
                                      String entityNameForDescription, String descriptionField, String rankSeriesName){
        DynamicObject curMonthDyo = DataHelper.getSscCurDyoFromCache(this.sscId, "2");
        // With no month record the result is left untouched: it keeps only the title set by the
        // caller, with no axis or series.
        if (curMonthDyo == null){return;}
        String json = curMonthDyo.getString(jsonField);
        List<RankModel> rankModels;
        // A non-empty JSON rank list is needed before anything is added. Names are then resolved
        // from the given entity and field.
        if (StringUtils.isNotBlank(json) && !(rankModels = JSON.parseArray(json, RankModel.class)).isEmpty()){
            RankModel.fillNames(rankModels, entityNameForDescription, descriptionField);
            MulSeriesData mulSeriesData = new MulSeriesData();
            if (StringUtils.isNotBlank(rankSeriesName)){
                mulSeriesData.setName(rankSeriesName);
            }
            List<String> xAxis = new ArrayList<>(rankModels.size());
            // The empty label list is attached before the loop fills it, so the chart sees exactly
            // the labels of the entries kept below.
            result.setxAxis(xAxis);
            result.addSeries(mulSeriesData);
            for (RankModel rankModel : rankModels) {
                Object rankValue = rankModel.getRankValue();
                double v;
                // Entries whose value parses to zero, or does not parse at all, are skipped. Their
                // label is skipped with them, so the axis and series stay the same length.
                if((v = NumberUtils.toDouble(rankValue + "", 0.0)) == 0.0){
                    continue;
                }
                xAxis.add(rankModel.getName());
                // The raw rank value is stored as it came from the JSON, not the parsed double.
                mulSeriesData.addData(rankValue);
            }
        }
    }

}
