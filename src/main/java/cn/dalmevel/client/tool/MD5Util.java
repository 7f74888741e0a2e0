/*
 * Computes MD5 digests. A string goes through HashUtil.hash; a file is streamed into a
 * MessageDigest and the result is hex-encoded with HashUtil.toHex.
 */
package cn.dalmevel.client.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import cn.dalmevel.client.HashUtil;

/**
 * MD5 digests as lower-case hex, of a text or of a file.
 */
public class MD5Util {

    public static String getMD5String(String s) {
        return HashUtil.hash(s, "MD5");
    }

    public static String getFileMD5String(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, and an empty file gives the digest of no
            // bytes.
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
        }
        finally {
            // Closes the stream even when a read throws, and the exception still propagates to the
            // caller.
            in.close();
        }
        return HashUtil.toHex(md.digest());
    }
}
