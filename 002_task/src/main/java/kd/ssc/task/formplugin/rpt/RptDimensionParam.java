package kd.ssc.task.formplugin.rpt;

import kd.bos.entity.report.FilterItemInfo;

/**
 * The dimensions chosen in a task report's "dimension" filter (a multi-select combo, values such as
 * ",orgdim,tasktypedim,"): which dimension columns the report shows.
 */
public class RptDimensionParam {

    private final FilterItemInfo itemInfo;
    private boolean ishandlepersondim;
    private boolean isbussinessbilldim;
    private boolean istasktypedim;
    private boolean isorgdim;

    /**
     * setDimension must run before the getters; until then all four read false.
     */
    public RptDimensionParam(FilterItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    /**
     * Reads the chosen dimensions from the filter value; no filter item or no value chooses none.
     */
    public void setDimension() {
        // Commas are added around the value so that only whole names match. For example,
        // "orgdim,tasktypedim" becomes ",orgdim,tasktypedim,", which contains ",orgdim,", while a
        // longer name that merely contains orgdim does not match.
        String value = itemInfo == null || itemInfo.getValue() == null ? "" : "," + itemInfo.getValue() + ",";
        this.ishandlepersondim = value.contains(",handlepersondim,");
        this.isbussinessbilldim = value.contains(",bussinessbilldim,");
        this.istasktypedim = value.contains(",tasktypedim,");
        this.isorgdim = value.contains(",orgdim,");
    }

    public boolean getIshandlepersondim() {
        return ishandlepersondim;
    }

    public boolean getIsbussinessbilldim() {
        return isbussinessbilldim;
    }

    public boolean getIstasktypedim() {
        return istasktypedim;
    }

    public boolean getIsorgdim() {
        return isorgdim;
    }
}
