// Stand-in for the host platform's class: an image control.
package kd.bos.form.control;

public class Image extends Control {
    /** The picture shown (recorded). */
    public void setUrl(String url) {
        standin.Trace.record("url " + getKey() + ": " + url);
    }
}
