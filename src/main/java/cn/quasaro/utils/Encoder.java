package cn.quasaro.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encoder {

    private static final String TAG = Encoder.class.getSimpleName();

    /**
     * Server body: Base64 of AES/ECB/PKCS5Padding ciphertext (key = MD5 of the sign-in salt) of the
     * gzipped UTF-8 text. null on any failure, a missing or wrong salt included.
     */
    public static String DecryptCompressedBase64(Context context, String s) {
        try {
            String salt = SharedPreferenceUtils.getSalt(context);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MD5(salt), "AES"));
            byte[] zipped = cipher.doFinal(Base64.decode(s, Base64.DEFAULT));
            return IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), "UTF-8");
        } catch (Exception ex) {
            Log.e(TAG, "无法解密：" + ex.getMessage());
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of s.
     */
    public static String generate(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MD5(s)));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static byte[] MD5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
    }
}
