/*
 * Reads the score server base and the signing key from system properties once, when the class
 * loads, so setting those properties later changes nothing.
 */
package se.valranor.config;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

/**
 * The score server's addresses and the key that signs submissions. Both come from system
 * properties: pinball.server (the server's base address, by default this machine) and
 * pinball.key.
 */
public class PinballConfig {
	private static final String server = System.getProperty("pinball.server", "http://localhost:8765");

	public static final String nena_submit_uri = server + "/submit";
	public static final String nena_toplist_uri = server + "/toplist";
	/**
	 * The key is the property's UTF-8 bytes, used for HMAC-SHA1 signatures.
	 */
	public static final SecretKeySpec nenaSigKey = new SecretKeySpec(
			System.getProperty("pinball.key", "crazy-castle-scores").getBytes(StandardCharsets.UTF_8), "HmacSHA1");
}
