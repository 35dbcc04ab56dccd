/*
 * Deep-copies an object by writing it to an in-memory byte stream with Java serialization and
 * reading it back. The object and everything it references must be serializable.
 */
package kd.ssc.task.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 对象深复制（序列化后再反序列化），复制品的修改不影响原对象
 */
public class ObjectCloneUtil {

    private static final Log log = LogFactory.getLog(ObjectCloneUtil.class);

    public static Object cloneObject(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the writer first flushes every byte before the reader starts.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("ObjectCloneUtil.cloneObject:", e);
            // A non-serializable object shows up here as NotSerializableException and is rethrown
            // as KDBizException with only its message.
            throw new KDBizException(e.getMessage());
        }
    }
}
