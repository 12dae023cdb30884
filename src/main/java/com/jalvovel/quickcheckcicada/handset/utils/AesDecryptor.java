package com.jalvovel.quickcheckcicada.handset.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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
            byte[] decoded = Base64Decoder.decode(encryptedText);
            byte[] raw = key.getBytes();
            byte[] iv = "1269571569321021".getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] decrypt = cipher.doFinal(decoded);
            return new String(decrypt, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchPaddingException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvalidKeyException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalBlockSizeException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (BadPaddingException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvalidAlgorithmParameterException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }
}
