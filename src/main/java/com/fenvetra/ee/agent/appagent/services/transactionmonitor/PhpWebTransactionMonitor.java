/*
 * Detects PHP web entry points by configuring the inherited detector with the PHP_WEB
 * business-transaction and entry-point types. It returns a name decoded once at class load and
 * builds a DefaultEndpointStrategy for its endpoints.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class PhpWebTransactionMonitor extends AbstractEntryPointDetector {

        /**
         * Shared by every instance and returned by getName.
         */
        private static final String monitorName;

        // The name is stored XOR-encoded and decoded on class load.
        static {
                char[] chars = "".toCharArray();
                // Each char is XORed with a key picked by index mod 5, for example index 4 falls
                // to the default key 49.
                for (int index = 0; index < chars.length; index++) {
                        int key;
                        switch (index % 5) {
                                case 0:
                                        key = 38;
                                        break;
                                case 1:
                                        key = 5;
                                        break;
                                case 2:
                                        key = 41;
                                        break;
                                case 3:
                                        key = 92;
                                        break;
                                default:
                                        key = 49;
                                        break;
                        }
                        chars[index] = (char) (chars[index] ^ key);
                }
                monitorName = new String(chars).intern();
        }

        /**
         * Instantiates a new PHP web transaction monitor.
         */
        public PhpWebTransactionMonitor() {
                // Passes PHP_WEB both as the business-transaction type and as the entry-point
                // type.
                super(BusinessTransactionType.PHP_WEB, TransactionEntryPointType.PHP_WEB);
        }

        @Override
        protected String getName() {
                return monitorName;
        }

        @Override
        protected EndpointStrategy createEndpointStrategy() {
                // A new strategy object is returned on each call.
                return new DefaultEndpointStrategy();
        }
}
