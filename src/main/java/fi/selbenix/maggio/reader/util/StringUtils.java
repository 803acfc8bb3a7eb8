/*
 * Converts between hex strings and bytes and uses those conversions to decrypt AES data whose key
 * and IV arrive as hex.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.richiekit.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {
	private StringUtils() {
	}

	/**
	 * Each pair of characters becomes one byte, high digit first, e.g. "a5" gives 10*16+5 = 165,
	 * stored as -91; the input needs an even length, since an odd one makes charAt(i + 1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static String byteArrayToHexString(byte[] data) {
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking before the shift keeps negative bytes from sign-extending, so 0xA5 yields
			// 'a' then '5'.
			hex[i * 2] = nibbleToHex((data[i] & 0xF0) >> 4);
			hex[i * 2 + 1] = nibbleToHex(data[i] & 0x0F);
		}

		return new String(hex);
	}

	public static char nibbleToHex(int nibble) {
		if (nibble < 0 || nibble > 0xFF) {
			throw new IllegalArgumentException("Invalid value '" + nibble + "'");
		}

		return (char) (nibble < 10 ? '0' + nibble : 'a' + (nibble - 10));
	}

	/**
	 * Decrypts the given ciphertext with AES in CBC mode with no padding using the given key and IV.
	 */
	public static byte[] decryptBytes(byte[] ciphertext, String encryptionKeyHexString, String encryptionIVHexString) {

		byte[] plaintext = null;

		try {
			byte[] key = hexStringToByteArray(encryptionKeyHexString);
			byte[] IV = hexStringToByteArray(encryptionIVHexString);

			SecretKeySpec keyparam = new SecretKeySpec(key, "AES");
			Cipher decrypt = Cipher.getInstance("AES/CBC/NoPadding");
			decrypt.init(Cipher.DECRYPT_MODE, keyparam, new IvParameterSpec(IV));

			plaintext = new byte[ciphertext.length + decrypt.getBlockSize()];
			// grow the buffer until the cipher's output fits
			while (decrypt.getOutputSize(ciphertext.length) > plaintext.length) {
				plaintext = new byte[decrypt.getOutputSize(ciphertext.length)];
			}

			// Example: 32 ciphertext bytes with 16-byte blocks start in a 48-byte buffer; when
			// update and doFinal together return 32 bytes, those are copied into an array of
			// exactly 32.
			int ptlength = decrypt.update(ciphertext, 0, ciphertext.length, plaintext);
			byte[] res = decrypt.doFinal();

			// Trim the buffer to the actual decrypted length
			if (plaintext.length != res.length + ptlength) {
				byte[] temp = new byte[res.length + ptlength];
				System.arraycopy(plaintext, 0, temp, 0, ptlength);
				System.arraycopy(res, 0, temp, ptlength, res.length);
				plaintext = temp;
			}

		} catch (Exception e) {
			// Any failure, such as an odd-length hex string, a bad key length or ciphertext that
			// is not a whole number of blocks, returns null.
			Log.error("Crypto failed: " + e.getMessage());
			plaintext = null;
		}

		return plaintext;
	}

}
