// Stand-in for the host platform's class: the given text, formatted with its arguments when there are any.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }

    public static String getLanguage() {
        return kd.bos.context.RequestContext.get().getLang().name();
    }
}
