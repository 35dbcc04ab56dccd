// Stand-in for the host platform's class: where a bill's workflow stands: its current node and who handles it.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private String currentNodeName;
    private String participantName;

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }
}
