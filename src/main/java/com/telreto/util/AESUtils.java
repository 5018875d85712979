/*
 * Encrypts and decrypts UTF-8 text with AES-128 in CBC mode, producing Base64 text that carries
 * its own IV. encrypt and decrypt share getKey, so the same key string gives the same 16 key bytes
 * on both sides. Setup failures surface as IllegalStateException. Ciphertext that fails to decode
 * or decrypt surfaces from decrypt as IllegalArgumentException.
 */
package com.telreto.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密。
 * 密钥：key 字符串(UTF-8)的 SHA-256 摘要的前 16 字节（AES-128）。
 * 模式：AES/CBC/PKCS5Padding，每次加密随机生成 16 字节 IV。
 * 输出：Base64(NO_WRAP) 文本，内容为 IV + 密文。
 */
public class AESUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String key, String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV per call means the same text encrypts differently each time;
			// decrypt reads it back from the first 16 bytes.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			// For a 5-byte text, PKCS5 pads to one 16-byte block, so out is 16 + 16 = 32 bytes,
			// which Base64 turns into 44 characters.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * data 不是本类 encrypt 的输出（或密钥不对）时抛出 IllegalArgumentException
	 */
	public static String decrypt(String key, String data) {
		try {
			byte[] in = Base64.decode(data, Base64.NO_WRAP);
			// Input of 16 bytes or fewer has no ciphertext block after the IV.
			if (in.length <= IV_LENGTH) {
				throw new IllegalArgumentException("data too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key),
					new IvParameterSpec(in, 0, IV_LENGTH));
			// Decrypts only the bytes after the IV.
			byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SecretKeySpec getKey(String key) throws GeneralSecurityException,
			UnsupportedEncodingException {
		// Truncating the 32-byte SHA-256 digest to its first 16 bytes gives an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
