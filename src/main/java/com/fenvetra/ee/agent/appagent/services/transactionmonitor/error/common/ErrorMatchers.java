/*
 * Builds ErrorMatchGroup instances from an array of error patterns and an optional parallel array
 * of StringMatch values, keying each group by a prefix cut from its pattern. It records in
 * anyMatch whether any addPattern call reported true. Matches pair with patterns by index, so the
 * two arrays must line up. All the work happens in the constructor, and getAnyMatch only reads the
 * result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;

public class ErrorMatchers {
   /**
    * Keyed by pattern prefix, so patterns that share a prefix go into the same group.
    */
   HashMap<String, ErrorMatchGroup> groups;
   boolean anyMatch;
   private static final String[] messageParts;

   public ErrorMatchers(String[] patterns, StringMatch[] matches) {
      boolean breakLoops = AgentFlags.breakLoops;
      this.groups = new HashMap<>(1);
      this.anyMatch = false;
      if(patterns != null) {
         // An empty matches array is treated as no array, so the patterns are added with a null
         // match instead of failing the length check below.
         if(matches != null && matches.length == 0) {
            matches = null;
         }

         // For example, three patterns with two matches throw, and the message is built from both
         // lengths.
         if(matches != null && patterns.length != matches.length) {
            throw new IllegalArgumentException(messageParts[0] + patterns.length + messageParts[2] + matches.length + messageParts[1]);
         }

         int index = 0;

         while(index < patterns.length) {
            StringMatch match = null;
            // Null entries are replaced in the caller's own array, so the substring call below
            // always gets a non-null string.
            if(patterns[index] == null) {
               patterns[index] = "";
            }

            int end = patterns[index].indexOf("");
            // When the search finds nothing, the whole pattern becomes the group key.
            if(end < 0) {
               end = patterns[index].length();
            }

            String prefix = patterns[index].substring(0, end);
            if(matches != null) {
               match = matches[index];
            }

            ErrorMatchGroup group = this.groups.get(prefix);
            addToGroup: {
               if(group == null) {
                  group = new ErrorMatchGroup();
                  if(group.addPattern(patterns[index], match)) {
                     this.anyMatch = true;
                  }

                  this.groups.put(prefix, group);
                  if(!breakLoops) {
                     break addToGroup;
                  }
               }

               if(group.addPattern(patterns[index], match)) {
                  this.anyMatch = true;
               }
            }

            ++index;
            if(breakLoops) {
               break;
            }
         }

      }
   }

   public boolean getAnyMatch() {
      return this.anyMatch;
   }

   static {
      // These parts make up the length-mismatch exception text and are used in the order 0, 2, 1
      // around the two lengths.
      String[] parts = new String[3];
      parts[0] = decode("");
      parts[1] = decode("");
      parts[2] = decode("");
      messageParts = parts;
   }

   // XOR-decodes an obfuscated string constant with a five-byte key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      // The key repeats every five characters, so position 7 takes the case-2 key because 7 % 5 =
      // 2. Since XOR undoes itself, running the result through again restores the input, and
      // interning makes equal results share one instance.
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 123;
            break;
         case 1:
            key = 57;
            break;
         case 2:
            key = 66;
            break;
         case 3:
            key = 60;
            break;
         default:
            key = 120;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
