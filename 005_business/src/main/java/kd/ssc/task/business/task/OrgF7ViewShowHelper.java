/*
 * Builds and restricts organisation pickers to the organisations a shared-service centre is
 * responsible for. Two entry points create a list picker over bos_org: one with only the caller's
 * filters, one that also adds the centre filter. The other two methods add that same centre filter
 * to pickers the platform is already opening. Every restriction goes through getSscOrgFilter.
 */
package kd.ssc.task.business.task;

import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;

/**
 * 组织F7：只列出委托给共享中心、且在其职责范围内的业务组织
 */
public class OrgF7ViewShowHelper {

    /**
     * 组织列表F7的显示参数
     *
     * @param isMultiSelect 是否多选
     * @param filters       附加的过滤条件，可为空
     */
    public static ListShowParameter buildOrgShowFormParameter(boolean isMultiSelect, List<QFilter> filters) {
        ListShowParameter lsp = new ListShowParameter();
        // The generic list-picker form is shown over organisation data in lookup mode as a modal
        // dialog.
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId("bos_org");
        lsp.setLookUp(true);
        lsp.setMultiSelect(isMultiSelect);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // Null filters leave the list unfiltered.
        if (filters != null) {
            lsp.getListFilterParameter().getQFilters().addAll(filters);
        }
        return lsp;
    }

    /**
     * 组织列表F7的显示参数，只列出共享中心的委托组织
     */
    public static ListShowParameter buildOrgShowFormParameter(boolean isMultiSelect, List<QFilter> filters, Long sscId) {
        ListShowParameter lsp = buildOrgShowFormParameter(isMultiSelect, filters);
        // The centre filter is added after the caller's filters.
        lsp.getListFilterParameter().getQFilters().add(getSscOrgFilter(sscId));
        return lsp;
    }

    /**
     * 基础资料字段选组织前：只列出共享中心的委托组织
     */
    public static void beforeF7Select(BeforeF7SelectEvent e, Long sscId) {
        // The cast assumes the field opens a list picker.
        ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
        lsp.getListFilterParameter().getQFilters().add(getSscOrgFilter(sscId));
    }

    /**
     * 过滤面板选组织前：只列出共享中心的委托组织
     */
    public static void beforeFilterContainerF7(BeforeFilterF7SelectEvent args, Long sscId) {
        args.getQfilters().add(getSscOrgFilter(sscId));
    }

    private static QFilter getSscOrgFilter(Long sscId) {
        // The id set comes from OrgRelationQueryHelper for the given centre; the true argument is
        // passed on unchanged.
        return new QFilter("id", QCP.in, OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscId, true));
    }
}
