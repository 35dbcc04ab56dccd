// Stand-in for the host platform's class: an image of a bill, as the image service knows it.
package kd.bos.image.pojo;

public class ImageInfo {
}
