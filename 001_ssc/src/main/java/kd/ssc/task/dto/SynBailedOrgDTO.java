package kd.ssc.task.dto;

/**
 * One business bill (task_taskbill) whose applicable organizations are synchronised with the
 * organizations delegated to its sharing center.
 */
public class SynBailedOrgDTO {

    private long bizBillId;

    private long sscid;

    /** The number of the bound bill (bindbill_new). */
    private String bindBill;

    private long appCondId;

    /**
     * With this constructor the ids start at 0 and bindBill at null until set.
     */
    public SynBailedOrgDTO() {
    }

    /**
     * The three ids are all long, so passing them in the wrong order still compiles.
     */
    public SynBailedOrgDTO(long bizBillId, long sscid, String bindBill, long appCondId) {
        this.bizBillId = bizBillId;
        this.sscid = sscid;
        this.bindBill = bindBill;
        this.appCondId = appCondId;
    }

    public long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public long getSscid() {
        return sscid;
    }

    public void setSscid(long sscid) {
        this.sscid = sscid;
    }

    public String getBindBill() {
        return bindBill;
    }

    public void setBindBill(String bindBill) {
        this.bindBill = bindBill;
    }

    public long getAppCondId() {
        return appCondId;
    }

    public void setAppCondId(long appCondId) {
        this.appCondId = appCondId;
    }
}
