/*
 * Performs RSA with PKCS#1 v1.5 padding. encrypt seals text with a public key taken from the
 * system property cyvonor.backend.key, or from the embedded PUBLIC_KEY when that property is
 * unset, and returns the result as Base64. decrypt reads a PKCS#8 private key from a file through
 * getPriKey and getPrivateKey, and decryptByPublicKey opens data with the public key instead. Key
 * files are read as text: lines starting with '-' are skipped and the rest is Base64-decoded. The
 * string-returning methods print errors and return "" instead of throwing.
 */
package com.cyvonor.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA2工具类
 */
public final class RSA2Util {


    /**
     * 签名算法
     */
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * 密钥算法
     */
    private static final String KEY_ALGORITHM = "RSA";

    /**
     * 加密方式
     */
    public static final String RSA_TYPE = "RSA/ECB/PKCS1Padding";

    /**
     * 公钥
     * (主要用来匹配私钥)
     */
    public static final String PUBLIC_KEY ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5Clq1TtK+BAqHOXQ+z+H9Ab5jPM6JLmiI1D2pua9g67W6KdYri0obfqJmVNHaFqgXrvRnyMTQ/ZAsuwldzVFCY4+8BfyCSUq6OXhOlf5NHOo4fT7De1PSaubrJSnxy4yGy/JLU6S7TWYD92IWKbIpa/ZqFhx8InpYBn4Bs1VhFJJnPjYY8FdkRVZXOgnq9XhpTr0BUQnYK6SfA2mIx2D4GXjOQqIWv6hQm9m9Nb7wdhYqEdnhak7z7725lKyS8GW0eqL7jqqvH28ZiUE60Uby3PeIa1PHKMo45ChTkPLeok+ZaKVeIZ5Zs9ikDD+GL+7nHmD4w5Cec1T2KbsxcKEcQIDAQAB";


    /**
     * 获取公钥
     * @return
     */
    public static PublicKey getPublicKey(){
        try {
            // Returns null if the embedded key cannot be decoded; callers then fail in cipher.init
            // and return "".
            // pointed at another backend (BackendSetting), the app seals with that backend's key
            byte[] publicKeyByte =  Base64.decode(System.getProperty("cyvonor.backend.key", PUBLIC_KEY));
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(publicKeyByte);
            KeyFactory kf = KeyFactory.getInstance(KEY_ALGORITHM);
            return kf.generatePublic(encodedKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  null;
    }


    /**
     * 加密
     * 返回的都是String
     * @return
     */
    public static String encrypt(String content){
        try {
            PublicKey publicKey =  getPublicKey();
            Cipher cipher = Cipher.getInstance(RSA2Util.RSA_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding takes 11 bytes of each block. UTF-8 content longer than the
            // key's modulus length minus 11 therefore makes doFinal throw, and the method returns
            // "". A null content also ends in "".
            byte[] encryptByte = cipher.doFinal(content.getBytes("UTF-8"));
            return  Base64.encode(encryptByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  "";
    }


    /**
     * 用公钥解密（Base64转bytes）
     * @param content
     * @return
     */
    public static String decryptByPublicKey(String content){
        try {
            PublicKey publicKey =  getPublicKey();
            Cipher cipher = Cipher.getInstance(RSA_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            // The input must be Base64 of one RSA block; the recovered bytes are turned into text
            // with the platform default charset.
            byte[] result = cipher.doFinal(Base64.decode(content));
            return  new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  "";
    }



    /**
     * 用私钥文件解密（Base64转bytes）
     * @param content
     * @return
     */
    public static String decrypt(String content,String privateKeyFile){
        try {
            // The key file is opened and parsed on every call. If loading fails, getPriKey returns
            // null, cipher.init then throws, and the result is "".
            PrivateKey privateKey =  getPriKey(privateKeyFile,KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(RSA_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] result = cipher.doFinal(Base64.decode(content));
            return  new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  "";
    }


    public static java.security.PrivateKey getPriKey(String rsa_private_key_pkcs8,String keyAlgorithm)  {
        // 返回值
        PrivateKey key = null;

        // 查看路径，加载私钥
        InputStream inStr = null;

        try {
            // 私钥文件路径

            inStr = new FileInputStream(rsa_private_key_pkcs8);
            // getPrivateKey closes the stream in its own finally block; under the Closeable
            // contract, the second close below has no further effect.
            key = getPrivateKey(inStr, keyAlgorithm);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("加载私钥出错!");
        } finally {
            if (inStr != null) {
                try {
                    inStr.close();
                } catch (Exception e) {
                    System.out.println("加载私钥,关闭流时出错!");
                }

            }
        }
        return key;
    }


    /**
     * 从文件加载公钥
     *
     */
    public static java.security.PublicKey getPubKey(String publicKeyFile,String keyAlgorithm){

        // 返回值
        PublicKey key = null;

        // 查看路径，加载公钥
        InputStream inStr = null;

        try {
            // 公钥文件路径

            inStr = new FileInputStream(publicKeyFile);
            // Follows the same flow as getPriKey but for an X.509 public key, and returns null
            // when the file is missing or cannot be parsed.
            key = getPublicKey(inStr, keyAlgorithm);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("加载公钥出错!");
        } finally {
            if (inStr != null) {
                try {
                    inStr.close();
                } catch (Exception e) {
                    System.out.println("加载公钥,关闭流时出错!");
                }

            }
        }
        return key;
    }


    /**
     * 获得PublicKey类
     *
     * @param is
     * @param keyAlgorithm
     * @return
     * @throws Exception
     */
    public static java.security.PublicKey getPublicKey(InputStream is,
                                                       String keyAlgorithm) throws Exception {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder publicKeyString = new StringBuilder();
            String keyTmp = "";

            while (null != (keyTmp = br.readLine())) {

                // 跳过-----开始和结束标记
                if (keyTmp.length() > 0 && keyTmp.charAt(0) == '-') {
                    continue;
                }
                // Each kept line is followed by a carriage return, e.g. body lines "AB" and "CD"
                // become "AB", CR, "CD", CR before Base64.decode.
                publicKeyString.append(keyTmp).append('\r');
            }
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                    Base64.decode(publicKeyString.toString()));
            KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            // Any read, decode or key-spec failure is rethrown wrapped in a plain Exception, so
            // callers such as getPubKey see one exception type.
            throw new Exception("READ PUBLIC KEY ERROR:", e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new Exception("INPUT STREAM CLOSE ERROR:", e);
                }
            }
        }
    }


    /**
     * 获得PrivateKey类
     *
     * @param is
     * @param keyAlgorithm
     * @return
     * @throws Exception
     */
    public static java.security.PrivateKey getPrivateKey(InputStream is,
                                                         String keyAlgorithm) throws Exception {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder privateKeyString = new StringBuilder();
            String keyTmp = "";

            while (null != (keyTmp = br.readLine())) {
                // 跳过-----开始和结束标记
                if (keyTmp.length() > 0 && keyTmp.charAt(0) == '-') {
                    continue;
                }
                // The body must be a PKCS#8 encoding. Lines starting with '-' are skipped whatever
                // their text, so a PKCS#1 body under its own markers still reaches generatePrivate
                // and fails there.
                privateKeyString.append(keyTmp).append('\r');
            }
            java.security.spec.PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
                    Base64.decode(privateKeyString.toString()));
            KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("READ PRIVATE KEY ERROR:", e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new Exception("INPUT STREAM CLOSE ERROR:", e);
                }
            }
        }
    }


    /**
     * 加密解密测试
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        String data = "我是打酱油的sdsdssds";// 待加密数据

        // Round-trip demo: encrypts with the current public key, then decrypts with a private key
        // file. The original text is printed only if that file holds the matching private key;
        // otherwise the decrypted output is "".
        String enData = encrypt(data);
        System.out.println("加密后的数据" + ":" + enData);



        String  rsa_private_key_pkcs8="/Users/sample/keys/rsa_private_key_pkcs8.pem";

        String unData = decrypt(enData,rsa_private_key_pkcs8);
        System.out.println("解密后的数据" + ":" + unData);



    }

}
