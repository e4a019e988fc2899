/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): the elliptic-curve (P-256) keys of
 * a module's secure file system. Keys are generated and read with the JDK (java.security), written as PEM; the
 * public key given to the module (FK setting) is the uncompressed point 04 || X || Y in hex.
 */
package com.pelviza.xctung.xbee.utils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.pelviza.logger.AppLogger;

public class ECDSAUtils {

	private static final String CURVE = "secp256r1";
	private static final String PUBLIC_PEM = "PUBLIC KEY";
	private static final String PRIVATE_PEM = "PRIVATE KEY";

	private ECDSAUtils() {
	}

	/**
	 * Generates a new P-256 key pair, or returns {@code null} if the JDK offers no such curve.
	 */
	public static KeyPair generateKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec(CURVE));
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			AppLogger.logError("Cannot generate an EC key pair: " + e.getMessage(), e, ECDSAUtils.class);
			return null;
		}
	}

	public static String getReadablePrivateKey(PrivateKey key) {
		return toPem(PRIVATE_PEM, key.getEncoded());
	}

	public static String getReadablePublicKey(PublicKey key) {
		return toPem(PUBLIC_PEM, key.getEncoded());
	}

	/**
	 * Returns the public key as the uncompressed point (04, X, Y; 65 bytes) in upper-case hex.
	 */
	public static String getPublicKeyInHex(PublicKey key) {
		ECPublicKey ecKey = (ECPublicKey) key;
		return "04" + toHex(ecKey.getW().getAffineX()) + toHex(ecKey.getW().getAffineY());
	}

	public static void writePrivateKeyToPEMFile(PrivateKey key, File file) {
		write(getReadablePrivateKey(key), file);
	}

	public static void writePublicKeyToPEMFile(PublicKey key, File file) {
		write(getReadablePublicKey(key), file);
	}

	/**
	 * Reads an EC public key from a PEM file; returns {@code null} if the file holds no such key.
	 */
	public static PublicKey getPublicKeyFromFile(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		String begin = "-----BEGIN " + PUBLIC_PEM + "-----";
		String end = "-----END " + PUBLIC_PEM + "-----";
		int start = text.indexOf(begin);
		int stop = text.indexOf(end);
		if (start < 0 || stop < start)
			return null;
		String body = text.substring(start + begin.length(), stop).replaceAll("\\s", "");
		try {
			PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
			return key instanceof ECPublicKey ? key : null;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			AppLogger.logError("Invalid public key file " + file + ": " + e.getMessage(), e, ECDSAUtils.class);
			return null;
		}
	}

	private static String toPem(String type, byte[] der) {
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
		return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
	}

	private static void write(String pem, File file) {
		try {
			Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			AppLogger.logError("Cannot write key file " + file + ": " + e.getMessage(), e, ECDSAUtils.class);
		}
	}

	private static String toHex(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] fixed = new byte[32];
		int length = Math.min(bytes.length, 32);
		System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
		StringBuilder sb = new StringBuilder();
		for (byte b : fixed)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
