/*
 * Holds one protocol buffer file descriptor plus ten slots, each pairing a message descriptor with
 * a field accessor table, all in static fields shared across the package. Class initialization
 * decodes four descriptor chunks, each by XOR with a five-key cycle, and hands them to the
 * protobuf runtime together with a ProtoDescriptorAssigner and an empty dependency list. The
 * package-private setters write the static fields and return what they stored, and the getters
 * read them back. A getter returns null until its setter has run. The first use of any static
 * member triggers the static block, so descriptor building happens once per class loader.
 */
package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

public final class ProtoDescriptors {
    /**
     * Descriptor for slot 1. This and the other per-slot fields are written only through the
     * setters below, never directly by the static block.
     */
    private static Descriptors.Descriptor msg1Descriptor;

    /**
     * Reflection accessor table paired with msg1Descriptor. Each msgN table sits beside its msgN
     * descriptor and is read and written the same way.
     */
    private static GeneratedMessage.FieldAccessorTable msg1FieldAccessorTable;

    private static Descriptors.Descriptor msg2Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg2FieldAccessorTable;

    private static Descriptors.Descriptor msg3Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg3FieldAccessorTable;

    private static Descriptors.Descriptor msg4Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg4FieldAccessorTable;

    private static Descriptors.Descriptor msg5Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg5FieldAccessorTable;

    private static Descriptors.Descriptor msg6Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg6FieldAccessorTable;

    private static Descriptors.Descriptor msg7Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg7FieldAccessorTable;

    private static Descriptors.Descriptor msg8Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg8FieldAccessorTable;

    private static Descriptors.Descriptor msg9Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg9FieldAccessorTable;

    private static Descriptors.Descriptor msg10Descriptor;

    private static GeneratedMessage.FieldAccessorTable msg10FieldAccessorTable;

    /**
     * Built file descriptor returned by getDescriptor. It is set only through setFileDescriptor,
     * so it stays null if that setter is never called.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    static {
        // The serialized descriptor data is stored XOR-obfuscated
        String[] descriptorData = new String[4];
        // The runtime joins the chunks in array order into one serialized descriptor, so
        // reordering these assignments would change the bytes it parses.
        descriptorData[0] = decode("");
        descriptorData[1] = decode("");
        descriptorData[2] = decode("");
        descriptorData[3] = decode("");
        // The protobuf runtime invokes this assigner's callback once the file descriptor is built,
        // passing it the new FileDescriptor.
        ProtoDescriptorAssigner assigner = new ProtoDescriptorAssigner();
        // No dependency files are given, so the descriptor can reference no types defined in other
        // proto files. Malformed data makes this call throw, which surfaces as an initialization
        // error of this class.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }

    /**
     * Private constructor, since the class exposes only static state.
     */
    private ProtoDescriptors() {
    }

    /**
     * XORs each char with a key picked by its position modulo 5, so applying the function twice to
     * the same input returns it unchanged.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Keys repeat with period 5: positions 0, 5 and 10 use 6, positions 1, 6 and 11 use
            // 52, and so on. For example, index 7 gives 7 % 5 = 2, so key 23.
            switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 19;
                    break;
                // Covers remainder 4, the only value left because index is never negative.
                default:
                    key = 119;
                    break;
            }
            // XOR acts on the 16-bit char value. Every key is below 128, so only the low seven
            // bits can change and the high bits of each char are kept.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one canonical instance from the JVM string
        // pool.
        return new String(chars).intern();
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
    }

    /**
     * Public entry to the file descriptor. Returns null if setFileDescriptor has not been called.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return ProtoDescriptors.fileDescriptor;
    }

    /**
     * Package-private, like every msgN getter. Returns the last descriptor stored by
     * setMsg1Descriptor, or null if none was stored.
     */
    static Descriptors.Descriptor getMsg1Descriptor() {
        return ProtoDescriptors.msg1Descriptor;
    }

    /**
     * Returns the table last stored by setMsg1FieldAccessorTable, or null. It does not check that
     * the table matches msg1Descriptor.
     */
    static GeneratedMessage.FieldAccessorTable getMsg1FieldAccessorTable() {
        return ProtoDescriptors.msg1FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg2Descriptor() {
        return ProtoDescriptors.msg2Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg2FieldAccessorTable() {
        return ProtoDescriptors.msg2FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg3Descriptor() {
        return ProtoDescriptors.msg3Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg3FieldAccessorTable() {
        return ProtoDescriptors.msg3FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg4Descriptor() {
        return ProtoDescriptors.msg4Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg4FieldAccessorTable() {
        return ProtoDescriptors.msg4FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg5Descriptor() {
        return ProtoDescriptors.msg5Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg5FieldAccessorTable() {
        return ProtoDescriptors.msg5FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg6Descriptor() {
        return ProtoDescriptors.msg6Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg6FieldAccessorTable() {
        return ProtoDescriptors.msg6FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg7Descriptor() {
        return ProtoDescriptors.msg7Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg7FieldAccessorTable() {
        return ProtoDescriptors.msg7FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg8Descriptor() {
        return ProtoDescriptors.msg8Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg8FieldAccessorTable() {
        return ProtoDescriptors.msg8FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg9Descriptor() {
        return ProtoDescriptors.msg9Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg9FieldAccessorTable() {
        return ProtoDescriptors.msg9FieldAccessorTable;
    }

    static Descriptors.Descriptor getMsg10Descriptor() {
        return ProtoDescriptors.msg10Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable getMsg10FieldAccessorTable() {
        return ProtoDescriptors.msg10FieldAccessorTable;
    }

    /**
     * Stores and returns its argument, so a caller can assign and use the value in one expression.
     * A later call replaces the earlier descriptor.
     */
    static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor fileDescriptor){
        ProtoDescriptors.fileDescriptor = fileDescriptor;
        return ProtoDescriptors.fileDescriptor;
    }

    /**
     * Each msgN setter follows the same store-then-return pattern with no null check, so passing
     * null clears the slot.
     */
    static Descriptors.Descriptor setMsg1Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg1Descriptor = descriptor;
        return ProtoDescriptors.msg1Descriptor;
    }

    /**
     * Stores the accessor table for slot 1 independently of its descriptor, so either may be set
     * first.
     */
    static GeneratedMessage.FieldAccessorTable setMsg1FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg1FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg1FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg2Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg2Descriptor = descriptor;
        return ProtoDescriptors.msg2Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg2FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg2FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg2FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg3Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg3Descriptor = descriptor;
        return ProtoDescriptors.msg3Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg3FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg3FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg3FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg4Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg4Descriptor = descriptor;
        return ProtoDescriptors.msg4Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg4FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg4FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg4FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg5Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg5Descriptor = descriptor;
        return ProtoDescriptors.msg5Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg5FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg5FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg5FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg6Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg6Descriptor = descriptor;
        return ProtoDescriptors.msg6Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg6FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg6FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg6FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg7Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg7Descriptor = descriptor;
        return ProtoDescriptors.msg7Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg7FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg7FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg7FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg8Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg8Descriptor = descriptor;
        return ProtoDescriptors.msg8Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg8FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg8FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg8FieldAccessorTable;
    }

    static Descriptors.Descriptor setMsg9Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg9Descriptor = descriptor;
        return ProtoDescriptors.msg9Descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMsg9FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg9FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg9FieldAccessorTable;
    }

    /**
     * Last descriptor setter. It behaves exactly like the other nine.
     */
    static Descriptors.Descriptor setMsg10Descriptor(Descriptors.Descriptor descriptor) {
        ProtoDescriptors.msg10Descriptor = descriptor;
        return ProtoDescriptors.msg10Descriptor;
    }

    /**
     * None of these fields is volatile or guarded by a lock. Writes made after class
     * initialization reach other threads only through the caller's own synchronization.
     */
    static GeneratedMessage.FieldAccessorTable setMsg10FieldAccessorTable(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        ProtoDescriptors.msg10FieldAccessorTable = fieldAccessorTable;
        return ProtoDescriptors.msg10FieldAccessorTable;
    }
}
