// Stand-in for the host platform's interface: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    /** The texts by language. */
    java.util.Set<java.util.Map.Entry<String, String>> entrySet();
}
