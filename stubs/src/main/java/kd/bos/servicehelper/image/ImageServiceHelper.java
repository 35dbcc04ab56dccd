// Stand-in for the host platform's class: the image service; a bill's images are the store's task_billimagemap rows.
package kd.bos.servicehelper.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Trace;

public class ImageServiceHelper {

    /** The viewer address of the bill's image (task_billimagemap.imagenumber); no image: no address and a message. */
    public static ViewImageVo viewPhoto(ViewImageVo request) {
        Trace.record("viewPhoto bill " + request.getBillId() + " image " + request.getImageNo());
        ViewImageVo answer = new ViewImageVo();
        String imageNo = request.getImageNo();
        if (imageNo == null || imageNo.isEmpty()) {
            for (DynamicObject row : Store.find("task_billimagemap", new QFilter[]{new QFilter("billid", "=", request.getBillId())})) {
                imageNo = row.getString("imagenumber");
            }
        }
        if (imageNo == null || imageNo.isEmpty()) {
            answer.setMessage("no image for bill " + request.getBillId());
        } else {
            answer.setUrl("http://localhost/image/view?imageNo=" + imageNo + "&user=" + request.getUserId());
        }
        return answer;
    }

    /** The viewer address of an image by its number. */
    public static String viewPhoto(String imageNumber, String userId, String userName) {
        Trace.record("viewPhoto image " + imageNumber + " user " + userId);
        return "http://localhost/image/view?imageNo=" + imageNumber + "&user=" + userId;
    }

    /** The image of a bill as the image service keeps it: its task_billimagemap row (imagenumber, imagestate); none: null. */
    public static kd.bos.image.pojo.ImageInfo getImageInfoInside(kd.bos.image.pojo.ImageInfo request) {
        for (DynamicObject row : Store.find("task_billimagemap", new QFilter[]{new QFilter("billid", "=", request.getBillId())})) {
            kd.bos.image.pojo.ImageInfo info = new kd.bos.image.pojo.ImageInfo();
            info.setBillId(request.getBillId());
            info.setImageNo(row.getString("imagenumber"));
            info.setImageState(row.getString("imagestate"));
            return info;
        }
        return null;
    }
}
