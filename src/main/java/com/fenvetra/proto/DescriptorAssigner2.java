/*
 * Does for ProtoDescriptors what DescriptorAssigner does for MessageDescriptors, with setters
 * named setMessageDescriptor1, setMessageDescriptor2 and so on, fed in the depth-first order from
 * DescriptorAssigner.collect.
 */
package com.fenvetra.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the file descriptor built from {@link ProtoDescriptors}' data, and its message descriptors in protoc's
 * order, to that holder's setters (no message classes, so no field accessor tables).
 */
class DescriptorAssigner2 implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        ProtoDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> messages =
                DescriptorAssigner.collect(root.getMessageTypes(), new ArrayList<Descriptors.Descriptor>());
        for (int i = 0; i < messages.size(); i++) {
            try {
                ProtoDescriptors.class.getDeclaredMethod("setMessageDescriptor" + (i + 1), Descriptors.Descriptor.class)
                        .invoke(null, messages.get(i));
            } catch (ReflectiveOperationException e) {
                // A message without a matching setter fails the whole build with an
                // IllegalStateException naming it.
                throw new IllegalStateException("no holder field for message " + messages.get(i).getFullName(), e);
            }
        }
        return null;
    }
}
