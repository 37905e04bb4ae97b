/*
 * Holds a protobuf FileDescriptor and thirteen numbered pairs of message Descriptor and
 * FieldAccessorTable in static fields of a class that cannot be instantiated. The static block
 * builds the file descriptor when the class loads. It passes the protobuf library the serialized
 * descriptor strings, the file descriptor from MessageDescriptors as the one dependency, and a
 * DescriptorAssigner2, and the library hands the finished FileDescriptor to that assigner.
 * Package-private setters store a value and return it, and the matching getters read it back. Each
 * getter yields null for any slot whose setter has not run.
 */
package com.fenvetra.proto;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

public final class ProtoDescriptors {


    // Standard methods

    private ProtoDescriptors() {

    }

    /*
     * ===============================================================================================================
     * Static variables and methods
     * ===============================================================================================================
     */
    private static Descriptor messageDescriptor1;
    /**
     * Each numbered descriptor pairs with the accessor table of the same number. Both start as
     * null and change only through their setters.
     */
    private static FieldAccessorTable messageAccessorTable1;
    private static Descriptor messageDescriptor2;
    private static FieldAccessorTable messageAccessorTable2;
    private static Descriptor messageDescriptor3;
    private static FieldAccessorTable messageAccessorTable3;
    private static Descriptor messageDescriptor4;
    private static FieldAccessorTable messageAccessorTable4;
    private static Descriptor messageDescriptor5;
    private static FieldAccessorTable messageAccessorTable5;
    private static Descriptor messageDescriptor6;
    private static FieldAccessorTable messageAccessorTable6;
    private static Descriptor messageDescriptor7;
    private static FieldAccessorTable messageAccessorTable7;
    private static Descriptor messageDescriptor8;
    private static FieldAccessorTable messageAccessorTable8;
    private static Descriptor messageDescriptor9;
    private static FieldAccessorTable messageAccessorTable9;
    private static Descriptor messageDescriptor10;
    private static FieldAccessorTable messageAccessorTable10;
    private static Descriptor messageDescriptor11;
    private static FieldAccessorTable messageAccessorTable11;
    private static Descriptor messageDescriptor12;
    private static FieldAccessorTable messageAccessorTable12;
    private static Descriptor messageDescriptor13;
    private static FieldAccessorTable messageAccessorTable13;
    /**
     * All fields are declared above the static block and have no initializers, so values stored
     * through the setters while that block runs stay in place. An initializer such as = null
     * placed after the block would run later and wipe them.
     */
    private static FileDescriptor fileDescriptor;

    /**
     * The body is empty, so the given registry is left unchanged. Even a null registry causes no
     * error, because it is never dereferenced.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {

    }

    /*
     * Returns the file descriptor built by the static initializer.
     */
    public static FileDescriptor getFileDescriptor() {

        // Returns whatever setFileDescriptor last stored, or null if it never ran. Calling a
        // static method first initializes the class, so the static block has always finished
        // before an outside caller reaches this line.
        return fileDescriptor;
    }

    /**
     * Package-private, so only classes in com.fenvetra.proto can read this slot. It returns null
     * until setMessageDescriptor1 has run.
     */
    static Descriptor getMessageDescriptor1() {

        return messageDescriptor1;
    }

    /**
     * Only reads the field: there is no lazy building and no check that the table matches
     * messageDescriptor1.
     */
    static FieldAccessorTable getMessageAccessorTable1() {

        return messageAccessorTable1;
    }

    /**
     * The getters for slots 2 through 13 follow the same pattern, each a plain read of the field
     * with the same number.
     */
    static Descriptor getMessageDescriptor2() {

        return messageDescriptor2;
    }

    static FieldAccessorTable getMessageAccessorTable2() {

        return messageAccessorTable2;
    }

    static Descriptor getMessageDescriptor3() {

        return messageDescriptor3;
    }

    static FieldAccessorTable getMessageAccessorTable3() {

        return messageAccessorTable3;
    }

    static Descriptor getMessageDescriptor4() {

        return messageDescriptor4;
    }

    static FieldAccessorTable getMessageAccessorTable4() {

        return messageAccessorTable4;
    }

    static Descriptor getMessageDescriptor5() {

        return messageDescriptor5;
    }

    static FieldAccessorTable getMessageAccessorTable5() {

        return messageAccessorTable5;
    }

    static Descriptor getMessageDescriptor6() {

        return messageDescriptor6;
    }

    static FieldAccessorTable getMessageAccessorTable6() {

        return messageAccessorTable6;
    }

    static Descriptor getMessageDescriptor7() {

        return messageDescriptor7;
    }

    static FieldAccessorTable getMessageAccessorTable7() {

        return messageAccessorTable7;
    }

    static Descriptor getMessageDescriptor8() {

        return messageDescriptor8;
    }

    static FieldAccessorTable getMessageAccessorTable8() {

        return messageAccessorTable8;
    }

    static Descriptor getMessageDescriptor9() {

        return messageDescriptor9;
    }

    static FieldAccessorTable getMessageAccessorTable9() {

        return messageAccessorTable9;
    }

    static Descriptor getMessageDescriptor10() {

        return messageDescriptor10;
    }

    static FieldAccessorTable getMessageAccessorTable10() {

        return messageAccessorTable10;
    }

    static Descriptor getMessageDescriptor11() {

        return messageDescriptor11;
    }

    static FieldAccessorTable getMessageAccessorTable11() {

        return messageAccessorTable11;
    }

    static Descriptor getMessageDescriptor12() {

        return messageDescriptor12;
    }

    static FieldAccessorTable getMessageAccessorTable12() {

        return messageAccessorTable12;
    }

    static Descriptor getMessageDescriptor13() {

        return messageDescriptor13;
    }

    /**
     * The last getter of the set. A slot that was never filled is not reported here and shows up
     * only as a null return.
     */
    static FieldAccessorTable getMessageAccessorTable13() {

        return messageAccessorTable13;
    }

    /**
     * Stores desc and returns that same reference, so a caller can set the field and use the value
     * in one expression. Passing null clears the slot.
     */
    static FileDescriptor setFileDescriptor(FileDescriptor desc) {

        fileDescriptor = desc;
        return fileDescriptor;
    }

    /**
     * The message-slot setters work the same way. None checks that desc belongs to fileDescriptor,
     * and calling one again replaces the earlier value.
     */
    static Descriptor setMessageDescriptor1(Descriptor desc) {

        messageDescriptor1 = desc;
        return messageDescriptor1;
    }

    /**
     * Storing the table does not link it to messageDescriptor1, so whoever calls the setters must
     * keep the numbers aligned. For example, passing the table for message 2 here would pair it
     * with descriptor 1.
     */
    static FieldAccessorTable setMessageAccessorTable1(FieldAccessorTable table) {

        messageAccessorTable1 = table;
        return messageAccessorTable1;
    }

    static Descriptor setMessageDescriptor2(Descriptor desc) {

        messageDescriptor2 = desc;
        return messageDescriptor2;
    }

    static FieldAccessorTable setMessageAccessorTable2(FieldAccessorTable table) {

        messageAccessorTable2 = table;
        return messageAccessorTable2;
    }

    static Descriptor setMessageDescriptor3(Descriptor desc) {

        messageDescriptor3 = desc;
        return messageDescriptor3;
    }

    static FieldAccessorTable setMessageAccessorTable3(FieldAccessorTable table) {

        messageAccessorTable3 = table;
        return messageAccessorTable3;
    }

    static Descriptor setMessageDescriptor4(Descriptor desc) {

        messageDescriptor4 = desc;
        return messageDescriptor4;
    }

    static FieldAccessorTable setMessageAccessorTable4(FieldAccessorTable table) {

        messageAccessorTable4 = table;
        return messageAccessorTable4;
    }

    static Descriptor setMessageDescriptor5(Descriptor desc) {

        messageDescriptor5 = desc;
        return messageDescriptor5;
    }

    static FieldAccessorTable setMessageAccessorTable5(FieldAccessorTable table) {

        messageAccessorTable5 = table;
        return messageAccessorTable5;
    }

    static Descriptor setMessageDescriptor6(Descriptor desc) {

        messageDescriptor6 = desc;
        return messageDescriptor6;
    }

    static FieldAccessorTable setMessageAccessorTable6(FieldAccessorTable table) {

        messageAccessorTable6 = table;
        return messageAccessorTable6;
    }

    static Descriptor setMessageDescriptor7(Descriptor desc) {

        messageDescriptor7 = desc;
        return messageDescriptor7;
    }

    static FieldAccessorTable setMessageAccessorTable7(FieldAccessorTable table) {

        messageAccessorTable7 = table;
        return messageAccessorTable7;
    }

    static Descriptor setMessageDescriptor8(Descriptor desc) {

        messageDescriptor8 = desc;
        return messageDescriptor8;
    }

    static FieldAccessorTable setMessageAccessorTable8(FieldAccessorTable table) {

        messageAccessorTable8 = table;
        return messageAccessorTable8;
    }

    static Descriptor setMessageDescriptor9(Descriptor desc) {

        messageDescriptor9 = desc;
        return messageDescriptor9;
    }

    static FieldAccessorTable setMessageAccessorTable9(FieldAccessorTable table) {

        messageAccessorTable9 = table;
        return messageAccessorTable9;
    }

    static Descriptor setMessageDescriptor10(Descriptor desc) {

        messageDescriptor10 = desc;
        return messageDescriptor10;
    }

    static FieldAccessorTable setMessageAccessorTable10(FieldAccessorTable table) {

        messageAccessorTable10 = table;
        return messageAccessorTable10;
    }

    static Descriptor setMessageDescriptor11(Descriptor desc) {

        messageDescriptor11 = desc;
        return messageDescriptor11;
    }

    static FieldAccessorTable setMessageAccessorTable11(FieldAccessorTable table) {

        messageAccessorTable11 = table;
        return messageAccessorTable11;
    }

    static Descriptor setMessageDescriptor12(Descriptor desc) {

        messageDescriptor12 = desc;
        return messageDescriptor12;
    }

    static FieldAccessorTable setMessageAccessorTable12(FieldAccessorTable table) {

        messageAccessorTable12 = table;
        return messageAccessorTable12;
    }

    static Descriptor setMessageDescriptor13(Descriptor desc) {

        messageDescriptor13 = desc;
        return messageDescriptor13;
    }

    /**
     * The last setter of the set. Nothing in this class detects a slot left unset.
     */
    static FieldAccessorTable setMessageAccessorTable13(FieldAccessorTable table) {

        messageAccessorTable13 = table;
        return messageAccessorTable13;
    }

    /*
     * ===============================================================================================================
     * Static initializers
     * ===============================================================================================================
     */
    static {

        // The library joins these string parts into one serialized file description and parses it,
        // so their content decides which messages the resulting file descriptor holds. Calling
        // MessageDescriptors.getFileDescriptor() loads that class first, so its descriptor is
        // ready before this one refers to it. If parsing or validation fails, the library throws
        // IllegalArgumentException. That exception escapes this block as
        // ExceptionInInitializerError, and later uses of the class then fail with
        // NoClassDefFoundError.
        String[] descriptorData = new String[] { "", "", "", "", "", "" };

        // Builds the file descriptor at class load time, depending on the DependencyProtos file descriptor.
        FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[] {

            MessageDescriptors.getFileDescriptor()

        }, new DescriptorAssigner2());
    }
}
