// Stand-in for the host platform's class: an image of a bill, as the image service knows it.
package kd.bos.image.pojo;

public class ImageInfo {
    private String scanuserId;
    private String creator;

    public String getScanuserId() {
        return scanuserId;
    }

    public void setScanuserId(String scanuserId) {
        this.scanuserId = scanuserId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    private String billId;
    private String imageNo;
    private String imageState;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getImageState() {
        return imageState;
    }

    public void setImageState(String imageState) {
        this.imageState = imageState;
    }
}
