/*
 * Carries the filter column, page cache, view and filter container into a TaskCommonFilterService
 * entry and carries one result back, the right flag. The four inputs are fixed by the constructor
 * and have getters only. right starts true, and only setRight changes it.
 */
package kd.ssc.task.service.filter.dto;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 常用过滤字段初始化的参数与结果
 */
public class CommonFilterDTO {

    private CommonFilterColumn commonFilterColumn;

    private IPageCache pageCache;

    private IFormView view;

    private FilterContainer filterContainer;

    /**
     * 当前用户是否有权限，无权限时列表不打开
     */
    private boolean right = true;

    public CommonFilterDTO(CommonFilterColumn commonFilterColumn, IPageCache pageCache, IFormView view,
            FilterContainer filterContainer) {
        this.commonFilterColumn = commonFilterColumn;
        this.pageCache = pageCache;
        this.view = view;
        this.filterContainer = filterContainer;
    }

    public CommonFilterColumn getCommonFilterColumn() {
        return commonFilterColumn;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getView() {
        return view;
    }

    public FilterContainer getFilterContainer() {
        return filterContainer;
    }

    public boolean isRight() {
        return right;
    }

    /**
     * A handler sets false to record that the user lacks rights; it stays false unless another
     * call sets it back.
     */
    public void setRight(boolean right) {
        this.right = right;
    }
}
