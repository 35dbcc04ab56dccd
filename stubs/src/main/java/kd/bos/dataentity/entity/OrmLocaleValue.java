// Stand-in for the host platform's class: a multi-language value read from the database; its default item is the text.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }
}
