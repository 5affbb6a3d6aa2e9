/*
 * Checks that a password encrypted by QDAES256.encryptPwd decrypts on the server's side to the
 * same string, for a short, an empty and a long mixed-script password.
 */
package com.eldanix.base.util.encrypt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class QDAES256Test {
    /** The server's side of the pair: plain Base64 (no line breaks allowed), AES-256/ECB/PKCS5 with the shared key. */
    static String serverDecrypt(String sent) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("eldanix-base-sdk-aes256-key-2024".getBytes(StandardCharsets.UTF_8), "AES"));
        // doFinal strips the PKCS5 padding, so the bytes decoded are exactly the UTF-8 password; a
        // wrong key or a broken padding throws here instead of returning text.
        return new String(c.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8);
    }

    @Test
    public void passwordsReachTheServerIntact() throws Exception {
        String longPwd = "päss wörd 密码 0123456789 abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ !@#$%^&*()";
        // The empty password must round-trip too; with PKCS5 padding its ciphertext is one 16-byte
        // block, while the long one spans several blocks and holds multi-byte UTF-8 characters.
        for (String pwd : new String[]{"123456", "", longPwd}) {
            String sent = QDAES256.encryptPwd(pwd);
            assertEquals(pwd, serverDecrypt(sent));
        }
    }
}
