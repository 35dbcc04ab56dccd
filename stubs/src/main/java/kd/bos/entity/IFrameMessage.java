// Stand-in for the host platform's class: a message the form posts to the page inside an IFrame control.
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private String origin;
    private Object content;

    public IFrameMessage() {
    }

    public IFrameMessage(String type, String origin, Object content) {
        this.type = type;
        this.content = content;
        this.origin = origin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
