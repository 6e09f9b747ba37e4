/*
 * Encrypts and decrypts strings with AES using one fixed key built from the bytes of a constant
 * string, and carries the cipher bytes as Base64 text. decrypt reverses encrypt: it
 * Base64-decodes, decrypts, and turns the bytes back into a String. Both methods return null when
 * one of the listed crypto exceptions is caught.
 */
package co.torveza.nineloop.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * The key length is the byte length of the string in the platform charset. AES accepts only
     * 16, 24 or 32 bytes; any other length makes init throw InvalidKeyException, which is caught
     * below.
     */
    private static SecretKey secretKey = new SecretKeySpec("KEY_PLACEHOLDER_".getBytes(), "AES");

    public static String encrypt(String value) {
        String nameResult = null;
        try {
            // Mode and padding are the provider's default for "AES". decrypt uses the same
            // transformation string, so both sides match.
            Cipher aesCipher = Cipher.getInstance("AES");
            // A null value throws NullPointerException here, which is not caught. getBytes uses
            // the default charset, as does new String in decrypt.
            byte[] byteText = value.getBytes();

            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] bytePlain = aesCipher.doFinal(byteText);
            // Base64.DEFAULT wraps long output and ends it with a newline; decrypt decodes with
            // the same flag.
            nameResult = Base64.encodeToString(bytePlain, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return nameResult;
    }

    public static String decrypt(String value) {
        String nameResult = null;
        try {
            Cipher aesCipher = Cipher.getInstance("AES");
            // Input that was not produced with this key usually fails in doFinal and gives null.
            byte[] byteText = Base64.decode(value, Base64.DEFAULT);

            aesCipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] bytePlain = aesCipher.doFinal(byteText);
            nameResult = new String(bytePlain);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return nameResult;
    }
}
