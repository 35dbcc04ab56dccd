// Stand-in for the host platform's class: who sees the image scanner: the scanner or the submitter.
package kd.bos.ext.ssc.enums;

public enum ImageScannerShowTypeEnum {
    SCANNER("1"),
    SUBMITTER("2");

    private final String showType;

    ImageScannerShowTypeEnum(String showType) {
        this.showType = showType;
    }

    public String getShowType() {
        return showType;
    }
}
