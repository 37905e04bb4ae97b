/*
 * Creates the parent directory of an ElementFileWriter's target path before that file is written,
 * and logs the outcome. Its messages come from a string table that is built once at class load by
 * a position-keyed XOR.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.File;

public class ConfigFileUtil
{
    /**
     * Index 1 and index 0 frame the directory path after a successful mkdirs. Index 2 prefixes the
     * path when mkdirs fails, or when controlFlag is true.
     */
    private static final String[] strings = new String[] { decode(""), decode(""), decode("") };

    static void ensureParentDirectory(ElementFileWriter elementFileWriter) {
        File file = new File(elementFileWriter.path);
        // Nothing is logged or created when the parent already exists.
        if (file.getParentFile().exists()) return;
        if (file.getParentFile().mkdirs()) {
            ElementFileWriter.logger.info(strings[1] + file.getParentFile().getAbsolutePath() + strings[0]);
            if (!AgentFlags.controlFlag) return;
        }
        ElementFileWriter.logger.info(strings[2] + file.getParentFile().getAbsolutePath() + "");
    }

    // Reverses the XOR encoding of the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int key;
        int length = chars.length;
        // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2 and key 102.
        // Applying the same XOR twice restores the input.
        for (int i = 0; length > i; ++i) {
            switch (i % 5) {
                case 0: {
                    key = 25;
                    break;
                }
                case 1: {
                    key = 31;
                    break;
                }
                case 2: {
                    key = 102;
                    break;
                }
                case 3: {
                    key = 82;
                    break;
                }
                default: {
                    key = 118;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
