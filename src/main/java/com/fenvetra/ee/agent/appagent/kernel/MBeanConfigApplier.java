/*
 * Reads a text command file line by line, copies each line into a result file, and applies the
 * command on it to a JMX MBean: reading an attribute, setting one, or invoking an operation.
 * applyConfig drives the loop and stores the current line's text, bean name and resolved server in
 * instance fields, which the helper methods then read, so those helpers only make sense while
 * applyConfig is handling a line. Argument text becomes Boolean, Long or String values through
 * parseArguments, parseValue and parseQuoted. For operations, matchOperationSignature picks a
 * fitting overload and narrows numbers to its declared types. Outcomes go to the result file, and
 * success and failure counts come back as a two-element array.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import org.apache.log4j.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Per-line state lives in instance fields, so one instance must not run two applyConfig calls at
 * the same time.
 */
class MBeanConfigApplier {
    /**
     * Maps a bean name to the server that hosts it; a null answer makes the line fail.
     */
    private final ServerResolver serverResolver;
    /**
     * Opened in applyConfig and closed in its finally block; the helper methods write their
     * reports here.
     */
    private Writer output;
    private MBeanServer server;
    private ObjectName beanName;
    /**
     * Trimmed text of the current line; skipFields reads it to find the argument part.
     */
    private String remaining;

    /**
     * Used only for error and debug messages; the per-command report goes to the result file.
     */
    private static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    MBeanConfigApplier(ServerResolver resolver) {
        serverResolver = resolver;
    }

    /**
     * Returns {successes, failures}. Each command line adds at most one to either count, and blank
     * or too-short lines add nothing. For example, one working report line plus one unknown
     * command plus one blank line gives {1, 1}. A Throwable escaping the loop stops the rest of
     * the file and adds one more failure.
     */
    int[] applyConfig(File file, File resultFile) {
        int successes = 0;
        int failures = 0;
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new FileReader(file));
            output = new BufferedWriter(new FileWriter(resultFile));

            String lineStr;
            while ((lineStr = reader.readLine()) != null) {
                // Each input line is copied before its outcome message, and a blank line follows
                // each one, so the result file reads as line, outcome, gap.
                output.write(lineStr + "\n");

                // clean up
                remaining = lineStr.trim();
                // The do/while(false) lets every check leave with break and still reach the blank
                // line written after the block.
                do {
                    // skip blank lines and lines with the marker prefix
                    if (remaining.length() == 0 || remaining.startsWith(emptyText)) {
                        break;
                    }

                    // separate in parts
                    String[] pieces = remaining.split(emptyText);
                    // A line with fewer than three pieces is skipped without counting as a success
                    // or a failure.
                    if (pieces.length < 3) {
                        break;
                    }

                    // get bean name
                    try {
                        beanName = new ObjectName(pieces[0].trim());
                    } catch (MalformedObjectNameException e) {
                        output.write(strings[22] + pieces[0].trim() + "\n");
                        failures++;
                        break;
                    }

                    // get server
                    server = serverResolver.lookup(beanName);
                    if (server == null) {
                        output.write(strings[23] + beanName.toString() + "\n");
                        failures++;
                        break;    // go to next line without further processing
                    }

                    // check command
                    String command = pieces[1].trim();

                    // report
                    if (command.equalsIgnoreCase(strings[28])) {
                        // The report command needs exactly three pieces; any extra field counts as
                        // a failure.
                        if (pieces.length != 3) {
                            output.write(strings[21]);
                            failures++;
                            break;
                        }
                        if (reportAttribute(pieces[2].trim())) {
                            successes++;
                        } else {
                            failures++;
                        }
                        break;
                    }

                    // set value
                    if (command.equalsIgnoreCase(strings[25]) && pieces.length >= 4) {
                        if (setAttributeValue(pieces[2].trim())) {
                            successes++;
                        } else {
                            failures++;
                        }
                        break;
                    }

                    // invoke operation
                    if (command.equalsIgnoreCase(strings[27]) && pieces.length >= 3) {
                        if (invokeOperation(pieces[2].trim())) {
                            successes++;
                        } else {
                            failures++;
                        }
                        break;
                    }

                    // unknown command
                    output.write(strings[26] + command + "\n");
                    failures++;
                } while (false);
                output.write("\n");
            }
        } catch (Throwable e) {
            logger.error(strings[24] + file.getAbsolutePath(), e);
            failures++;
        } finally {
            // A failed close is only logged and does not change the counts.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                logger.error(strings[20] + file.getAbsolutePath(), e);
            }
        }
        return new int[]{successes, failures};
    }

    /**
     * Writes the attribute name and value. Any exception counts as a failure, including a null
     * attribute value, because result.toString() then throws inside the try.
     */
    private boolean reportAttribute(String name) throws IOException {
        try {
            Object result = server.getAttribute(beanName, name);
            output.write(strings[13] + name + strings[10] +
                    result.toString() + "\n");
            return true;
        } catch (Exception e) {
            output.write(strings[11] + name + strings[12] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[9], e);
            }
            return false;
        }
    }

    /**
     * The value must parse to exactly one argument. Parsed values stay Boolean, Long or String;
     * unlike invokeOperation, no numeric narrowing is done before setAttribute. IOExceptions from
     * the writes propagate to applyConfig.
     */
    private boolean setAttributeValue(String name) throws IOException {
        boolean result = false;
        do {
            // collect arguments
            String skipped = skipFields(3).trim();
            try {
                Object[] values = parseArguments(skipped);
                if (values == null) {
                    break;
                }
                // Zero values or several values both count as a failure.
                if (values.length != 1) {
                    output.write(strings[29] + name + "\n");
                    break;
                }
                server.setAttribute(beanName, new Attribute(name, values[0]));

                // log
                output.write(strings[13] + name + strings[33] +
                        values[0] + "\n");
                result = true;
            } catch (ConfigApplyException e) {
                output.write(strings[30] + name + strings[12] +
                        e.toString() + "\n");
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[31], e);
                }
            } catch (Exception e) {
                output.write(strings[32] + name + strings[12] +
                        e.toString() + "\n");
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[31], e);
                }
            }
        } while (false);
        return result;
    }

    /**
     * Parses the arguments, lets matchOperationSignature fill in the signature and convert the
     * values in place, then invokes the operation. A null return is reported with a fixed text,
     * not treated as an error.
     */
    private boolean invokeOperation(String name) throws IOException {
        boolean result = false;
        do {
            // collect arguments
            String skipped = skipFields(3).trim();
            try {
                Object[] values = parseArguments(skipped);
                if (values == null) {
                    break;
                }

                // find signature
                String[] signature = new String[values.length];

                matchOperationSignature(values, signature, name);

                // invoke method and report
                Object ret = server.invoke(beanName, name, values, signature);
                output.write(strings[14] + name + strings[19] +
                        (ret != null ? ret.toString() : strings[17]) + "\n");
                result = true;
            } catch (ConfigApplyException e) {
                output.write(strings[16] + name + strings[12] +
                        e.toString() + "\n");
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[15], e);
                }
            } catch (Exception e) {
                output.write(strings[18] + name + strings[12] +
                        e.toString() + "\n");
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[15], e);
                }
            }
        } while (false);
        return result;
    }

    /**
     * Takes the first operation from getOperations with the same name, the same parameter count
     * and compatible argument types, so with overloads that order decides. Errors while reading
     * MBeanInfo are wrapped in ConfigApplyException, and finding no fit throws one naming the
     * operation.
     */
    private void matchOperationSignature(Object[] args, String[] signature, String name)
            throws ConfigApplyException {
        boolean match = false;
        try {
            MBeanOperationInfo[] operations = server.getMBeanInfo(beanName).getOperations();
            for (MBeanOperationInfo operation : operations) {
                if (!operation.getName().equals(name)) {
                    continue;
                }
                MBeanParameterInfo[] signatureInfo = operation.getSignature();
                if (signatureInfo.length != args.length) {
                    continue;
                }

                // Set before the per-parameter check, so an operation with no parameters matches
                // at once when no arguments were given.
                match = true;
                for (int param = 0; param < signatureInfo.length; param++) {
                    if (!isTypeMatch(args[param], signatureInfo[param].getType())) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // Conversion runs only after every parameter has passed, so a rejected
                    // candidate never alters args.
                    for (int param = 0; param < signatureInfo.length; param++) {
                        args[param] = convertToType(args[param], signatureInfo[param].getType());
                        signature[param] = signatureInfo[param].getType();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            throw new ConfigApplyException(e.toString(), e);
        }
        if (!match) {
            throw new ConfigApplyException(strings[35] + name + strings[34]);
        }
    }

    /**
     * Accepts an exact class-name match. Otherwise, the type name in strings[6] accepts a Boolean,
     * the one in strings[3] a Character, and any name in numericTypes accepts any Number.
     */
    private boolean isTypeMatch(Object arg, String expectedType) {
        boolean match = false;
        if (arg.getClass().getName().equals(expectedType)) {
            match = true;
        } else if (expectedType.equals(strings[6]) && arg instanceof Boolean) {
            match = true;
        } else if (expectedType.equals(strings[3]) && arg instanceof Character) {
            match = true;
        } else {
            if (numericTypes.contains(expectedType) &&
                    arg instanceof Number) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Called only after isTypeMatch succeeded, so for any other type name the arg is a Number and
     * the cast holds. Values are narrowed with the Number accessors; for example, a Long 300
     * converted to the type in strings[7] goes through byteValue and becomes 44.
     */
    private Object convertToType(Object arg, String expectedType) {
        Object value = arg;
        if (!arg.getClass().getName().equals(expectedType)
                && !expectedType.equals(strings[6])
                && !expectedType.equals(strings[3])) {
            Number temp = (Number) arg;
            if (expectedType.equals(strings[7])) {
                value = temp.byteValue();
            }
            if (expectedType.equals(strings[1])) {
                value = temp.shortValue();
            }
            if (expectedType.equals(strings[0])) {
                value = temp.intValue();
            }
            if (expectedType.equals(strings[5])) {
                value = temp.longValue();
            }
            if (expectedType.equals(strings[2])) {
                value = temp.floatValue();
            }
            if (expectedType.equals(strings[4])) {
                value = temp.doubleValue();
            }
        }
        return value;
    }

    /**
     * Returns the text after count separators. For example, "n;invoke;op;1;2" with count 3 gives
     * "1;2". If there are fewer separators than count, it returns emptyText.
     */
    private String skipFields(int count) {
        String result = remaining;
        while (count-- > 0) {
            int sep = result.indexOf(separator);
            if (sep < 0) {
                result = emptyText;
                break;
            }
            result = result.substring(sep + 1);
        }
        return result;
    }

    /**
     * Each parseValue call removes the text it consumed from the front of strBuf, so the loop ends
     * when the buffer is empty. Empty input gives a zero-length array, and argument order is kept.
     */
    private Object[] parseArguments(String argText) throws ConfigApplyException {
        List<Object> args = new ArrayList<Object>();
        StringBuilder strBuf = new StringBuilder(argText);
        while (strBuf.length() > 0) {
            Object value = parseValue(strBuf);
            if (value == null) {
                break;
            }
            args.add(value);
        }
        return args.toArray(new Object[args.size()]);
    }

    /**
     * The loop in parseArguments ensures the buffer is not empty, so charAt(0) is safe. A leading
     * double quote selects parseQuoted. Otherwise a token is cut at the index that indexOf
     * reports, or the whole text is taken, and the token becomes Boolean.TRUE or Boolean.FALSE
     * when it equals strings[37] or strings[36] ignoring case.
     */
    private Object parseValue(StringBuilder argText) throws ConfigApplyException {
        Object value = null;
        try {
            if (argText.charAt(0) == '"') {
                String valStr = parseQuoted(argText);
                value = valStr;
            } else {
                String valStr;
                int sep = argText.indexOf(emptyText);
                if (sep < 0) {
                    valStr = argText.toString();
                    argText.setLength(0);
                } else {
                    valStr = argText.substring(0, sep);
                    argText.delete(0, sep + 1);
                }
                if (valStr.equalsIgnoreCase(strings[37])) {
                    value = Boolean.TRUE;
                } else if (valStr.equalsIgnoreCase(strings[36])) {
                    value = Boolean.FALSE;
                } else {
                    // Every other unquoted token must be a whole number, so text such as "1.5"
                    // fails with a NumberFormatException, which is rethrown as
                    // ConfigApplyException.
                    value = Long.parseLong(valStr);
                }
            }
        } catch (NumberFormatException e) {
            throw new ConfigApplyException(e.toString(), e);
        }
        return value;
    }

    /**
     * Scans from offset 1, just past the opening quote. Text between matches is appended to the
     * value, a backslash followed by a quote yields a literal quote, and any other backslash is
     * kept.
     */
    private String parseQuoted(StringBuilder argText) throws ConfigApplyException {
        boolean done = false;
        StringBuilder value = new StringBuilder();
        Matcher matcher = quotedValuePattern.matcher(argText.toString());
        int offset = 1;
        while (matcher.find(offset)) {
            int index = matcher.start();
            char curr = argText.charAt(index);
            // Zero marks the end of the text, so a quote in the last position counts as closing.
            char next = index == argText.length() - 1 ? 0 : argText.charAt(index + 1);
            if (index > offset) {
                value.append(argText.substring(offset, index));
            }
            switch (curr) {
                case '"':
                    // A quote closes the value only when a separator or the end of the text
                    // follows it. For example, in "\"ab\";5" the quote at index 3 is followed by
                    // ';', so indices 0 to 4 are deleted and "5" is left for the next parseValue.
                    if (next == separator || next == 0) {
                        done = true;
                        if (next == 0) {
                            argText.setLength(0);
                        } else {
                            argText.delete(0, index + 2);
                        }
                    } else {
                        throw new ConfigApplyException(strings[8] + argText.toString());
                    }
                    break;

                case '\\':
                    if (next == '"') {
                        // Skipping both characters keeps the escaped quote from being matched
                        // again as a closing quote.
                        offset = index + 2;
                        value.append(next);
                    } else {
                        offset = index + 1;
                        value.append(curr);
                    }
                    break;

                // Matches starting with any other character change nothing here.
                default:
                    break;
            }
            if (done) {
                break;
            }
            // Reaching the end of the text after a match without a closing quote is a malformed
            // value.
            if (offset >= argText.length()) {
                throw new ConfigApplyException(strings[8] + argText.toString());
            }
        }
        // Thrown when the pattern finds no closing quote at all.
        if (!done) {
            throw new ConfigApplyException(strings[8] + argText.toString());
        }
        return value.toString();
    }

    /**
     * Holds the six type names that convertToType can narrow to; isTypeMatch lets any Number match
     * them.
     */
    private static Set<String> buildNumericTypes() {
        Set<String> set = new HashSet<String>();
        set.add(strings[7]);
        set.add(strings[1]);
        set.add(strings[0]);
        set.add(strings[5]);
        set.add(strings[2]);
        set.add(strings[4]);
        return set;
    }

    /**
     * Separates fields for skipFields and must follow a closing quote in parseQuoted.
     */
    private static final char separator = ';';
    private static final String emptyText = "";

    private static final String quotedValueRegex = xorDecode(toXorChars(""));

    /**
     * Message texts and type names referred to by index throughout the class, so existing indices
     * must keep their meaning.
     */
    private static final String[] strings = new String[]{
            /* 00 */ xorDecode(toXorChars("")),
            /* 01 */ xorDecode(toXorChars("")),
            /* 02 */ xorDecode(toXorChars("")),
            /* 03 */ xorDecode(toXorChars("")),
            /* 04 */ xorDecode(toXorChars("")),
            /* 05 */ xorDecode(toXorChars("")),
            /* 06 */ xorDecode(toXorChars("")),
            /* 07 */ xorDecode(toXorChars("")),
            /* 08 */ xorDecode(toXorChars("")),
            /* 09 */ xorDecode(toXorChars("")),
            /* 10 */ xorDecode(toXorChars("")),
            /* 11 */ xorDecode(toXorChars("")),
            /* 12 */ xorDecode(toXorChars("")),
            /* 13 */ xorDecode(toXorChars("")),
            /* 14 */ xorDecode(toXorChars("")),
            /* 15 */ xorDecode(toXorChars("")),
            /* 16 */ xorDecode(toXorChars("")),
            /* 17 */ xorDecode(toXorChars("")),
            /* 18 */ xorDecode(toXorChars("")),
            /* 19 */ xorDecode(toXorChars("")),
            /* 20 */ xorDecode(toXorChars("")),
            /* 21 */ xorDecode(toXorChars("")),
            /* 22 */ xorDecode(toXorChars("")),
            /* 23 */ xorDecode(toXorChars("")),
            /* 24 */ xorDecode(toXorChars("")),
            /* 25 */ xorDecode(toXorChars("")),
            /* 26 */ xorDecode(toXorChars("")),
            /* 27 */ xorDecode(toXorChars("")),
            /* 28 */ xorDecode(toXorChars("")),
            /* 29 */ xorDecode(toXorChars("")),
            /* 30 */ xorDecode(toXorChars("")),
            /* 31 */ xorDecode(toXorChars("")),
            /* 32 */ xorDecode(toXorChars("")),
            /* 33 */ xorDecode(toXorChars("")),
            /* 34 */ xorDecode(toXorChars("")),
            /* 35 */ xorDecode(toXorChars("")),
            /* 36 */ xorDecode(toXorChars("")),
            /* 37 */ xorDecode(toXorChars(""))
    };

    /**
     * Must come after quotedValueRegex, since static fields are set up top to bottom.
     */
    private static final Pattern quotedValuePattern = Pattern.compile(quotedValueRegex);
    /**
     * Must stay below strings: static initialisers run in order, and buildNumericTypes reads that
     * array.
     */
    private static Set<String> numericTypes = buildNumericTypes();

    // first step of the string decoding: single characters get an extra mask
    private static char[] toXorChars(String str) {
        char[] data = str.toCharArray();
        // A one-character string gets two masks: 57 here and 80 in xorDecode, which combine to
        // 105.
        if (data.length == 1) {
            data[0] = (char) ((int) (data[0]) ^ 57);
        }
        return data;
    }

    // second step of the string decoding: rotating five-value xor mask
    private static String xorDecode(char[] src) {
        // result aliases src, so the array is rewritten in place; toCharArray gave toXorChars a
        // fresh array, so the source string is untouched.
        char[] result = src;
        for (int i = 0, l = result.length; i < l; i++) {
            int mask;
            // The mask cycles by position: index 7 uses 7 % 5 = 2, that is 82.
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 57;
                    break;
            }
            result[i] = (char) (src[i] ^ mask);
        }
        // intern returns the pooled instance, so equal decoded texts share one String object.
        return new String(result).intern();
    }
}
