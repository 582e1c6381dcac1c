package com.dorvevik.mrt.xml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageHelper {
    /**
     * String String to MD5 String
     * @param string
     * @return MD5-String
     */
    public static String getMD5(String string) {
        // Returns an empty string if MD5 is unavailable.
        String result = "";
        MessageDigest md5MessageDigest;
        byte[] md5bytes;
        try {
            md5MessageDigest = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            return result;
        }
        // getBytes uses the platform default charset, so the digest depends on it for non-ASCII
        // input.
        md5MessageDigest.update(string.getBytes());
        md5bytes = md5MessageDigest.digest();
        StringBuffer md5Buffer = new StringBuffer();
        for(int i = 0; i < md5bytes.length; i++){
            // Two hex digits a byte: 0x0A gives "0a", so the result is always 32 characters.
            md5Buffer.append(String.format("%02x", md5bytes[i] & 0xFF));
        }
        result = md5Buffer.toString();
        return result;
    }

}
