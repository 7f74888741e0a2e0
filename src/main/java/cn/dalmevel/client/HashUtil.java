package cn.dalmevel.client;

import java.security.MessageDigest;

/**
 * Digests of a text ("MD5", "SHA-1", ...) as lower-case hex.
 */
public class HashUtil {

    public static String hash(String input, String algorithm) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(input.getBytes("UTF-8")));
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as lower-case hex. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
