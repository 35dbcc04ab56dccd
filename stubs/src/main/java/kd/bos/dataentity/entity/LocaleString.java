// Stand-in for the host platform's class: a text in several languages; here the signed-in language's text.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    /** The texts by language; here the one text under the signed-in language. */
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        java.util.Map<String, String> texts = new java.util.LinkedHashMap<>();
        if (value != null) {
            texts.put(kd.bos.context.RequestContext.get().getLang().name(), value);
        }
        return texts.entrySet();
    }

    /** Sets the text of a language; here the one text. */
    public String put(String lang, String text) {
        String old = value;
        value = text;
        return old;
    }

    @Override
    public String toString() {
        return value;
    }
}
