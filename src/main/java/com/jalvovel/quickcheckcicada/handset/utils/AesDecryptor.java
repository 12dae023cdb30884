/*
 * Decrypts a Base64 string with AES in CBC mode with PKCS5 padding, using the key passed in and a
 * fixed IV, and returns the UTF-8 plaintext. Base64Decoder first turns the text into ciphertext
 * bytes. Every checked crypto or encoding failure is printed and turned into a null result.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密工具
 */
public class AesDecryptor {

    /**
     * Public and not final, so any code can replace it; decrypt never reads it and always uses the
     * key passed as its argument.
     */
    public static String defaultKey = "YOUR_AES_KEY_16B";

    /**
     * AES解密
     *
     * @param key           解密的密钥
     * @param encryptedText Base64编码的密文
     * @return 解密后的明文，失败时返回null
     */
    public static String decrypt(String key, String encryptedText) {
        try {
            // Characters outside the Base64 alphabet make the decoder throw RuntimeException,
            // which is not caught here, so the caller gets that exception instead of null.
            byte[] decoded = Base64Decoder.decode(encryptedText);
            // The no-argument getBytes uses the platform charset; AES needs 16, 24 or 32 key
            // bytes, and any other length ends in InvalidKeyException and a null return.
            byte[] raw = key.getBytes();
            // The IV is a fixed 16-byte constant, so the sender must have used the same IV or the
            // first block decrypts wrongly, usually ending in BadPaddingException or garbled text.
            byte[] iv = "1269571569321021".getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] decrypt = cipher.doFinal(decoded);
            return new String(decrypt, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
