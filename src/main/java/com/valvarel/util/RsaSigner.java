/*
 * Creates and checks Base64-encoded SHA1withRSA signatures over the UTF-8 bytes of a string, with
 * keys passed as Base64 text that Base642 decodes. sign reads a PKCS#8 private key and verify
 * reads an X.509 public key, so each needs the matching half of one key pair. Both methods catch
 * and print every exception: sign then returns null and verify returns false.
 */
package com.valvarel.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaSigner {

    public static String getSignType() {
        return "sign_type=\"RSA\"";
    }

    public static String sign(String content, String privateKeyPEM) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base642.decode(privateKeyPEM));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(priKey);
            signature.update(content.getBytes("UTF-8"));
            byte[] signed = signature.sign();
            return Base642.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean verify(String content, String sign, String publicKeyPEM) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base642.decode(publicKeyPEM);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initVerify(pubKey);
            signature.update(content.getBytes("UTF-8"));
            // The signature is Base64-decoded first, the same form sign returns; input that fails
            // to decode lands in the catch and yields false.
            return signature.verify(Base642.decode(sign));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
