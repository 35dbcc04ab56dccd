// Stand-in for the host platform's class: a request to view a bill's images, and the image service's answer.
package kd.bos.image.pojo;

public class ViewImageVo {
    private String imageNo;
    private String billId;
    private String billtype;
    private String userId;
    private String userName;
    private String imageSys;
    private String type;
    private String url;
    private String message;

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImageSys() {
        return imageSys;
    }

    public void setImageSys(String imageSys) {
        this.imageSys = imageSys;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
