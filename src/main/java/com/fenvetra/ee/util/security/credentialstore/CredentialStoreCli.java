/*
 * A command-line tool that creates and checks a password-protected keystore and encrypts a text
 * value with it or without it. `main` lowercases the first argument and matches it against four
 * command names, then hands the whole argument array to one handler. Each handler checks the
 * argument count, reads option/value pairs and reports progress through the shared `MESSAGES`
 * table. Each handler returns a boolean that `main` turns into exit status 0 or 1. All command
 * names, option names and messages are built once at class load through `decode`.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Command line utility for creating and checking credential keystores and
 * encrypting secrets with them.
 */
public class CredentialStoreCli {

	/**
	 * Handlers pick entries by index, so changing the order or count here changes what every
	 * command prints. Entries 7 to 12 form the usage text.
	 */
	private static final String[] MESSAGES = {
	/* 0 */ decode(""),
	/* 1 */ decode(""),
	/* 2 */ decode(""),
	/* 3 */ decode(""),
	/* 4 */ decode(""),
	/* 5 */ decode(""),
	/* 6 */ decode(""),
	/* 7 */ decode(""),
	/* 8 */ decode(""),
	/* 9 */ decode(""),
	/* 10 */ decode(""),
	/* 11 */ decode(""),
	/* 12 */ decode(""),
	/* 13 */ decode(""),
	/* 14 */ decode(""),
	/* 15 */ decode(""),
	/* 16 */ decode(""),
	/* 17 */ decode(""),
	/* 18 */ decode(""),
	/* 19 */ decode(""),
	/* 20 */ decode(""),
	/* 21 */ decode(""),
	/* 22 */ decode(""),
	/* 23 */ decode(""),
	/* 24 */ decode(""),
	/* 25 */ decode(""),
	/* 26 */ decode("") };

	/**
	 * Arguments are lowercased before comparison with these names, so an argument matches only if
	 * a name equals its lowercase form.
	 */
	private static final String verifyCommand = decode("");
	private static final String createCommand = decode("");
	private static final String roundTripCommand = decode("");
	private static final String encodeCommand = decode("");
	private static final String passwordOption = decode("");
	private static final String fileOption = decode("");
	private static final String textOption = decode("");
	private static final String forceOption = decode("");
	/**
	 * `ONE` is both the index of the first option after the command and the offset from an option
	 * to its value.
	 */
	private static final int ONE = 1;
	private static final int ZERO = 0;

	/**
	 * Reverses the XOR masking applied to the stored string literals.
	 */
	private static String decode(String masked) {
		// `toCharArray` returns a fresh copy, so masking the array in place leaves the argument
		// untouched.
		char[] chars = masked.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			int mask;

			// The mask repeats every five positions: index 7 gives 7 % 5 = 2 and mask 46, and
			// index 10 gives 0 and mask 112.
			switch (i % 5) {
			case 0:
				mask = 112;
				break;
			case 1:
				mask = 40;
				break;
			case 2:
				mask = 46;
				break;
			case 3:
				mask = 34;
				break;
			default:
				mask = 27;
				break;
			}

			// XOR with the same mask undoes itself, so running a string through this twice returns
			// the original characters.
			chars[i] = (char) (chars[i] ^ mask);
		}

		// Interning returns the pooled instance of the string, so equal results share one object.
		return new String(chars).intern();
	}

	static void printUsage(java.io.PrintStream out) {
		// Entry 11 is printed before entry 10.
		out.println(MESSAGES[7 - 0]);
		out.println(MESSAGES[8 - 0]);
		out.println(MESSAGES[9 - 0]);
		out.println(MESSAGES[11 - 0]);
		out.println(MESSAGES[10 - 0]);
		out.println(MESSAGES[12 - 0]);
	}

	/**
	 * Requires exactly five arguments: the command plus two option/value pairs in either order.
	 */
	static boolean verifyCredentials(String[] args, java.io.PrintStream out) {
		if (args.length != 5) {
			printUsage(out);
			return false;
		}

		String password = null;
		String keystoreFileName = null;

		char[] keyPassword = null;

		// With five arguments, `i` takes the values 1 and 3, so `i + ONE` stays within the array.
		// If an option is repeated, its later value overwrites the earlier one and the other
		// option stays null, which the null check below rejects.
		for (int i = ONE; i < args.length; i += 2) {
			String opt = args[i].toLowerCase();

			if (opt.equals(passwordOption)) {
				password = args[i + ONE];
			} else if (opt.equals(fileOption)) {
				keystoreFileName = args[i + ONE];
			} else {
				printUsage(out);
				return false;
			}
		}

		if (password == null || keystoreFileName == null) {
			printUsage(out);
			return false;
		} else {
			keyPassword = password.toCharArray();

			// A missing file gets its own message here, before any load is attempted.
			if (!KeyStoreLoader.fileExists(keystoreFileName)) {
				out.println(MESSAGES[6 - 0] + keystoreFileName);
				return false;
			}

			boolean keyExists = ZERO != 0;

			try {
				// A load failure (`IOException`) and a key or password problem
				// (`GeneralSecurityException`) print different messages.
				keyExists = KeyStoreKeyManager.keyExists(keystoreFileName,
						keyPassword);
				out.println(MESSAGES[4 - 0] + keystoreFileName);
			} catch (IOException ioe) {
				out.println(MESSAGES[0 - 0] + keystoreFileName + MESSAGES[5 - 0]);
				return false;
			} catch (GeneralSecurityException gse) {
				out.println(MESSAGES[1 - 0] + keystoreFileName + MESSAGES[2 - 0]);
				return false;
			}

			// Only a key that is actually found counts as success.
			if (keyExists) {
				out.println(MESSAGES[0 - 0] + keystoreFileName + MESSAGES[3 - 0]);
				return true;
			} else {
				out.println(MESSAGES[0 - 0] + keystoreFileName + MESSAGES[5 - 0]);
				return false;
			}
		}
	}

	/**
	 * Builds a keystore in memory, adds a new key, saves it, then reopens the saved file to
	 * confirm the key is there. Each step gets its own char array from the password.
	 */
	static boolean createKeyStore(String[] args, java.io.PrintStream out) {
		if (args.length != 5) {
			printUsage(out);
			return false;
		}

		String password = null;
		String keystoreFileName = null;

		for (int i = ONE; i < args.length; i += 2) {
			String opt = args[i].toLowerCase();

			if (opt.equals(passwordOption)) {
				password = args[i + ONE];
			} else if (opt.equals(fileOption)) {
				keystoreFileName = args[i + ONE];
			} else {
				printUsage(out);
				return false;
			}
		}

		if (password == null || keystoreFileName == null) {
			printUsage(out);
			return false;
		} else {
			// An existing file is never overwritten.
			if (KeyStoreLoader.fileExists(keystoreFileName)) {
				out.println(MESSAGES[24 - 0] + keystoreFileName);
				return false;
			}

			KeyStore keyStore = null;

			try {
				keyStore = KeyStoreKeyManager.createKeyStore(password.toCharArray());
			} catch (GeneralSecurityException e) {
				out.println(MESSAGES[20 - 0] + e.getMessage());
				return false;
			}

			try {
				KeyStoreKeyManager.storeNewKey(keyStore, password.toCharArray());
			} catch (KeyStoreException e) {
				out.println(MESSAGES[19 - 0] + e.getMessage());
				return false;
			}

			boolean success = false;

			try {
				success = KeyStoreKeyManager.saveKeyStore(keyStore,
						keystoreFileName, password.toCharArray());
			} catch (IOException e) {
				out.println(MESSAGES[21 - 0] + keystoreFileName + MESSAGES[15 - 0]
						+ e.getMessage());
				return false;
			} catch (GeneralSecurityException e) {
				out.println(MESSAGES[21 - 0] + keystoreFileName + MESSAGES[15 - 0]
						+ e.getMessage());
				return false;
			}

			// A false save result only prints a message, and the outcome is then decided by the
			// reload check below.
			if (success) {
				out.println(MESSAGES[25 - 0] + keystoreFileName);
			} else {
				out.println(MESSAGES[26 - 0] + keystoreFileName);
			}

			boolean keyExists = ZERO != 0;

			try {
				keyExists = KeyStoreKeyManager.keyExists(keystoreFileName,
						password.toCharArray());
			} catch (IOException ioe) {
				out.println(MESSAGES[22 - 0] + keystoreFileName + MESSAGES[5 - 0]);
				return false;
			} catch (GeneralSecurityException gse) {
				out.println(MESSAGES[1 - 0] + keystoreFileName + MESSAGES[2 - 0]);
				return false;
			}

			if (keyExists) {
				out.println(MESSAGES[22 - 0] + keystoreFileName + MESSAGES[3 - 0]);
				return true;
			} else {
				out.println(MESSAGES[23 - 0] + keystoreFileName + MESSAGES[5 - 0]);
				return false;
			}
		}
	}

	/**
	 * Requires seven arguments: the command plus password, file and text pairs in any order.
	 */
	static boolean roundTripEncrypt(String[] args, java.io.PrintStream out) {
		if (args.length != 7) {
			printUsage(out);
			return false;
		}

		String password = null;
		String keystoreFileName = null;
		String plainText = null;

		for (int i = ONE; i < args.length; i += 2) {
			String opt = args[i].toLowerCase();

			if (opt.equals(passwordOption)) {
				password = args[i + ONE];
			} else if (opt.equals(fileOption)) {
				keystoreFileName = args[i + ONE];
			} else if (opt.equals(textOption)) {
				plainText = args[i + ONE];
			} else {
				printUsage(out);
				return false;
			}
		}

		if (password == null || keystoreFileName == null || plainText == null) {
			printUsage(out);
			return false;
		} else {
			if (!KeyStoreLoader.fileExists(keystoreFileName)) {
				out.println(MESSAGES[6 - 0] + keystoreFileName);
				return false;
			}

			CredentialEncryptor encryptor = null;

			try {
				// Opening the file and unlocking the keys fail with different exception types, so
				// each is reported with its own message.
				encryptor = new CredentialEncryptorFactory().create(keystoreFileName, password);
			} catch (IOException e) {
				out.println(MESSAGES[17 - 0] + keystoreFileName + MESSAGES[15 - 0]
						+ e.getMessage());
				return false;
			} catch (GeneralSecurityException e) {
				out.println(MESSAGES[16 - 0] + keystoreFileName + MESSAGES[15 - 0]
						+ e.getMessage());
				return false;
			}

			String encrypted = null;

			try {
				encrypted = encryptor.encrypt(plainText);

				// The result is decrypted and compared with the input. On a mismatch, nothing
				// encrypted is printed.
				if (!plainText.equals(encryptor.decrypt(encrypted))) {
					out.println(MESSAGES[13 - 0]);
					return false;
				}
			} catch (CredentialStoreException e) {
				out.println(MESSAGES[14 - 0] + plainText + MESSAGES[15 - 0]
						+ e.getMessage());
				return false;
			}

			// On success, the encrypted text is the only output line.
			out.println(encrypted);

			return true;
		}
	}

	/**
	 * Accepts three arguments (command, text option, value) or four with the force flag. The text
	 * option consumes two slots and the flag consumes one: for `[cmd, force, text, value]`, `i`
	 * goes 1, 2, 4.
	 */
	static boolean encodeSecret(String[] args, java.io.PrintStream out) {
		if (args.length != 3 && args.length != 4) {
			printUsage(out);
			return false;
		}

		String plainText = null;
		boolean forceEncryption = false;

		for (int i = ONE; i < args.length;) {
			String opt = args[i].toLowerCase();

			if (opt.equals(textOption)) {
				plainText = args[i + ONE];
				i += 2;
			} else if (opt.equals(forceOption)) {
				forceEncryption = true;
				++i;

				// The flag is rejected unless the total count is four.
				if (args.length != 4) {
					printUsage(out);
					return false;
				}
			} else {
				printUsage(out);
				return false;
			}
		}

		if (plainText == null) {
			printUsage(out);
			return false;
		} else {
			String encrypted = null;

			try {
				// Uses static methods, so no keystore or password is involved in this command.
				encrypted = CredentialEncryptor2.encrypt(plainText,
						forceEncryption);

				// A round trip that does not reproduce the input fails with message 18.
				if (!plainText.equals(CredentialEncryptor2.decrypt(encrypted))) {
					out.println(MESSAGES[18 - 0]);
					return false;
				}
			} catch (CredentialStoreException e) {
				out.println(MESSAGES[14 - 0] + plainText + MESSAGES[15 - 0]
						+ e.getMessage());
				return false;
			}

			out.println(encrypted);

			return true;
		}
	}

	public static void main(String[] args) {
		java.io.PrintStream printStream = System.out;

		// Every command needs at least one argument after its name.
		if (args.length < 2) {
			printUsage(printStream);
			System.exit(1);
			return;
		}

		boolean success = false;
		String command = args[0].toLowerCase();

		if (command.equals(verifyCommand)) {
			success = verifyCredentials(args, printStream);
		} else if (command.equals(createCommand)) {
			success = createKeyStore(args, printStream);
		} else if (command.equals(roundTripCommand)) {
			success = roundTripEncrypt(args, printStream);
		} else if (command.equals(encodeCommand)) {
			success = encodeSecret(args, printStream);
		} else {
			// An unknown command leaves `success` false, so the exit status is 1.
			printUsage(printStream);
		}

		System.exit((success) ? 0 : 1);
	}
}
