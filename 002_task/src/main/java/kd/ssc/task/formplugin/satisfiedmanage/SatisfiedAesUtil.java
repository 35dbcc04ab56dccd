/*
 * Converts text to Base64 AES ciphertext and back. Both methods build the cipher from the same
 * fixed transformation and take the key as the UTF-8 bytes of a string, so a value decrypts only
 * with the key it was encrypted with.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 满意度问卷平台接口数据的 AES 加解密（AES/ECB/PKCS5Padding，Base64 文本）
 */
public class SatisfiedAesUtil {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    public static String encryptByAes(String content, String aesKey) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The key string must give 16, 24 or 32 UTF-8 bytes, or init throws InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptByAes(String content, String aesKey) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
    }
}
