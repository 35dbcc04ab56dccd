/*
 * Builds a random UUID string with its four hyphens removed, leaving 32 hex characters.
 */
package kd.ssc.task.util;

import java.util.UUID;

/**
 * 生成不带连字符的 UUID，用作页面标识等。
 */
public class UUIDUtil {

    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
