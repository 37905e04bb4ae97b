package appdynamics.pb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

public final class TransactionMatchPointConfig {

    private TransactionMatchPointConfig() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_KeyValueMatch_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_KeyValueMatch_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_RailsMatchRule_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_RailsMatchRule_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_NamingScheme_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_NamingScheme_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_fieldAccessorTable;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;

    // XORs each char with a repeating five-value key and interns the result
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] descriptorData = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        Common.getDescriptor(),
                        EPType.getDescriptor(),
                }, assigner);
    }
}
