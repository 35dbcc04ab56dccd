// Stand-in for the host platform's deployed metadata: reads every host-registry.properties on the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class Registry {
    private static Properties entries;

    private Registry() {
    }

    public static synchronized String get(String key) {
        if (entries == null) {
            entries = new Properties();
            try {
                Enumeration<URL> urls = Registry.class.getClassLoader().getResources("host-registry.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        entries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
                // The one build copies every part's resources into one folder, where the parts' files of this
                // name overwrite each other: read each part's own file as well (the parts are NNN_* folders).
                java.io.File[] parts = new java.io.File(".").listFiles((dir, name) -> name.matches("\\d{3}_.*"));
                if (parts != null) {
                    java.util.Arrays.sort(parts);
                    for (java.io.File part : parts) {
                        java.io.File file = new java.io.File(part, "src/main/resources/host-registry.properties");
                        if (file.isFile()) {
                            try (InputStream in = new java.io.FileInputStream(file)) {
                                entries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entries.getProperty(key);
    }

    /** Comma-separated class names registered under the key, made into instances. */
    public static List<Object> instances(String key) {
        List<Object> list = new ArrayList<>();
        String names = get(key);
        if (names == null) {
            return list;
        }
        for (String name : names.split(",")) {
            try {
                list.add(Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        }
        return list;
    }
}
