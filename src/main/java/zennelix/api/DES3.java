/*
 * Encrypts UTF-8 text with Triple DES in ECB mode with PKCS5 padding, and returns the ciphertext
 * as hex text from HashUtil.toHex.
 */
package zennelix.api;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.dalmevel.client.HashUtil;

/**
 * 3DES 加密，结果为十六进制文本
 */
public class DES3 {

	public static String encrypt(String plain, String key) throws Exception {
		// The key's bytes fill 24 slots: a shorter key is zero-padded and a longer one is cut.
		byte[] k = new byte[24];
		byte[] kb = key.getBytes("UTF-8");
		System.arraycopy(kb, 0, k, 0, Math.min(kb.length, k.length));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return HashUtil.toHex(cipher.doFinal(plain.getBytes("UTF-8")));
	}
}
