package kd.ssc.smartcs.result;

/**
 * What the AI service answers when an area is added: the area's id and the id of its QA base there.
 */
public class AreaResult {

    /**
     * Both ids are null when the AI answer has no id.
     */
    private Long id;

    private Long qaId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getQaId() {
        return qaId;
    }

    public void setQaId(Long qaId) {
        this.qaId = qaId;
    }
}
