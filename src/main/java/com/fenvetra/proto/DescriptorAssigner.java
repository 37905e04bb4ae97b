/*
 * Protobuf's FileDescriptor builder calls assignDescriptors once the file is built; it stores the
 * file descriptor in MessageDescriptors and then calls its setDescriptor1, setDescriptor2 and
 * later setters by reflection. collect produces the message order and is shared with
 * DescriptorAssigner2.
 */
package com.fenvetra.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the file descriptor built from {@link MessageDescriptors}' data, and its message descriptors in the order
 * protoc declares them (each message, then its nested ones), to the holder's setters. The holder has no message
 * classes, so no field accessor table can be made for them.
 */
class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        MessageDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> messages = collect(root.getMessageTypes(), new ArrayList<Descriptors.Descriptor>());
        // Setter numbers are one-based and positional: for messages A (with nested B) and C, A
        // goes to setDescriptor1, B to 2 and C to 3, so the holder's setters must follow this
        // depth-first order.
        for (int i = 0; i < messages.size(); i++) {
            try {
                MessageDescriptors.class.getDeclaredMethod("setDescriptor" + (i + 1), Descriptors.Descriptor.class)
                        .invoke(null, messages.get(i));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no holder field for message " + messages.get(i).getFullName(), e);
            }
        }
        // Returning null registers no extensions for this file.
        return null;
    }

    static List<Descriptors.Descriptor> collect(List<Descriptors.Descriptor> types, List<Descriptors.Descriptor> into) {
        for (Descriptors.Descriptor type : types) {
            into.add(type);
            collect(type.getNestedTypes(), into);
        }
        return into;
    }
}
