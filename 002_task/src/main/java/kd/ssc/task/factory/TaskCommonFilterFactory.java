/*
 * Tells each task list page which common filter fields it must initialize, and returns the
 * initializer for a given field. Only the field sscid.id needs real work. For it, SscFilterService
 * loads the sharing centers the current user may see on this form, fills the filter combo with
 * their names and fixes the default. On the two personal task lists it also writes the center IDs
 * to the page cache. Every other field gets NoneFilterService, whose methods do nothing. Both
 * services hold no state and are shared by all callers as static instances.
 */
package kd.ssc.task.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 任务列表常用过滤字段：各列表需要初始化的字段，以及字段的初始化实现
 */
public class TaskCommonFilterFactory {

    private static final String SSC_FIELD = "sscid.id";

    /**
     * One shared instance serves every page, which works because the service keeps no per-call
     * state.
     */
    private static final TaskCommonFilterService SSC_FILTER_SERVICE = new SscFilterService();

    private static final TaskCommonFilterService NONE_FILTER_SERVICE = new NoneFilterService();

    /**
     * 我的任务（审核）需要初始化的字段
     */
    public static Set<String> getCommonFieldSet() {
        // Each call builds a new mutable set, so a caller may change it without affecting other
        // lists.
        return new HashSet<>(Arrays.asList(SSC_FIELD));
    }

    /**
     * 我的任务（质检）需要初始化的字段
     */
    public static Set<String> getCheckFieldSet() {
        return new HashSet<>(Arrays.asList(SSC_FIELD));
    }

    /**
     * 任务管理需要初始化的字段
     */
    public static Set<String> getAdminFieldSet() {
        return new HashSet<>(Arrays.asList(SSC_FIELD));
    }

    /**
     * 质检管理需要初始化的字段
     */
    public static Set<String> getQualityListFieldSet() {
        return new HashSet<>(Arrays.asList(SSC_FIELD));
    }

    /**
     * 任务管理的时间字段
     */
    public static Set<String> getAdminTimeFieldSet() {
        return new HashSet<>(Arrays.asList("taskcreatetime", "receivetime", "completetime"));
    }

    /**
     * 质检管理的时间字段
     */
    public static Set<String> getQuaAdminTimeFieldSet() {
        return new HashSet<>(Arrays.asList("taskcreatetime", "receivetime", "completetime"));
    }

    /**
     * 字段的初始化实现
     */
    public static TaskCommonFilterService getFilterService(String fieldName) {
        // Matching is an exact string comparison. Any other name, null included, gets the no-op
        // service.
        if (SSC_FIELD.equals(fieldName)) {
            return SSC_FILTER_SERVICE;
        }
        return NONE_FILTER_SERVICE;
    }

    /**
     * 共享中心：只列出当前用户在该列表上有权限的共享中心，默认选中第一个；一个都没有时无权限
     */
    private static class SscFilterService implements TaskCommonFilterService {

        @Override
        public void invokeAudit(CommonFilterDTO commonFilterDTO) {
            List<Long> sscIds = fillSsc(commonFilterDTO);
            // Stores the permitted IDs as a JSON array of strings under myTaskListSscStr. When the
            // user has no permitted center, fillSsc returns an empty list and an empty array is
            // stored.
            commonFilterDTO.getPageCache().put("myTaskListSscStr", SerializationUtils.toJsonString(toStrings(sscIds)));
        }

        @Override
        public void invokeQuality(CommonFilterDTO commonFilterDTO) {
            List<Long> sscIds = fillSsc(commonFilterDTO);
            commonFilterDTO.getPageCache().put("myTaskListSscStr", SerializationUtils.toJsonString(toStrings(sscIds)));
        }

        @Override
        public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
            // The admin lists only fill the combo and write nothing to the page cache.
            fillSsc(commonFilterDTO);
        }

        @Override
        public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
            fillSsc(commonFilterDTO);
        }

        private List<Long> fillSsc(CommonFilterDTO commonFilterDTO) {
            IFormView view = commonFilterDTO.getView();
            // A list view is checked against its bill form and any other view against the form it
            // shows, so permission follows the underlying form.
            String formId = view instanceof IListView ? ((IListView) view).getBillFormId()
                    : view.getFormShowParameter().getFormId();
            List<Long> sscIds = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId,
                    view.getFormShowParameter().getAppId());
            // With no permitted center, the combo's items and default are left as they were and
            // the DTO is marked as having no right.
            if (sscIds.isEmpty()) {
                commonFilterDTO.setRight(false);
                return sscIds;
            }
            CommonFilterColumn column = commonFilterDTO.getCommonFilterColumn();
            List<ComboItem> items = new ArrayList<>(sscIds.size());
            // Names come from bos_org ordered by id. An ID with no org row gets no combo item, so
            // the combo can have fewer items than sscIds.
            for (DynamicObject ssc : QueryServiceHelper.query("bos_org", "id,name",
                    new QFilter[] {new QFilter("id", "in", sscIds)}, "id")) {
                items.add(new ComboItem(new LocaleString(ssc.getString("name")), ssc.getString("id")));
            }
            column.setComboItems(items);
            String defaultValue = column.getDefaultValue();
            // Resets the default to the first permitted ID when none is set or the current one is
            // not permitted. For example, permitted [101, 205] with default "300" gives "101". A
            // default that is not a number makes Long.valueOf throw.
            if (defaultValue == null || !sscIds.contains(Long.valueOf(defaultValue))) {
                column.setDefaultValue(String.valueOf(sscIds.get(0)));
            }
            return sscIds;
        }

        private List<String> toStrings(List<Long> ids) {
            // Converts the IDs to strings, keeping their order, for the JSON written to the page
            // cache.
            List<String> values = new ArrayList<>(ids.size());
            for (Long id : ids) {
                values.add(String.valueOf(id));
            }
            return values;
        }
    }

    /**
     * 不需要初始化的字段
     */
    private static class NoneFilterService implements TaskCommonFilterService {

        /**
         * These methods do nothing, so fields other than sscid.id keep their configured items and
         * default.
         */
        @Override
        public void invokeAudit(CommonFilterDTO commonFilterDTO) {
        }

        @Override
        public void invokeQuality(CommonFilterDTO commonFilterDTO) {
        }

        @Override
        public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        }

        @Override
        public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        }
    }
}
