/*
 * Keeps a set of debug categories and prints tagged text or hex dumps of byte buffers to standard
 * output when a category is enabled. The static initializer reads an option string through a
 * privileged action, and each new instance parses it in loadOptions into a BitSet of category
 * flags. The out methods check that BitSet through on(type). set and unset change it at run time.
 * If printing fails, the instance resets its flags to empty, which stops all later output from it.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    // The various debug category names
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;

    /**
     * Bit indices run 0 to 11 so each category constant (1 to 11) has a bit; bit 0 is never used.
     */
    private final int optionCount = 12;
    private BitSet options = new BitSet(optionCount); // The currently set options
    private PrintStream stream = System.out;
    private HexDumpEncoder encoder = new HexDumpEncoder();

    private static String envOptions;
    private static String exitMessage;

    /**
     * Thirty-seven strings, always read by fixed index: option keywords for loadOptions, the token
     * delimiters at index 30, error texts, and the category labels used by toString.
     */
    private static String[] messages = { unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
			unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
			unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
			unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")),
	};

    /**
     * Indexed directly by the category constant, so it needs an entry for every value up to
     * OPTS_CAT_QOP (11); entries 1 and 2 are never printed because out returns early for those
     * types.
     */
    private static final String[] prefixes = { // A set of message prefixes used with the debug message options
	unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble(""))
    };

    static {
	// If the privileged read throws, envOptions stays null and loadOptions falls back to the
	// application category alone.
	try {
	    envOptions = (String) AccessController.doPrivileged(new DebugOptionsAction());
	} catch (Exception e) {
	    System.err.println(unscramble(scramble("")) + e.toString());
	    envOptions = null;
	}
	exitMessage = unscramble(scramble(""));
    }

    public Debug() {
	try {
	    // Each instance parses the shared envOptions itself, so instances built from the same
	    // environment start with equal flags.
	    loadOptions();
	} catch (Exception e) {
	    System.out.println(messages[14] + e.toString());
	    options = new BitSet(optionCount);
	}
    }

    /**
     * A non-null BitSet is used as given, not copied, so set and clear calls on it are seen by the
     * caller. A later reset by OPTS_OFF, OPTS_ALL or a print failure swaps in a new BitSet and
     * ends that sharing.
     */
    public Debug(BitSet b) {
	try {
	    if (b != null) {
		options = b;
	    } else {
		loadOptions();
	    }
	} catch (Exception e) {
	    System.out.println(messages[14] + e.toString());
	    new BitSet(optionCount);
	}
    }

    public void out(int type, String message) { // Only used to send a String message.
	switch (type) {
	case OPTS_ALL:
	case OPTS_OFF:
	    return; // No output for these options
	default: // continue on.
	}

	try {
	    // Output goes straight to System.out; the stream field is not used here.
	    if (on(type)) {
		System.out.println(prefixes[type] + message);
		System.out.flush();
	    }
	} catch (Exception e) {
	    System.out.println(messages[0] + e.toString());
	    // After any failure while printing, every category is turned off for this instance.
	    options = new BitSet(optionCount);
	}
    }

    void out(int type, byte[] byteBuf, String message) {
	out(type, byteBuf); // Labelling is not implemented, so just display the byte buffer
    }

    /**
     * Same gating as the String version. The buffer is rendered by HexDumpEncoder, and a null
     * buffer prints the prefix followed by messages[12] instead.
     */
    public void out(int type, byte[] byteBuf) {
	switch (type) {
	case OPTS_ALL:
	case OPTS_OFF:
	    return; // No output for these options
	default: // continue on.
	}

	try {
	    if (!on(type)) {
		return;
	    }

	    if (byteBuf != null) {
		String hexString = encoder.encodeBuffer(byteBuf);
		System.out.println(prefixes[type] + hexString);
		System.out.flush();
	    } else {
		System.out.println(prefixes[type] + messages[12]);
		System.out.flush();
	    }
	} catch (Exception e) {
	    System.out.println(messages[13] + e.toString());
	    options = new BitSet(optionCount);
	}
    }

    public boolean on() {
	return (options.get(OPTS_ALL) ||
		// No 'OPTS_OFF' option as this cancels all the debug messages.
		options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT) || options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC) ||
		options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
    }

    /**
     * OPTS_ALL acts as a wildcard: with only bit 1 set, on(OPTS_CAT_MIC) is true even though bit 7
     * is clear.
     */
    public boolean on(int type) {
	return (options.get(type) || options.get(OPTS_ALL));
    }

    public void set(int type) {
	// Setting OPTS_OFF does not set a bit; it clears all categories by replacing the BitSet.
	if (type == OPTS_OFF) {
	    options = new BitSet(optionCount);
	} else {
	    options.set(type);
	}
    }

    public void unset(int type) {
	if (type == OPTS_OFF) {
	    return; // Already off so do nothing.
	}
	// Unsetting OPTS_ALL clears every category, not just bit 1, so any individually set categories
	// are lost too.
	if (type == OPTS_ALL) {
	    options = new BitSet(optionCount);
	} else {
	    options.clear(type);
	}
    }

    public String toString() {
	String s = getClass().getName() + "";

	// OPTS_ALL and the all-off case each return a single localized label from PropertyResource.
	// Otherwise the category labels are added one after another in a fixed order that differs from
	// the constant order.
	if (options.get(OPTS_ALL)) {
	    PropertyResource pr = PropertyResource.getGeneralInstance();
	    s += (pr.getString(messages[9]) + "");
	    return s;
	}
	// implicit else
	if (!on()) {
	    PropertyResource pr = PropertyResource.getGeneralInstance();
	    s += (pr.getString(messages[3]) + "");
	    return s;
	}
	// implicit else
	if (options.get(OPTS_CAT_APPLICATION)) {
	    s += messages[6];
	}
	if (options.get(OPTS_CAT_CONTEXT)) {
	    s += messages[8];
	}
	if (options.get(OPTS_CAT_CREDENTIAL)) {
	    s += messages[11];
	}
	if (options.get(OPTS_CAT_MARSHAL)) {
	    s += messages[2];
	}
	if (options.get(OPTS_CAT_MIC)) {
	    s += messages[5];
	}
	if (options.get(OPTS_CAT_PROVIDER)) {
	    s += messages[10];
	}
	if (options.get(OPTS_CAT_WRAP)) {
	    s += messages[1];
	}
	if (options.get(OPTS_CAT_UNMARSHAL)) {
	    s += messages[4];
	}
	if (options.get(OPTS_CAT_QOP)) {
	    s += messages[7];
	}

	s += "";

	return s;
    }

    /**
     * Works on the array in place; a string of any length other than one comes back with its
     * characters unchanged.
     */
    private static char[] scramble(String string) { // First decoding step: a one-character string has its character XORed with a fixed key.
	char[] chars = string.toCharArray();
	if (chars.length >= 2) {
	    return chars;
	}
	if (chars.length == 1) {
	    chars[0] = (char) (chars[0] ^ 0x26);
	}
	return chars;
    }

    private static String unscramble(char[] chars) { // Second decoding step: every character is XORed with a five-value rotating key.
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 0x3A;
		break;
	    case 1:
		key = 0xC;
		break;
	    case 2:
		key = 0x4E;
		break;
	    case 3:
		key = 0x21;
		break;
	    default:
		key = 0x26;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	// Interning makes equal decoded strings share one instance across both arrays.
	return new String(chars).intern();
    }

    private void loadOptions() {
	// With no option string, only the application category is enabled.
	if (envOptions == null) {
	    // By default the application category is on.
	    options.set(OPTS_CAT_APPLICATION);
	    return;
	}

	// Every character of messages[30] acts as a separator, and empty tokens are skipped.
	StringTokenizer parser = new StringTokenizer(envOptions, messages[30]);

	while (parser.hasMoreTokens()) {
	    String key = parser.nextToken();
	    // Matches are case-insensitive and checked in a fixed order. The off keyword clears all
	    // flags and stops parsing, so later tokens are ignored and the default below is not
	    // applied.
	    if (key.equalsIgnoreCase(messages[20])) {
		options = new BitSet(optionCount);
		return;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[28])) {
		// The all keyword also stops parsing, so any tokens after it are never read.
		options.set(OPTS_ALL);
		return;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[17]) || key.equalsIgnoreCase(messages[6])) {
		// Category keywords add to the flags and parsing continues. For example, tokens matching
		// messages[21] and then messages[33] set bits 9 and 7. Tokens matching no keyword are
		// ignored.
		options.set(OPTS_CAT_APPLICATION);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[23]) || key.equalsIgnoreCase(messages[35])) {
		options.set(OPTS_CAT_CONTEXT);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[21])) {
		options.set(OPTS_CAT_WRAP);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[33])) {
		options.set(OPTS_CAT_MIC);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[18]) || key.equalsIgnoreCase(messages[31])) {
		options.set(OPTS_CAT_MARSHAL);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[15]) || key.equalsIgnoreCase(messages[27])) {
		options.set(OPTS_CAT_UNMARSHAL);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[34]) ||
		    key.equalsIgnoreCase(messages[25]) ||
		    key.equalsIgnoreCase(messages[32]) ||
		    key.equalsIgnoreCase(messages[22])) {
		options.set(OPTS_CAT_PROVIDER);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[29]) ||
		    key.equalsIgnoreCase(messages[19]) ||
		    key.equalsIgnoreCase(messages[26]) ||
		    key.equalsIgnoreCase(messages[16])) {
		options.set(OPTS_CAT_CREDENTIAL);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[24])) {
		options.set(OPTS_CAT_QOP);
		continue;
	    }
	    // implicit else

	    if (key.equalsIgnoreCase(messages[36])) {
		// This keyword prints exitMessage and ends the whole JVM with status 1 during
		// construction.
		System.out.println(exitMessage);
		System.out.flush();
		System.exit(1);
	    }
	}

	// If every token was unrecognized, the application category is enabled by default, the same as
	// having no option string.
	if (options.isEmpty()) {
	    // By default the application category is on.
	    options.set(OPTS_CAT_APPLICATION);
	}
    }
}
