/*
 * Holds a class-wide log4j logger whose name is built at class load by XOR-ing the characters of a
 * literal.
 */
package com.appdynamics.ee.agent.proxy;

import org.apache.log4j.Logger;

public class LoggerHolder {
    private static final Logger logger;

    static {
        char ac[] = "".toCharArray();
        // Each character is XORed with one of five keys picked by index modulo 5, so indices 0 and
        // 5 share a key. The result is interned before it names the logger.
        for (int j = 0; j < ac.length; j++) {
            switch (j % 5) {
                case 0:
                    ac[j] = (char) (ac[j] ^ 'G');
                    break;

                case 1:
                    ac[j] = (char) (ac[j] ^ '\037');
                    break;

                case 2:
                    ac[j] = (char) (ac[j] ^ '\016');
                    break;

                case 3:
                    ac[j] = (char) (ac[j] ^ 'p');
                    break;

                default:
                    ac[j] = (char) (ac[j] ^ 'z');
                    break;
            }
        }

        logger = Logger.getLogger((new String(ac)).intern());
    }
}
