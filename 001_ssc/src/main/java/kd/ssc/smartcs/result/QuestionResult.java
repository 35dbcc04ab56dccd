package kd.ssc.smartcs.result;

/**
 * What the AI service answers when a question is added or updated: the question's id there.
 */
public class QuestionResult {

    /**
     * Null when the AI answer carries no id.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
