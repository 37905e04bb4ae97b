/*
 * Immutable value holding one call-stack entry's id, tag, depth, count and time, together with the
 * CallStackEntryBuffer it belongs to. toString joins the five numbers with label fragments from
 * TEXT, which is built once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

class CallStackEntry
    {
        final int id;
        final int depth;
        final int count;
        final int time;
        final int tag;
        /**
         * Kept for the owner's use only; toString does not read it.
         */
        final CallStackEntryBuffer buffer;
        private static final String[] TEXT;

        static
        {
            String[] strings = new String[5];
            strings[0] = decode("");
            strings[1] = decode("");
            strings[2] = decode("");
            strings[3] = decode("");
            strings[4] = decode("");
            TEXT = strings;
        }

        public CallStackEntry(CallStackEntryBuffer buffer, int id, int tag, int depth, int count, int time)
        {
            this.buffer = buffer;
            this.id = id;
            this.depth = depth;
            this.count = count;
            this.time = time;
            this.tag = tag;
        }


        @Override
        public String toString()
        {
            // Prints the fields in the order id, tag, depth, count, time, each preceded by its
            // TEXT fragment.
            return TEXT[3] + this.id + TEXT[4] + this.tag + TEXT[2] + this.depth + TEXT[0] + this.count + TEXT[1] + this.time;
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String s)
        {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };
