/*
 * Builds the leading dimension columns of a task-centre report and picks a default
 * shared-service-centre id from combo items. The dimension columns are chosen from the "dimension"
 * filter item and each is inserted at index 0 of the given list. A further bill-specific column
 * depends on a one-shot entry in the distributed "ssc-task" cache, which is removed after it is
 * read. The id helpers parse combo values as Long numbers and fall back to the smallest one, or to
 * "-1" when there are no items.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboItem;

/**
 * @Description: 任务中心报表帮助类
 */
public class TaskRptHelper {
     
    /**
     * 
     * @Description 创建展示的维度
     * 
     * 
     */
    public static List<AbstractReportColumn> createDimensionColumns(List<AbstractReportColumn> columnList, ReportQueryParam queryParam, List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filterinfo = queryParam.getFilter();
        FilterItemInfo itemInfo = filterinfo.getFilterItem("dimension");
        RptDimensionParam dimensionParam = new RptDimensionParam(itemInfo);
        dimensionParam.setDimension();
        // Each enabled dimension is inserted at index 0, so blocks that run later end up further
        // left. With every dimension on, the list starts with org, task type, business bill,
        // person name and person number, followed by the columns passed in.
        if (dimensionParam.getIshandlepersondim()) {
            LocaleString perName = ResManager.getLocaleString("处理人姓名", "RptConstant_8", "ssc-task-formplugin");
            LocaleString perNumber = ResManager.getLocaleString("工号", "RptConstant_9", "ssc-task-formplugin");
            ReportColumn personNameCol = createAmountReportColumn(perName, "personid");
            // This column is typed as basedata bound to bos_user instead of plain text, so
            // personid is shown as a user record.
            personNameCol.setFieldType("basedata");
            personNameCol.setEntityId("bos_user");  
            LocaleString width = new LocaleString("158px");
            personNameCol.setWidth(width);
            // Person name goes to index 0 and person number to index 1, so the pair stays together
            // in that order when later blocks prepend more columns.
            columnList.add(0, personNameCol);
            
            ReportColumn personNumberCol = createAmountReportColumn(perNumber, "personnumber");
            personNumberCol.setWidth(width);
            columnList.add(1, personNumberCol);
        }
        
        if (dimensionParam.getIsbussinessbilldim()) {
            LocaleString taskBill = ResManager.getLocaleString("业务单据", "RptConstant_1", "ssc-task-formplugin");
            ReportColumn personCol = createAmountReportColumn(taskBill, "billtypename");
            LocaleString width = new LocaleString("158px");
            personCol.setWidth(width);
            columnList.add(0, personCol);
        }
        if (dimensionParam.getIstasktypedim()) {
            LocaleString taskType = ResManager.getLocaleString("任务类型", "RptConstant_0", "ssc-task-formplugin");
            ReportColumn taskTypeCol = createAmountReportColumn(taskType, "tasktypename");
            LocaleString width = new LocaleString("134px");
            taskTypeCol.setWidth(width);
            columnList.add(0, taskTypeCol);
        }
        if (dimensionParam.getIsorgdim()) {  
            LocaleString org = ResManager.getLocaleString("组织", "RptConstant_2", "ssc-task-formplugin");
            ReportColumn orgCol = createAmountReportColumn(org, "orgname");
            LocaleString width = new LocaleString("302px"); 
            orgCol.setWidth(width);  
            columnList.add(0, orgCol);
        }
        // The bound bill number comes from a shared sessionless cache entry, not from the query
        // parameters.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");
        String bindbillNumber = (String) cache.get("cacheBindbillNumber");
        if (bindbillNumber != null && !bindbillNumber.equals("")) {
            if (bindbillNumber.equals("er_tripreimbursebill")) { 
                LocaleString tripTypeName = ResManager.getLocaleString("出差类型", "RptConstant_6", "ssc-task-formplugin");
                ReportColumn businesstriptypeCol = createAmountReportColumn(tripTypeName, "triptypename");
                // Index 3 counts the dimension columns already prepended. With org, task type and
                // business bill present, the trip-type column lands right after business bill.
                columnList.add(3, businesstriptypeCol);    
            } else if (bindbillNumber.equals("er_dailyreimbursebill")) {
                LocaleString expenseItemName = ResManager.getLocaleString("费用项目", "RptConstant_7", "ssc-task-formplugin");
                ReportColumn expenseitemCol = createAmountReportColumn(expenseItemName, "expenseitemname");
                columnList.add(3, expenseitemCol);      
            } 
        }
        // The entry is removed even when no column was added, so a stored bill number affects only
        // one column build.
        cache.remove("cacheBindbillNumber");
        return columnList;
    }
    
    /**
     * 
     * @Description 获取报表指定的column
     * 
     * @param caption
     * @param fieldKey
     * @return
     * 
     */
    private static ReportColumn createAmountReportColumn(LocaleString caption, String fieldKey) {
        // Every column made here is a plain text field; callers override the type, entity or width
        // afterwards where needed.
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldType("text");
        column.setFieldKey(fieldKey);
        return column;
    }
     
    public static String getMiniId(List<ComboItem> sscItems) {
        Long minId = null;
        // A null or empty list yields "-1" without parsing anything.
        if ((sscItems == null) || (sscItems.size() == 0)) {
            return "-1";
        }
        for(int i = 0; i< sscItems.size(); i++) {
            // Each item value must be a numeric string, since Long.valueOf throws
            // NumberFormatException otherwise. The comparison is numeric, so the values "12", "7"
            // and "30" give "7".
            Long nextId = Long.valueOf(sscItems.get(i).getValue());   
            if (minId == null) {
                minId = nextId;    
            } else {
                if (nextId < minId) {
                    minId = nextId;       
                }
            } 
        }
        return minId != null ? minId.toString() : "-1";
    }
    
    /**
     * Returns defId as a string when any item's numeric value equals it, and otherwise the
     * smallest id from getMiniId. A null defId never matches and also falls back to the minimum.
     * For example, with items "5" and "8", a defId of 8 gives "8" and a defId of 3 gives "5".
     */
    public static String getDefSscId(List<ComboItem> sscItems, Long defId) {
        if ((sscItems == null) || (sscItems.isEmpty())) {
            return "-1";
        }
        for (ComboItem item : sscItems) {
            Long sscId = Long.valueOf(item.getValue());
            if (sscId.equals(defId)) {
                return defId.toString();
            }      
        }
        return getMiniId(sscItems);
    }
}
