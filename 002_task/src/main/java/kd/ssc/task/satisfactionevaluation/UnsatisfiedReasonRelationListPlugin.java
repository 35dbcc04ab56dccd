/*
 * Drives the filters of a query list of unsatisfied-reason assignments, scoped to one business
 * center. The center id first comes from the "sscId" custom parameter of the show parameter. After
 * a search it comes from the "ssccenter.id" custom filter and is cached under "sscid". Init and
 * search both rebuild the combo items of the reason and dimension common filter columns for that
 * center, using the column list saved at init. F7 lookups on those fields get an extra base-data
 * filter for the cached center, or for the parameter when nothing is cached.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;

/**
 * 不满意原因查询列表页面
 */
public class UnsatisfiedReasonRelationListPlugin extends AbstractListPlugin {

    /**
     * 缓存key
     */
    private static final String CACHE_KEY_SSC = "sscid";

    private static final String UNSATISFIED_REASON_F7 = "unsatisfiedreason.id";//不满意原因
    private static final String UNSATISFIED_REASON_FILTER = "unsatisfiedreason.number";//不满意原因

    private static final String EVALUATIVE_DIMENSION_F7 = "evaluativedimension.id";//评价维度
    private static final String EVALUATIVE_DIMENSION_FILTER = "evaluativedimension.id";

    /**
     * Columns are saved here at init and reused on search. The list stays empty when init returned
     * early without an "sscId", so setFilterColumn then has nothing to rebuild.
     */
    private List<FilterColumn> commFilCols = new ArrayList<FilterColumn>();

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);

        String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
        // Without an "sscId" parameter, the columns keep their default state and nothing is saved
        // for later searches.
        if(StringUtils.isEmpty(sscId)){
            return;
        }
        commFilCols = args.getCommonFilterColumns();// 获取公共条件列

        String appId = this.getView().getFormShowParameter().getAppId();
        // Every common filter column is made non-removable, and only "ssccenter.number" gets its
        // default business center set.
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

        while (iterator.hasNext()){
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            commonFilterColumn.setCanRemove(false);//公共过滤条件不允许删除

            if ("ssccenter.number".equals(commonFilterColumn.getFieldName())) {
                //初始化业务中心默认值
                CommonFilterUtil.filterContainerInitDefMainOrg((FilterContainer) this.getControl("filtercontainerap"), commonFilterColumn, "task_decisionitem", sscId, appId);
            }
        }

        // The combos are rebuilt from the parameter id, because no search has filled the cache
        // yet.
        setFilterColumn(commFilCols,sscId);

    }


    /**
     * 点击查询按钮后事件
     *
     * @param args 参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String,List<Map<String,List<Object>>>> filValues = args.getFilterValues();
        List<Map<String,List<Object>>> customFilters = filValues.get("customfilter");

        // With no custom filters, the method returns before the cache is touched, so any earlier
        // cached center stays.
        if(customFilters == null || customFilters.size() == 0){
            return;
        }

        String sscCenter = null;
        Map<String,List<Object>> curFilterField = args.getCurrentCommonFilter();
        List<Object> curFieldNames = curFilterField.get("FieldName");
        boolean isRequiredClear = false;

        // isRequiredClear is set only when the filter just changed is "ssccenter.id". Reason and
        // dimension values picked under the previous center are then cleared.
        if("ssccenter.id".equals(curFieldNames.get(0))){
            isRequiredClear = true;
        }

        for(int i=0;i<customFilters.size();i++){
            Map<String,List<Object>> customFilter = customFilters.get(i);

            String fieldName = (String)customFilter.get("FieldName").get(0);
            List<Object> val = customFilter.get("Value");

            // The center value skips the clearing step. If several "ssccenter.id" entries exist,
            // the last one read wins.
            if("ssccenter.id".equals(fieldName)){
                String tmpStr = (String)val.get(0);
                sscCenter = tmpStr;
                continue;
            }

            if(!isRequiredClear){
                continue;
            }

            if(UNSATISFIED_REASON_F7.equals(fieldName) || EVALUATIVE_DIMENSION_FILTER.equals(fieldName)){
                // The value list is cleared in place, inside the filter values that args returned.
                val.clear();
            }

        }

        // When no business-center entry exists, there is no center to cache or to rebuild the
        // combo items for.
        if(StringUtils.isEmpty(sscCenter)){
            this.getPageCache().remove(CACHE_KEY_SSC);
            return;
        }

        //缓存业务中心
        this.getPageCache().put(CACHE_KEY_SSC,sscCenter);

        setFilterColumn(commFilCols,sscCenter);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The cached center from the last search takes priority, and the show parameter's "sscId"
        // is the fallback.
        String sscCenter = this.getPageCache().get(CACHE_KEY_SSC);

        if(StringUtils.isEmpty(sscCenter)){
            sscCenter = (String)this.getView().getFormShowParameter().getCustomParam("sscId");
        }

        if(StringUtils.isEmpty(sscCenter)){
            return;
        }

        List<QFilter> qFilters = args.getQfilters();
        String fieldName = args.getFieldName();
        // Only the reason and dimension id fields get the extra filter. Other fields keep the
        // lookup filters they already have.
        switch (fieldName){
            case UNSATISFIED_REASON_F7:
                qFilters.add(BaseDataServiceHelper.getBaseDataFilter("som_unsatisfied_reason", Long.parseLong(sscCenter)));
                break;

            case EVALUATIVE_DIMENSION_F7:
                qFilters.add(BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", Long.parseLong(sscCenter)));
                break;
        }
    }

    /**
     * 设置过滤控件
     *
     * @param commFilCols 公共过滤列
     * @param sscCenter 业务中心id
     */
    private void setFilterColumn(List<FilterColumn> commFilCols,String sscCenter) {
        // The reason column is matched by its number field and the dimension column by its id
        // field. Each gets the base-data filter for the given center, which must parse as a long.
        IPageCache pageCache = this.getPageCache();
        for (FilterColumn filCol : commFilCols) {
            CommonFilterColumn commCol = (CommonFilterColumn)filCol;
            String fieldName = commCol.getFieldName();

            if(UNSATISFIED_REASON_FILTER.equals(fieldName)){
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("som_unsatisfied_reason", Long.parseLong(sscCenter));
                // resetComboItems receives the page cache and the center id along with the filter
                // that limits the reason items to that center.
                CommonFilterUtil.resetComboItems(pageCache, "task_decision_decision", commCol, "som_unsatisfied_reason", qFilter, sscCenter, false);
                continue;
            }

            if(EVALUATIVE_DIMENSION_FILTER.equals(fieldName)){
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", Long.parseLong(sscCenter));
                CommonFilterUtil.resetComboItems(pageCache, "task_decision_tasktype", commCol, "som_evaluative_dimension", qFilter, sscCenter, false);
                continue;
            }
        }
    }
}
