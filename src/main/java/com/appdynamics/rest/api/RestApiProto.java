/*
 * Holds protobuf descriptor state for a set of REST request and response message types in static
 * fields: one file descriptor, plus forty-nine numbered slots that each pair a message descriptor
 * with its field accessor table. A static initializer restores twenty-three string chunks by XOR
 * with a repeating five-value key. It passes them, with an assigner object, to the protobuf
 * library to build the file descriptor. Numbered getters read the slots and same-numbered setters
 * fill them, and each slot is null until its setter runs. Every setter returns its argument, so a
 * value can be stored and used in one expression.
 */
package com.appdynamics.rest.api;

/**
 * The class is final and its only constructor is private, so it is never instantiated and acts
 * purely as a static holder. The annotation silences deprecation warnings raised anywhere inside
 * it.
 */
@SuppressWarnings("deprecation")
public final class RestApiProto {
   /**
    * Slot 1 descriptor. It is read by getMessageDescriptor1 and written by setMessageDescriptor1,
    * and like every static reference it is null until that setter stores a value.
    */
   private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestAuthenticationServMessage_descriptor;
  
    /**
     * Slot 1 accessor table, read by getMessageFieldTable1 and written by setMessageFieldTable1. A
     * FieldAccessorTable binds the fields of one message descriptor to a generated class, so this
     * table should be built for the same message as the slot 1 descriptor above.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internal_static_modalstr_t_RestAuthenticationServMessage_fieldAccessorTable;
   /**
    * Slot 2 descriptor, exposed through getMessageDescriptor2 and stored by setMessageDescriptor2.
    */
   private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestAuthenticationResponseMessage_descriptor;
      
      /**
       * Slot 2 accessor table, which goes with the slot 2 descriptor. It is reached through
       * getMessageFieldTable2 and setMessageFieldTable2.
       */
      private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internal_static_modalstr_t_RestAuthenticationResponseMessage_fieldAccessorTable;
    /**
     * Slot 3 descriptor. Its getter and setter carry the suffix 3, so the number, not the field
     * name, is how other code reaches it.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetWebViewDataByDWIDServMessage_descriptor;
    /**
     * Slot 3 accessor table, matched to the slot 3 descriptor.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_modalstr_t_RestGetWebViewDataByDWIDServMessage_fieldAccessorTable;
    /**
     * Slot 4 descriptor. Numbering follows declaration order here: slot 4 comes right after slot
     * 3.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetOverallAppHealthByExtDWIDServMessage_descriptor;
    /**
     * Slot 4 accessor table, paired with the slot 4 descriptor through getMessageFieldTable4 and
     * setMessageFieldTable4.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_modalstr_t_RestGetOverallAppHealthByExtDWIDServMessage_fieldAccessorTable;
    /**
     * Slot 5 descriptor. Its name carries the Response word and sits next to the slot 4 request
     * slot, but the code itself links the two only by their adjacent numbers.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetOverallApplicationHealthByExtDWIDResponseMessage_descriptor;
    /**
     * Slot 5 accessor table, read and written through the suffix 5 methods.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
      internal_static_modalstr_t_RestGetOverallApplicationHealthByExtDWIDResponseMessage_fieldAccessorTable;
    /**
     * Slot 6 descriptor, reached through getMessageDescriptor6 and setMessageDescriptor6.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetServicesByApplicationIDServMessage_descriptor;
    /**
     * Slot 6 accessor table, which must describe the same message as slot 6's descriptor.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_modalstr_t_RestGetServicesByApplicationIDServMessage_fieldAccessorTable;
    /**
     * Slot 7 descriptor, the Response counterpart by name to slot 6.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetServicesByApplicationIDResponseMessage_descriptor;
    /**
     * Slot 7 accessor table.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_modalstr_t_RestGetServicesByApplicationIDResponseMessage_fieldAccessorTable;
    /**
     * Slot 8 descriptor. It is the only one in slots 1 to 11 whose name has neither Serv nor
     * Response in it.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestServicesMessage_descriptor;
    /**
     * Slot 8 accessor table, exposed by getMessageFieldTable8.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
      internal_static_modalstr_t_RestServicesMessage_fieldAccessorTable;
    /**
     * Slot 9 descriptor, reached through the suffix 9 getter and setter.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetServiceOverallHealthByIDServMessage_descriptor;
    /**
     * Slot 9 accessor table.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
      internal_static_modalstr_t_RestGetServiceOverallHealthByIDServMessage_fieldAccessorTable;
    /**
     * Slot 10 descriptor, read by getMessageDescriptor10 and written by setMessageDescriptor10.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestHealthMessage_descriptor;
    /**
     * Slot 10 accessor table.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
      internal_static_modalstr_t_RestHealthMessage_fieldAccessorTable;
    /**
     * Slot 11 descriptor. Slots 1 through 11 all follow the same getter and setter layout, with
     * the suffix equal to the slot number.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetServiceOverallHealthByIDResponseMessage_descriptor;
    /**
     * Slot 11 accessor table.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
      internal_static_modalstr_t_RestGetServiceOverallHealthByIDResponseMessage_fieldAccessorTable;
    /**
     * Slot 12 descriptor. From here the names switch from the Serv suffix to Request and Response,
     * but the slot mechanics stay identical.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetApplicationPolicyRequestMessage_descriptor;
    /**
     * Slot 12 accessor table, accessed with suffix 12.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
     internal_static_modalstr_t_RestGetApplicationPolicyRequestMessage_fieldAccessorTable;
    /**
     * Slot 13 descriptor, reached through getMessageDescriptor13 and setMessageDescriptor13.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetApplicationPolicyResponseMessage_descriptor;
    /**
     * Slot 13 accessor table.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	  internal_static_modalstr_t_RestGetApplicationPolicyResponseMessage_fieldAccessorTable;
    /**
     * Slot 14 descriptor, stored by setMessageDescriptor14.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetPolicyInfoMessage_descriptor;
	/**
	 * Slot 14 accessor table, read by getMessageFieldTable14.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	internal_static_modalstr_t_RestGetPolicyInfoMessage_fieldAccessorTable;
    /**
     * Slot 15 descriptor.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetApplicationHealthRequestMessage_descriptor;
	/**
	 * Slot 15 accessor table, paired with the slot 15 descriptor.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	internal_static_modalstr_t_RestGetApplicationHealthRequestMessage_fieldAccessorTable;
    /**
     * Slot 16 descriptor, reached with suffix 16.
     */
    private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestGetApplicationHealthResponseMessage_descriptor;
    /**
     * Slot 16 accessor table.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	internal_static_modalstr_t_RestGetApplicationHealthResponseMessage_fieldAccessorTable;

	/**
	 * Slot 17 descriptor, read by getMessageDescriptor17.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestActionSummariesMessage_descriptor;
    /**
     * Slot 17 accessor table, written by setMessageFieldTable17.
     */
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	internal_static_modalstr_t_RestActionSummariesMessage_fieldAccessorTable;

	/**
	 * Slot 18 descriptor.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestEvaluatePolicyMessage_descriptor;
	/**
	 * Slot 18 accessor table.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
    internal_static_modalstr_t_RestEvaluatePolicyMessage_fieldAccessorTable;

	/**
	 * Slot 19 descriptor, the Response counterpart by name to slot 18.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestEvaluatePolicyResponseMessage_descriptor;
	/**
	 * Slot 19 accessor table.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
    internal_static_modalstr_t_RestEvaluatePolicyResponseMessage_fieldAccessorTable;

	/**
	 * Slot 20 descriptor, reached through the suffix 20 methods.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationRequestMessage_descriptor;
	/**
	 * Slot 20 accessor table.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
    internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationRequestMessage_fieldAccessorTable;

	/**
	 * Slot 21 descriptor.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
     internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationResponseMessage_descriptor;
	/**
	 * Slot 21 accessor table, written by setMessageFieldTable21.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
    internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationResponseMessage_fieldAccessorTable;

	/**
	 * Slot 22 descriptor, read by getMessageDescriptor22.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
	internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListRequestMessage_descriptor;
	/**
	 * Slot 22 accessor table.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
	internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListRequestMessage_fieldAccessorTable;

	/**
	 * Slot 23 descriptor.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
	internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListResponseMessage_descriptor;
	/**
	 * Slot 23 accessor table.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
	internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListResponseMessage_fieldAccessorTable;
	
	/**
	 * Slot 24 descriptor, reached with suffix 24.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
	internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListRequestMessage_descriptor;
	/**
	 * Slot 24 accessor table.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
	internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListRequestMessage_fieldAccessorTable;

	/**
	 * Slot 25 descriptor. It is the last slot with a message-based field name.
	 */
	private static com.google.protobuf.Descriptors.Descriptor
	internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListResponseMessage_descriptor;
	/**
	 * Slot 25 accessor table, read by getMessageFieldTable25 and written by
	 * setMessageFieldTable25.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable
	internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListResponseMessage_fieldAccessorTable;

	/**
	 * Slots 26 to 49 use plain numbered field names instead of message-based ones, but they work
	 * the same way. messageDescriptorN and messageFieldTableN are read by getMessageDescriptorN
	 * and getMessageFieldTableN and written by the setters with the same N.
	 */
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor26;
	/**
	 * Accessor table for slot 26, to be kept consistent with messageDescriptor26.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable26;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor27;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable27;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor28;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable28;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor29;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable29;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor30;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable30;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor31;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable31;
	/**
	 * Slot 32, reached only through getMessageDescriptor32, getMessageFieldTable32 and their
	 * setters.
	 */
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor32;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable32;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor33;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable33;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor34;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable34;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor35;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable35;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor36;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable36;
	/**
	 * Slot 37, the midpoint of the numbered run from 26 to 49.
	 */
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor37;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable37;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor38;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable38;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor39;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable39;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor40;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable40;
	/**
	 * Slot 41, with the same null-until-set rule as every other slot.
	 */
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor41;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable41;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor42;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable42;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor43;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable43;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor44;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable44;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor45;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable45;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor46;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable46;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor47;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable47;
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor48;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable48;
	/**
	 * Slot 49 is the highest numbered slot. Adding a fiftieth would need new fields plus a getter
	 * and setter pair of each kind to match the pattern.
	 */
	private static com.google.protobuf.Descriptors.Descriptor messageDescriptor49;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageFieldTable49;
	
  /**
   * The body is empty, so the registry passed in comes back unchanged, and this class adds no
   * extensions to it.
   */
  public static void registerAllExtensions(
          com.google.protobuf.ExtensionRegistry registry) {
  }
  /**
   * Calling this static method triggers class initialization, so the static block below runs
   * before the first return. The static block never writes descriptor directly, so the result is
   * whatever setFileDescriptor last stored, or null if it has not been called.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
          getDescriptor() {
      return descriptor;
  }
  
  /**
   * Written only by setFileDescriptor. It can be declared after getDescriptor because a method
   * body may refer to a static field declared anywhere in its class.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
          descriptor;
  static {
      // Twenty-three encoded chunks. Their count must match the size of descriptorData, because
      // the loop below writes descriptorData[root] for every chunk index.
      String[] encodedData = new String[] {
          "", "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
      };
      // The size is a literal rather than encodedData.length. Adding a twenty-fourth chunk would
      // throw ArrayIndexOutOfBoundsException during class initialization, and removing one would
      // leave the last slot null.
      String[] descriptorData = new String[23];

      // each chunk is XOR-decoded with a repeating five-value key
      for (int root = 0; root < encodedData.length; root++) {
          // toCharArray returns a newly allocated array, so the in-place XOR below never changes
          // the strings in encodedData.
          char[] chars = encodedData[root].toCharArray();
          // The position index restarts at 0 for every chunk, so the key cycle lines up with each
          // chunk's own first character and not with an offset across the joined data. Each chunk
          // has to be encoded with that same per-chunk alignment.
          for (int internal = 0; internal < chars.length; internal++) {
              int key;
              // The key is chosen by position modulo 5. Character 12 gives 12 % 5 = 2 and uses 68,
              // while character 9 gives 9 % 5 = 4 and falls to the default branch, which uses 48.
              switch (internal % 5) {
                  case 0:
                      key = 76;
                      break;
                  case 1:
                      key = 67;
                      break;
                  case 2:
                      key = 68;
                      break;
                  case 3:
                      key = 41;
                      break;
                  // Only remainder 4 reaches this branch, since internal never goes negative and
                  // cases 0 to 3 are handled above.
                  default:
                      key = 48;
                      break;
              }
              // XOR with the same key at the same position undoes itself, so one routine both
              // encodes and decodes. Every key is below 128, so only the low seven bits of a char
              // can change: a char of value 200 XOR 76 gives 132. The cast is needed because char
              // XOR int yields an int.
              chars[internal] = (char) (chars[internal] ^ key);
          }
          // intern returns the pooled canonical String, so equal chunks share one instance. Each
          // result goes into the same index it came from, which keeps chunk order, and order
          // matters because the chunks are joined in sequence.
          descriptorData[root] = new String(chars).intern();
      }
      
      // The assigner is handed to the builder below, whose third parameter is the library's
      // InternalDescriptorAssigner callback that receives the built FileDescriptor.
      RestApiProtoDescriptorAssigner assigner = new RestApiProtoDescriptorAssigner();
          // The library joins descriptorData in index order and parses it as a serialized file
          // descriptor against an empty dependency list, so the data cannot import other proto
          // files. Any exception thrown here escapes the static initializer as
          // ExceptionInInitializerError, and later uses of the class then fail with
          // NoClassDefFoundError.
          com.google.protobuf.Descriptors.FileDescriptor
          .internalBuildGeneratedFileFrom(descriptorData,
                  new com.google.protobuf.Descriptors.FileDescriptor[] {
                  }, assigner);
  }
  
    
                /**
                 * Returns slot 1's descriptor, or null while setMessageDescriptor1 has not run.
                 * Like every getter here it is package-private and static, so only classes in
                 * com.appdynamics.rest.api can call it.
                 */
                static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor1(){
                  return internal_static_modalstr_t_RestAuthenticationServMessage_descriptor;
              }

              /**
               * Returns slot 1's accessor table, or null before setMessageFieldTable1 runs. The
               * descriptor and the table are filled by separate setters, so one may be set while
               * the other is still null.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable1(){
                  return internal_static_modalstr_t_RestAuthenticationServMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 2 descriptor getter, which returns null until setMessageDescriptor2
                         * runs.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor2(){
                  return internal_static_modalstr_t_RestAuthenticationResponseMessage_descriptor;
              }

              /**
               * Slot 2 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable2(){
                  return internal_static_modalstr_t_RestAuthenticationResponseMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 3 descriptor getter, which yields null until its setter has run.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor3(){
                  return internal_static_modalstr_t_RestGetWebViewDataByDWIDServMessage_descriptor;
              }

              /**
               * Slot 3 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable3(){
                  return internal_static_modalstr_t_RestGetWebViewDataByDWIDServMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 4 descriptor getter.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor4(){
                  return internal_static_modalstr_t_RestGetOverallAppHealthByExtDWIDServMessage_descriptor;
              }

              /**
               * Slot 4 accessor table getter, which returns null until setMessageFieldTable4 runs.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable4(){
                  return internal_static_modalstr_t_RestGetOverallAppHealthByExtDWIDServMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 5 descriptor getter.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor5(){
                  return internal_static_modalstr_t_RestGetOverallApplicationHealthByExtDWIDResponseMessage_descriptor;
              }

              /**
               * Slot 5 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable5(){
                  return internal_static_modalstr_t_RestGetOverallApplicationHealthByExtDWIDResponseMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 6 descriptor getter, null before setMessageDescriptor6.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor6(){
                  return internal_static_modalstr_t_RestGetServicesByApplicationIDServMessage_descriptor;
              }

              /**
               * Slot 6 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable6(){
                  return internal_static_modalstr_t_RestGetServicesByApplicationIDServMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 7 descriptor getter.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor7(){
                  return internal_static_modalstr_t_RestGetServicesByApplicationIDResponseMessage_descriptor;
              }

              /**
               * Slot 7 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable7(){
                  return internal_static_modalstr_t_RestGetServicesByApplicationIDResponseMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 8 descriptor getter.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor8(){
                  return internal_static_modalstr_t_RestServicesMessage_descriptor;
              }

              /**
               * Slot 8 accessor table getter, null until set.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable8(){
                  return internal_static_modalstr_t_RestServicesMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 9 descriptor getter.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor9(){
                  return internal_static_modalstr_t_RestGetServiceOverallHealthByIDServMessage_descriptor;
              }

              /**
               * Slot 9 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable9(){
                  return internal_static_modalstr_t_RestGetServiceOverallHealthByIDServMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 10 descriptor getter, null before setMessageDescriptor10.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor10(){
                  return internal_static_modalstr_t_RestHealthMessage_descriptor;
              }

              /**
               * Slot 10 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable10(){
                  return internal_static_modalstr_t_RestHealthMessage_fieldAccessorTable;
              }
            
                        /**
                         * Slot 11 descriptor getter.
                         */
                        static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor11(){
                  return internal_static_modalstr_t_RestGetServiceOverallHealthByIDResponseMessage_descriptor;
              }

              /**
               * Slot 11 accessor table getter.
               */
              static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
              getMessageFieldTable11(){
                  return internal_static_modalstr_t_RestGetServiceOverallHealthByIDResponseMessage_fieldAccessorTable;
              }
            
            
             /**
              * Slot 12 descriptor getter. Slots 12 to 25 keep the same getter shape as 1 to 11
              * despite the changed layout.
              */
             static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor12(){
               return internal_static_modalstr_t_RestGetApplicationPolicyRequestMessage_descriptor;
              }
					
                           /**
                            * Slot 12 accessor table getter.
                            */
                           static com.google.protobuf.GeneratedMessage.FieldAccessorTable
	   				        getMessageFieldTable12(){
			              return internal_static_modalstr_t_RestGetApplicationPolicyRequestMessage_fieldAccessorTable;
	   				        }
            
            
             /**
              * Slot 13 descriptor getter, null until setMessageDescriptor13 runs.
              */
             static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor13(){
					          return internal_static_modalstr_t_RestGetApplicationPolicyResponseMessage_descriptor;
				          }
				          
				                      /**
				                       * Slot 13 accessor table getter.
				                       */
				                      static com.google.protobuf.GeneratedMessage.FieldAccessorTable
					           getMessageFieldTable13(){
				               return internal_static_modalstr_t_RestGetApplicationPolicyResponseMessage_fieldAccessorTable;
				                 }
				  		        
				  		        
			                 /**
			                  * Slot 14 descriptor getter.
			                  */
			                 static com.google.protobuf.Descriptors.Descriptor
			                  getMessageDescriptor14(){
					          return internal_static_modalstr_t_RestGetPolicyInfoMessage_descriptor;
				         }
				         
			          /**
			           * Slot 14 accessor table getter.
			           */
			          static com.google.protobuf.GeneratedMessage.FieldAccessorTable
					       getMessageFieldTable14(){
				        return internal_static_modalstr_t_RestGetPolicyInfoMessage_fieldAccessorTable;
				        }
		          
		          /**
		           * Slot 15 descriptor getter.
		           */
		          static com.google.protobuf.Descriptors.Descriptor
		              getMessageDescriptor15(){
                  return internal_static_modalstr_t_RestGetApplicationHealthRequestMessage_descriptor;
		      }
				          
	      /**
	       * Slot 15 accessor table getter, null before setMessageFieldTable15.
	       */
	      static com.google.protobuf.GeneratedMessage.FieldAccessorTable
				         getMessageFieldTable15(){
			        return internal_static_modalstr_t_RestGetApplicationHealthRequestMessage_fieldAccessorTable;
			        }

              /**
               * Slot 16 descriptor getter.
               */
              static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor16(){
			          return internal_static_modalstr_t_RestGetApplicationHealthResponseMessage_descriptor;
			      }
				    
				    /**
				     * Slot 16 accessor table getter.
				     */
				    static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   				   getMessageFieldTable16(){
                  return internal_static_modalstr_t_RestGetApplicationHealthResponseMessage_fieldAccessorTable;
              }	     

              /**
               * Slot 17 descriptor getter.
               */
              static com.google.protobuf.Descriptors.Descriptor
              getMessageDescriptor17(){
			          return internal_static_modalstr_t_RestActionSummariesMessage_descriptor;
			      }
				    
				    /**
				     * Slot 17 accessor table getter.
				     */
				    static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   				   getMessageFieldTable17(){
                  return internal_static_modalstr_t_RestActionSummariesMessage_fieldAccessorTable;
              }

				  /**
				   * Slot 18 descriptor getter, null until its setter runs.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor18(){
					  return internal_static_modalstr_t_RestEvaluatePolicyMessage_descriptor;
				  }
				  
				  /**
				   * Slot 18 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   				   getMessageFieldTable18(){
	                 return internal_static_modalstr_t_RestEvaluatePolicyMessage_fieldAccessorTable;
	             }	     

				  /**
				   * Slot 19 descriptor getter.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor19(){
					  return internal_static_modalstr_t_RestEvaluatePolicyResponseMessage_descriptor;
				  }

				  /**
				   * Slot 19 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable
						  getMessageFieldTable19(){
					  return internal_static_modalstr_t_RestEvaluatePolicyResponseMessage_fieldAccessorTable;
				  }	  


				  /**
				   * Slot 20 descriptor getter.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor20(){
					  return internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationRequestMessage_descriptor;
				  }

				  /**
				   * Slot 20 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   			  getMessageFieldTable20(){
	                 return internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationRequestMessage_fieldAccessorTable;
	            }

				/**
				 * Slot 21 descriptor getter, null before setMessageDescriptor21.
				 */
				static com.google.protobuf.Descriptors.Descriptor
				getMessageDescriptor21(){
					return internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationResponseMessage_descriptor;
				}

				/**
				 * Slot 21 accessor table getter.
				 */
				static com.google.protobuf.GeneratedMessage.FieldAccessorTable
				      getMessageFieldTable21(){
					return internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationResponseMessage_fieldAccessorTable;
			    }	


				  /**
				   * Slot 22 descriptor getter.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor22(){
					  return internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListRequestMessage_descriptor;
				  }

				  /**
				   * Slot 22 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   			  getMessageFieldTable22(){
	                 return internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListRequestMessage_fieldAccessorTable;
	            }


				  /**
				   * Slot 23 descriptor getter.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor23(){
					  return internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListResponseMessage_descriptor;
				  }

				  /**
				   * Slot 23 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   			  getMessageFieldTable23(){
	                 return internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListResponseMessage_fieldAccessorTable;
	            }

				  /**
				   * Slot 24 descriptor getter, null until setMessageDescriptor24 runs.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor24(){
					  return internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListRequestMessage_descriptor;
				  }

				  /**
				   * Slot 24 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   			  getMessageFieldTable24(){
	                 return internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListRequestMessage_fieldAccessorTable;
	            }

				  /**
				   * Slot 25 descriptor getter, the last one backed by a message-named field.
				   */
				  static com.google.protobuf.Descriptors.Descriptor
				  getMessageDescriptor25(){
					  return internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListResponseMessage_descriptor;
				  }

				  /**
				   * Slot 25 accessor table getter.
				   */
				  static com.google.protobuf.GeneratedMessage.FieldAccessorTable 
	   			  getMessageFieldTable25(){
	                 return internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListResponseMessage_fieldAccessorTable;
	            }

  /**
   * From slot 26 on, each getter reads a plainly numbered field. Each still returns null until the
   * matching setter has stored a value.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor26() {
      return messageDescriptor26;
  }

  /**
   * Slot 26 accessor table getter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable26() {
      return messageFieldTable26;
  }

  /**
   * Slot 27 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor27() {
      return messageDescriptor27;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable27() {
      return messageFieldTable27;
  }

  /**
   * Slot 28 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor28() {
      return messageDescriptor28;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable28() {
      return messageFieldTable28;
  }

  /**
   * Slot 29 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor29() {
      return messageDescriptor29;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable29() {
      return messageFieldTable29;
  }

  /**
   * Slot 30 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor30() {
      return messageDescriptor30;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable30() {
      return messageFieldTable30;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor31() {
      return messageDescriptor31;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable31() {
      return messageFieldTable31;
  }

  /**
   * Slot 32 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor32() {
      return messageDescriptor32;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable32() {
      return messageFieldTable32;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor33() {
      return messageDescriptor33;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable33() {
      return messageFieldTable33;
  }

  /**
   * Slot 34 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor34() {
      return messageDescriptor34;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable34() {
      return messageFieldTable34;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor35() {
      return messageDescriptor35;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable35() {
      return messageFieldTable35;
  }

  /**
   * Slot 36 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor36() {
      return messageDescriptor36;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable36() {
      return messageFieldTable36;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor37() {
      return messageDescriptor37;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable37() {
      return messageFieldTable37;
  }

  /**
   * Slot 38 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor38() {
      return messageDescriptor38;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable38() {
      return messageFieldTable38;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor39() {
      return messageDescriptor39;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable39() {
      return messageFieldTable39;
  }

  /**
   * Slot 40 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor40() {
      return messageDescriptor40;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable40() {
      return messageFieldTable40;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor41() {
      return messageDescriptor41;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable41() {
      return messageFieldTable41;
  }

  /**
   * Slot 42 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor42() {
      return messageDescriptor42;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable42() {
      return messageFieldTable42;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor43() {
      return messageDescriptor43;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable43() {
      return messageFieldTable43;
  }

  /**
   * Slot 44 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor44() {
      return messageDescriptor44;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable44() {
      return messageFieldTable44;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor45() {
      return messageDescriptor45;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable45() {
      return messageFieldTable45;
  }

  /**
   * Slot 46 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor46() {
      return messageDescriptor46;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable46() {
      return messageFieldTable46;
  }

  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor47() {
      return messageDescriptor47;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable47() {
      return messageFieldTable47;
  }

  /**
   * Slot 48 descriptor getter.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor48() {
      return messageDescriptor48;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable48() {
      return messageFieldTable48;
  }

  /**
   * Slot 49 descriptor getter, the highest slot. There is no bounds check or lookup by number, so
   * a slot beyond 49 needs its own field and methods.
   */
  static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor49() {
      return messageDescriptor49;
  }

  /**
   * Slot 49 accessor table getter, the last getter in the class.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable getMessageFieldTable49() {
      return messageFieldTable49;
  }

  /**
   * Stores the reference that getDescriptor returns from then on and hands the same reference
   * back. Passing null makes getDescriptor return null again, and a later call replaces the
   * earlier value.
   */
  static com.google.protobuf.Descriptors.FileDescriptor setFileDescriptor(com.google.protobuf.Descriptors.FileDescriptor value) {
      descriptor = value;
      return value;
  }

  /**
   * Fills slot 1's descriptor and returns it, so a caller can store and use the value in one
   * expression. A second call overwrites the first value.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor1(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestAuthenticationServMessage_descriptor = value;
      return value;
  }

  /**
   * Fills slot 1's accessor table. It doesn't check that the table matches the slot 1 descriptor;
   * the caller has to keep the pair consistent.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable1(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestAuthenticationServMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 2 descriptor setter, which returns its argument unchanged.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor2(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestAuthenticationResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 2 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable2(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestAuthenticationResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 3 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor3(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetWebViewDataByDWIDServMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 3 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable3(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetWebViewDataByDWIDServMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 4 descriptor setter, which returns the stored value.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor4(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetOverallAppHealthByExtDWIDServMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 4 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable4(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetOverallAppHealthByExtDWIDServMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 5 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor5(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetOverallApplicationHealthByExtDWIDResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 5 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable5(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetOverallApplicationHealthByExtDWIDResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 6 descriptor setter. Storing null puts the slot back to its initial state.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor6(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetServicesByApplicationIDServMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 6 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable6(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetServicesByApplicationIDServMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 7 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor7(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetServicesByApplicationIDResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 7 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable7(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetServicesByApplicationIDResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 8 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor8(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestServicesMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 8 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable8(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestServicesMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 9 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor9(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetServiceOverallHealthByIDServMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 9 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable9(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetServiceOverallHealthByIDServMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 10 descriptor setter, which returns its argument.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor10(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestHealthMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 10 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable10(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestHealthMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 11 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor11(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetServiceOverallHealthByIDResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 11 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable11(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetServiceOverallHealthByIDResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 12 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor12(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetApplicationPolicyRequestMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 12 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable12(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetApplicationPolicyRequestMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 13 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor13(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetApplicationPolicyResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 13 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable13(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetApplicationPolicyResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 14 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor14(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetPolicyInfoMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 14 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable14(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetPolicyInfoMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 15 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor15(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetApplicationHealthRequestMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 15 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable15(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetApplicationHealthRequestMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 16 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor16(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetApplicationHealthResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 16 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable16(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetApplicationHealthResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 17 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor17(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestActionSummariesMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 17 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable17(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestActionSummariesMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 18 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor18(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestEvaluatePolicyMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 18 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable18(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestEvaluatePolicyMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 19 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor19(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestEvaluatePolicyResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 19 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable19(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestEvaluatePolicyResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 20 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor20(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationRequestMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 20 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable20(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationRequestMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 21 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor21(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 21 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable21(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestEvaluateTriggeredPolicyInViolationResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 22 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor22(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListRequestMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 22 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable22(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListRequestMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 23 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor23(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 23 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable23(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetAppHealthByExtDwIdDwIdListResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 24 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor24(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListRequestMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 24 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable24(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListRequestMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Slot 25 descriptor setter, the last one writing a message-named field.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor25(com.google.protobuf.Descriptors.Descriptor value) {
      internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListResponseMessage_descriptor = value;
      return value;
  }

  /**
   * Slot 25 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable25(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      internal_static_modalstr_t_RestGetAppHealthByApplicationIdDwIdListResponseMessage_fieldAccessorTable = value;
      return value;
  }

  /**
   * Setters for slots 26 to 49 write the plainly numbered fields. Like the earlier ones, each
   * returns its argument and overwrites any earlier value without a check.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor26(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor26 = value;
      return value;
  }

  /**
   * Slot 26 accessor table setter.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable26(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable26 = value;
      return value;
  }

  /**
   * Slot 27 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor27(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor27 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable27(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable27 = value;
      return value;
  }

  /**
   * Slot 28 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor28(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor28 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable28(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable28 = value;
      return value;
  }

  /**
   * Slot 29 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor29(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor29 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable29(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable29 = value;
      return value;
  }

  /**
   * Slot 30 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor30(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor30 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable30(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable30 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor31(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor31 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable31(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable31 = value;
      return value;
  }

  /**
   * Slot 32 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor32(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor32 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable32(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable32 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor33(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor33 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable33(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable33 = value;
      return value;
  }

  /**
   * Slot 34 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor34(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor34 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable34(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable34 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor35(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor35 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable35(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable35 = value;
      return value;
  }

  /**
   * Slot 36 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor36(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor36 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable36(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable36 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor37(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor37 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable37(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable37 = value;
      return value;
  }

  /**
   * Slot 38 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor38(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor38 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable38(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable38 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor39(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor39 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable39(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable39 = value;
      return value;
  }

  /**
   * Slot 40 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor40(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor40 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable40(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable40 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor41(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor41 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable41(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable41 = value;
      return value;
  }

  /**
   * Slot 42 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor42(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor42 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable42(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable42 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor43(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor43 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable43(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable43 = value;
      return value;
  }

  /**
   * Slot 44 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor44(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor44 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable44(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable44 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor45(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor45 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable45(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable45 = value;
      return value;
  }

  /**
   * Slot 46 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor46(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor46 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable46(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable46 = value;
      return value;
  }

  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor47(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor47 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable47(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable47 = value;
      return value;
  }

  /**
   * Slot 48 descriptor setter.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor48(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor48 = value;
      return value;
  }

  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable48(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable48 = value;
      return value;
  }

  /**
   * Slot 49 descriptor setter, which returns its argument.
   */
  static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor49(com.google.protobuf.Descriptors.Descriptor value) {
      messageDescriptor49 = value;
      return value;
  }

  /**
   * Slot 49 accessor table setter, the last setter in the class.
   */
  static com.google.protobuf.GeneratedMessage.FieldAccessorTable setMessageFieldTable49(com.google.protobuf.GeneratedMessage.FieldAccessorTable value) {
      messageFieldTable49 = value;
      return value;
  }
    		
  /**
   * Private and empty, so no instance is ever created and all state lives in the static fields.
   */
  private RestApiProto() 
  {
	}
}
