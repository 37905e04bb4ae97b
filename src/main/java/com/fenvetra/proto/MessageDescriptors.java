/*
 * Holds one protobuf file descriptor plus ten message descriptors, each paired with a field
 * accessor table, all in static fields, and builds the file descriptor once when the class is
 * initialized. The static block decodes three strings with a position-dependent XOR. It then
 * passes them, two dependency file descriptors and a DescriptorAssigner to the protobuf runtime.
 * Package-private setters store each value and return it, and the matching getters read it back,
 * giving null for any slot no setter has filled.
 */
package com.fenvetra.proto;

import appdynamics.pb.Common;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.fenvetra.ee.rest.controller.ControllerDescriptors;

/**
 * Every member is static, so the stored descriptors are shared by all code that loads this class
 * through the same class loader.
 */
public final class MessageDescriptors
{
  /**
   * Slots 1 to 10 come in pairs: descriptorN and accessorTableN are written only by the setter and
   * read only by the getter carrying the same number.
   */
  private static Descriptors.Descriptor descriptor1;
  private static GeneratedMessage.FieldAccessorTable accessorTable1;
  private static Descriptors.Descriptor descriptor2;
  private static GeneratedMessage.FieldAccessorTable accessorTable2;
  private static Descriptors.Descriptor descriptor3;
  private static GeneratedMessage.FieldAccessorTable accessorTable3;
  private static Descriptors.Descriptor descriptor4;
  private static GeneratedMessage.FieldAccessorTable accessorTable4;
  private static Descriptors.Descriptor descriptor5;
  private static GeneratedMessage.FieldAccessorTable accessorTable5;
  private static Descriptors.Descriptor descriptor6;
  private static GeneratedMessage.FieldAccessorTable accessorTable6;
  private static Descriptors.Descriptor descriptor7;
  private static GeneratedMessage.FieldAccessorTable accessorTable7;
  private static Descriptors.Descriptor descriptor8;
  private static GeneratedMessage.FieldAccessorTable accessorTable8;
  private static Descriptors.Descriptor descriptor9;
  private static GeneratedMessage.FieldAccessorTable accessorTable9;
  private static Descriptors.Descriptor descriptor10;
  private static GeneratedMessage.FieldAccessorTable accessorTable10;
  /**
   * Stays null until setFileDescriptor runs; getFileDescriptor returns whatever was last stored
   * here.
   */
  private static Descriptors.FileDescriptor fileDescriptor;

  // Builds the file descriptor from the encoded descriptor data and its dependencies.
  static
  {
    // The parts are decoded separately and the protobuf runtime concatenates them in array order,
    // so the order of these three assignments must be kept.
    String[] descriptorData = new String[3];
    descriptorData[0] = decode("");
    descriptorData[1] = decode("");
    descriptorData[2] = decode("");
    // The protobuf runtime calls this assigner back with the file descriptor it builds.
    DescriptorAssigner assigner = new DescriptorAssigner();
    // Calling the two getDescriptor methods here initializes those classes first; if the runtime
    // rejects the data, the exception leaves the static block and the JVM raises
    // ExceptionInInitializerError, so this class becomes unusable.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] { ControllerDescriptors.getDescriptor(), Common.getDescriptor() },
        assigner);
  }

  /**
   * Private and empty, so the class cannot be instantiated from outside and acts only as a static
   * holder.
   */
  private MessageDescriptors()
  {
  }

  // Reverses the repeating five-value XOR applied to the embedded strings.
  private static String decode(String encoded)
  {
    // Works on a fresh char array; a null argument throws NullPointerException at this call.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      // The key depends only on the position modulo 5; for example, index 7 gives 7 % 5 = 2 and
      // key 81, so a char 'A' (65) becomes 65 ^ 81 = 16.
      switch (index % 5)
      {
        case 0:
          key = 118;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 114;
          break;
        default:
          key = 100;
          break;
      }
      // XOR is its own inverse, so running decode on its own output restores the input; with keys
      // below 128 the result always stays within the char range.
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }

  /**
   * Adds nothing to the given registry; calling it leaves the registry unchanged.
   */
  public static void registerAllExtensions(ExtensionRegistry registry)
  {
  }

  /**
   * Returns null if read before setFileDescriptor has run, for instance from code that runs during
   * this class's own static initialization.
   */
  public static Descriptors.FileDescriptor getFileDescriptor()
  {
    return fileDescriptor;
  }

  /**
   * Returns slot 1 as last stored, or null if setDescriptor1 has not run.
   */
  static Descriptors.Descriptor getDescriptor1()
  {
    return descriptor1;
  }

  /**
   * Returns the accessor table stored alongside descriptor1, or null before setAccessorTable1
   * runs.
   */
  static GeneratedMessage.FieldAccessorTable getAccessorTable1()
  {
    return accessorTable1;
  }

  static Descriptors.Descriptor getDescriptor2()
  {
    return descriptor2;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable2()
  {
    return accessorTable2;
  }

  static Descriptors.Descriptor getDescriptor3()
  {
    return descriptor3;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable3()
  {
    return accessorTable3;
  }

  static Descriptors.Descriptor getDescriptor4()
  {
    return descriptor4;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable4()
  {
    return accessorTable4;
  }

  static Descriptors.Descriptor getDescriptor5()
  {
    return descriptor5;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable5()
  {
    return accessorTable5;
  }

  static Descriptors.Descriptor getDescriptor6()
  {
    return descriptor6;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable6()
  {
    return accessorTable6;
  }

  static Descriptors.Descriptor getDescriptor7()
  {
    return descriptor7;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable7()
  {
    return accessorTable7;
  }

  static Descriptors.Descriptor getDescriptor8()
  {
    return descriptor8;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable8()
  {
    return accessorTable8;
  }

  static Descriptors.Descriptor getDescriptor9()
  {
    return descriptor9;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable9()
  {
    return accessorTable9;
  }

  /**
   * Same pattern as the other getters: a plain read of slot 10 with no lazy building.
   */
  static Descriptors.Descriptor getDescriptor10()
  {
    return descriptor10;
  }

  static GeneratedMessage.FieldAccessorTable getAccessorTable10()
  {
    return accessorTable10;
  }

  /**
   * Each setter overwrites its field and returns the argument unchanged, so a caller can store a
   * value and use it in one expression; a later call replaces the earlier value, and null is
   * stored like any other value.
   */
  static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor fileDescriptor)
  {
    MessageDescriptors.fileDescriptor = fileDescriptor;
    return fileDescriptor;
  }

  /**
   * Fills slot 1; only the matching getter reads this field back.
   */
  static Descriptors.Descriptor setDescriptor1(Descriptors.Descriptor descriptor1)
  {
    MessageDescriptors.descriptor1 = descriptor1;
    return descriptor1;
  }

  /**
   * Pairs with setDescriptor1 by number only; nothing checks that the table belongs to that
   * descriptor.
   */
  static GeneratedMessage.FieldAccessorTable setAccessorTable1(GeneratedMessage.FieldAccessorTable accessorTable1)
  {
    MessageDescriptors.accessorTable1 = accessorTable1;
    return accessorTable1;
  }

  static Descriptors.Descriptor setDescriptor2(Descriptors.Descriptor descriptor2)
  {
    MessageDescriptors.descriptor2 = descriptor2;
    return descriptor2;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable2(GeneratedMessage.FieldAccessorTable accessorTable2)
  {
    MessageDescriptors.accessorTable2 = accessorTable2;
    return accessorTable2;
  }

  static Descriptors.Descriptor setDescriptor3(Descriptors.Descriptor descriptor3)
  {
    MessageDescriptors.descriptor3 = descriptor3;
    return descriptor3;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable3(GeneratedMessage.FieldAccessorTable accessorTable3)
  {
    MessageDescriptors.accessorTable3 = accessorTable3;
    return accessorTable3;
  }

  static Descriptors.Descriptor setDescriptor4(Descriptors.Descriptor descriptor4)
  {
    MessageDescriptors.descriptor4 = descriptor4;
    return descriptor4;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable4(GeneratedMessage.FieldAccessorTable accessorTable4)
  {
    MessageDescriptors.accessorTable4 = accessorTable4;
    return accessorTable4;
  }

  /**
   * Slot 5 follows the same store-and-return rule as every other setter.
   */
  static Descriptors.Descriptor setDescriptor5(Descriptors.Descriptor descriptor5)
  {
    MessageDescriptors.descriptor5 = descriptor5;
    return descriptor5;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable5(GeneratedMessage.FieldAccessorTable accessorTable5)
  {
    MessageDescriptors.accessorTable5 = accessorTable5;
    return accessorTable5;
  }

  static Descriptors.Descriptor setDescriptor6(Descriptors.Descriptor descriptor6)
  {
    MessageDescriptors.descriptor6 = descriptor6;
    return descriptor6;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable6(GeneratedMessage.FieldAccessorTable accessorTable6)
  {
    MessageDescriptors.accessorTable6 = accessorTable6;
    return accessorTable6;
  }

  static Descriptors.Descriptor setDescriptor7(Descriptors.Descriptor descriptor7)
  {
    MessageDescriptors.descriptor7 = descriptor7;
    return descriptor7;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable7(GeneratedMessage.FieldAccessorTable accessorTable7)
  {
    MessageDescriptors.accessorTable7 = accessorTable7;
    return accessorTable7;
  }

  static Descriptors.Descriptor setDescriptor8(Descriptors.Descriptor descriptor8)
  {
    MessageDescriptors.descriptor8 = descriptor8;
    return descriptor8;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable8(GeneratedMessage.FieldAccessorTable accessorTable8)
  {
    MessageDescriptors.accessorTable8 = accessorTable8;
    return accessorTable8;
  }

  static Descriptors.Descriptor setDescriptor9(Descriptors.Descriptor descriptor9)
  {
    MessageDescriptors.descriptor9 = descriptor9;
    return descriptor9;
  }

  static GeneratedMessage.FieldAccessorTable setAccessorTable9(GeneratedMessage.FieldAccessorTable accessorTable9)
  {
    MessageDescriptors.accessorTable9 = accessorTable9;
    return accessorTable9;
  }

  /**
   * Fills the last descriptor slot; there is no slot beyond 10.
   */
  static Descriptors.Descriptor setDescriptor10(Descriptors.Descriptor descriptor10)
  {
    MessageDescriptors.descriptor10 = descriptor10;
    return descriptor10;
  }

  /**
   * Last of the pairs, storing the table read back by getAccessorTable10.
   */
  static GeneratedMessage.FieldAccessorTable setAccessorTable10(GeneratedMessage.FieldAccessorTable accessorTable10)
  {
    MessageDescriptors.accessorTable10 = accessorTable10;
    return accessorTable10;
  }
}
