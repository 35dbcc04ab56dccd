// Stand-in for the host platform's enum: a language.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The signed-in user's language. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang from(String name) {
        return valueOf(name);
    }
}
