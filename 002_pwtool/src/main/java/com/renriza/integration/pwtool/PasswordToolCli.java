package com.renriza.integration.pwtool;

import java.io.Console;
import java.io.IOException;
import java.util.Scanner;

/**
 * Class to demonstrate PasswordTool usage; main() runs in interactive mode and
 * encodes and decodes passwords based on the provided keys store.
 */
public class PasswordToolCli {
	/**
	 * System property enabling decoding mode when set to "true"
	 */
	public static final String PWTOOL_DECODE_PROP = "pwtool_decode";

	/**
	 * System property holding the path to the key store file
	 */
	public static final String PWTOOL_KEYS_FILE_PROP = "pwtool_keys_file";


	/**
	 * Entry point
	 * @param args command line parameters
	 * @throws IOException in case of any IO exception
	 */
	public static void main(String[] args) throws IOException {
		try {
			realMain();
		} catch (PasswordToolCliException e) {
			error(e.getMessage());
		}
	}

	private static void realMain() {
		// Any value other than "true", ignoring case and surrounding spaces, keeps encoding mode;
		// a missing property means encoding.
		boolean isEncodingMode = !System.getProperty(PWTOOL_DECODE_PROP, "").trim().toLowerCase().equals("true");
		String keysFilename = System.getProperty(PWTOOL_KEYS_FILE_PROP);
		if ( keysFilename == null || keysFilename.isEmpty() ) {
			throw new PasswordToolCliException(String.format("Path to key store must be provided in '%s' system property", PWTOOL_KEYS_FILE_PROP));
		}

		// The first instance is opened without auto-create so decoding never creates or changes
		// the keystore file.
		PasswordTool tool = new PasswordTool(keysFilename, false);

		if ( isEncodingMode ) {
			if ( tool.hasSecretKey() ) {
				// key exists, no more actions
				readAndEncrypt(tool);
			} else {
				// generate key now
				info("Key not found, generating a new one...");
				// A second instance with auto-create generates and stores the key; the first
				// instance held no key to reuse.
				readAndEncrypt(new PasswordTool(keysFilename, true));
			}
		} else {
			if ( !tool.hasSecretKey() ) {
				throw new PasswordToolCliException("Cannot proceed. " + tool.getKeyStoreError());
			}

			// in case of decryption, we simply read from the terminal and output the
			// decrypted value
			readAndDecrypt(tool);
		}
	}

	private static void readAndEncrypt(PasswordTool tool) {
		info(String.format("Keys stored in \"%s\" will be used for encryption", tool.getKeyStoreFile()));

		String plaintext = checkedReadInput("Enter a string to be encrypted: ");

		String encryptedText = tool.encodePassword(plaintext);
		info("Encrypted value:");
		println(encryptedText);
	}

	private static void readAndDecrypt(PasswordTool tool) {
		info(String.format("Key stored in %s will be used for decryption", tool.getKeyStoreFile()));
		warn("Decrypted value will be echoed to the standard output");

		String encryptedText = checkedReadInput("Enter encrypted string: ");

		// The check is done first, so input without the prefix gets a message instead of the
		// IllegalArgumentException from decodePassword.
		if ( tool.isEncodedPassword(encryptedText) ) {
			String plaintext = tool.decodePassword(encryptedText);

			info("Decrypted value:");
			println(plaintext);
		} else {
			info("Cannot recognize encoding of the entered string, cannot continue with decryption");
		}
	}

	private static String checkedReadInput(String prompt) {
		String password = readInput(prompt);
		if ( password == null ) {
			info("No string for encryption entered");
			// A null return means end of input, so the process exits with status 1 without
			// reaching encryption or decryption.
			System.exit(1);
		}
		return password;
	}

	private static String readInput(String prompt) {
		Console console = System.console();

		if ( console == null ) {
			// No console available, fall back to reading standard input.
			// Note that the input will be echoed to the terminal.
			warn("Console not available for JVM, input string will be echoed to the standard output");

			println(prompt);
			Scanner scanner = new Scanner(System.in);
			// Returns null at end of input, such as an empty pipe, so the caller can stop.
			return scanner.hasNextLine() ? scanner.nextLine() : null;
		}

		// readPassword turns off echo; it returns null at end of stream.
		char[] input = console.readPassword(prompt);
		return input != null ? String.valueOf(input) : null;
	}

	private static void error(String message) {
		// Standard output is flushed first so messages already printed appear before the error on
		// a shared terminal.
		System.out.flush();
		System.err.println(message);
		System.err.flush();
	}

	private static void warn(String message) {
		System.out.println("WARNING: " + message);
	}

	private static void info(String message) {
		System.out.println(message);
	}

	private static void println(String message) {
		System.out.println(message);
		System.out.flush();
	}
}
