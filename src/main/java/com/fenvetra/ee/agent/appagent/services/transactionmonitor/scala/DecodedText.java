/*
 * Holds one constant text. The static block unmasks it once by XORing each char with a key chosen
 * by position (57, 37, 86, 123, 20, repeating every five chars) and interns it; toString returns
 * that text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class DecodedText {

   private static final String text;

   @Override
   public String toString() {
      return text;
   }

   static {
      char[] chars = "".toCharArray();
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char ch = chars[index];
         switch(index % 5) {
         case 0:
            ch = (char)(ch ^ 57);
            break;
         case 1:
            ch = (char)(ch ^ 37);
            break;
         case 2:
            ch = (char)(ch ^ 86);
            break;
         case 3:
            ch = (char)(ch ^ 123);
            break;
         default:
            ch = (char)(ch ^ 20);
         }

         chars[index] = ch;
      }

      text = (new String(chars)).intern();
   }
}
