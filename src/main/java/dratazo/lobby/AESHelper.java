/*
 * Encrypts and decrypts UTF-8 text with AES-GCM. The key is the SHA-256 digest of the key string,
 * so a key string of any length gives a 256-bit key. encrypt puts a fresh random 12-byte IV before
 * the ciphertext and Base64-encodes both, and decrypt reads the IV back from the first 12 bytes.
 */
package dratazo.lobby;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    private static final int IV_LENGTH = 12;

    public static String encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cifrato = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
        // The output is the IV, then the text, then GCM's 16-byte tag, so 3 bytes of text give 31
        // bytes.
        byte[] risultato = Arrays.copyOf(iv, IV_LENGTH + cifrato.length);
        System.arraycopy(cifrato, 0, risultato, IV_LENGTH, cifrato.length);
        return Base64.encodeToString(risultato, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String data) throws Exception {
        byte[] dati = Base64.decode(data, Base64.NO_WRAP);
        byte[] iv = Arrays.copyOf(dati, IV_LENGTH);
        // With a wrong key or any altered byte the tag check fails, and doFinal throws.
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(dati, IV_LENGTH, dati.length - IV_LENGTH), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] chiave = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(chiave, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
