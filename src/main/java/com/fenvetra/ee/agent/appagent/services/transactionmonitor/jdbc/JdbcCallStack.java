/*
 * Keeps an ordered stack of string entries for one JDBC call chain, together with a flag that
 * marks it finished. The stack is printed to standard output on every push and on printStack. The
 * two message prefixes are built once in the static block by XORing chars with a five-key cycle
 * and interning them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Stack;

class JdbcCallStack {
    private Stack<String> stack;
    private boolean finished;
    /**
     * Index 0 prefixes printStack output and index 1 prefixes push output.
     */
    private static final String[] decodedStrings = new String[2];

    static {
        String decoded;
        char[] chars = ("").toCharArray();
        int length = chars.length;

        // The key cycles by index modulo 5: index 6 gives 6 % 5 = 1, so key 20. The second loop
        // below uses the same keys.
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 49;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        decoded = (new String(chars)).intern();
        decodedStrings[0] = decoded;

        chars = ("").toCharArray();
        length = chars.length;

        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 49;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        decoded = (new String(chars)).intern();
        decodedStrings[1] = decoded;
    }

    JdbcCallStack() {
        this.stack = new Stack<>();
        this.finished = false;
    }

    public void push(String entry) {
        this.stack.push(entry);
        // Printed after the push, so the output already contains the new entry.
        System.out.println(decodedStrings[1] + this.stack);
    }

    /**
     * Only sets the flag; entries stay on the stack and push still works afterwards.
     */
    public void finish() {
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isTopOf(String entry) {
        // Compares against element 0 of the Stack, which is the earliest entry pushed, not the
        // latest. An empty stack yields false instead of an exception.
        return !this.stack.isEmpty() && this.stack.get(0).equals(entry);
    }

    public void printStack() {
        System.out.println(decodedStrings[0] + this.stack);
    }

    public int depth() {
        return this.stack.size();
    }
}
