package com.lorrato.mgbottle.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    /**
     * DES/ECB/PKCS5Padding with the first 8 UTF-8 bytes of the key; the result in Base64 without
     * line breaks. The key must have at least 8 bytes.
     */
    public static String encrypt(String data, String key) throws Exception {
        Charset utf8 = Charset.forName("UTF-8");
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(utf8));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(data.getBytes(utf8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
