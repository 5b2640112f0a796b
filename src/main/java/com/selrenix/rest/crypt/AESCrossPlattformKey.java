package com.selrenix.rest.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A new random AES key, sent to the server in Base64, with which the server encrypts what it sends
 * back: Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text.
 */
public class AESCrossPlattformKey {

    private final SecretKey key;

    public AESCrossPlattformKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
    }

    public String getEncodedKey() {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public String decrypt(String data) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
    }
}
