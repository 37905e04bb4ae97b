/*
 * Serves as protobuf's descriptor assigner while the file descriptor is built. It stores the root
 * in ProtoDescriptors, then walks all messages depth-first and passes the n-th one (counting from
 * 1) by reflection to the matching static setMsgNDescriptor setter. ProtoDescriptors therefore
 * needs exactly one such setter per message, numbered in this walk order.
 */
package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the file descriptor built from {@link ProtoDescriptors}' data, and its message descriptors in the order
 * protoc declares them (each message, then its nested ones), to the holder's setters. The holder has no message
 * classes, so no field accessor table can be made for them.
 */
class ProtoDescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        ProtoDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> messages = new ArrayList<Descriptors.Descriptor>();
        // The walk is pre-order: a message comes before its nested types. For top-level messages A
        // (containing B) and C, the order is A=1, B=2, C=3.
        collect(root.getMessageTypes(), messages);
        for (int i = 0; i < messages.size(); i++) {
            try {
                // A missing setter ends descriptor building with an IllegalStateException that
                // names the message.
                ProtoDescriptors.class.getDeclaredMethod("setMsg" + (i + 1) + "Descriptor", Descriptors.Descriptor.class)
                        .invoke(null, messages.get(i));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no holder field for message " + messages.get(i).getFullName(), e);
            }
        }
        // Returning null means there are no extensions to register.
        return null;
    }

    /**
     * Recurses into nested types right after adding their parent, which produces the pre-order
     * numbering.
     */
    private static void collect(List<Descriptors.Descriptor> types, List<Descriptors.Descriptor> into) {
        for (Descriptors.Descriptor type : types) {
            into.add(type);
            collect(type.getNestedTypes(), into);
        }
    }
}
