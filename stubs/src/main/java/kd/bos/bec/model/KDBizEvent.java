// Stand-in for the host platform's class: a business event: its id, number and variables (a JSON text).
package kd.bos.bec.model;

public class KDBizEvent {
    private Long eventId;
    private String eventNumber;
    private String variables;

    public KDBizEvent() {
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
