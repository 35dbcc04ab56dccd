// Stand-in for the host platform's class: an entity in a form's design metadata.
package kd.bos.metadata.entity;

public class Entity {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
