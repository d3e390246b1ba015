/*
 * Wraps one settings string, stored unchanged from the constructor.
 */
package app.network;

/**
 * The app's decrypted settings text, kept as it is given.
 */
public class ConfigParser {

	private final String config;

	public ConfigParser(String config) {
		this.config = config;
	}
}
