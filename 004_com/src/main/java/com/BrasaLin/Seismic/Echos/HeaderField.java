/*
 * Holds one header field's name, description, units and data type, built either straight from a
 * DataType or by parsing text columns. The text constructor maps the type text to a DataType by
 * comparing it with entries of a string table that the static block decodes once, when the class
 * loads, through decode.
 */
package com.BrasaLin.Seismic.Echos;

import com.SoldeBex.Data.DataType;

public class HeaderField {

   private static final String[] strings;

   // Decodes the encoded string table.
   static {
      String[] decoded = new String[4];
      int count = decode(decoded, 0, "", 7, 35);
      decode(decoded, count, "", 15, 105);
      strings = decoded;
   }
   
   public HeaderField(String name, String description, DataType type) {
      this.name = name;
      this.description = description;
      this.type = type;
   }
   
   /**
    * All four inputs are trimmed before use. Type text that matches none of the three table
    * entries keeps the Int default, and the only other effect is a printed message ending with the
    * unmatched text.
    */
   public HeaderField(String name, String typeStr, String units, String description) {
      this.name = name.trim();
      this.description= description.trim();
      this.units = units.trim();
      typeStr = typeStr.trim();
      
      type = DataType.Int;
      
      if (typeStr.equals(strings[0])) {
         type = DataType.Int;
         return;
      }
      if (typeStr.equals(strings[3])) {
         type = DataType.Float;
         return;
      }
      if (typeStr.equals(strings[1])) {
         type = DataType.Double;
         return;
      }
      
      System.out.println(strings[2] + typeStr);

   }
   
   public String name = "";
   public DataType type = DataType.Int;
   public String description = "";
   public String units = "";
   
   // Each segment of the data is preceded by its length, except the first one whose length is given.
   private static int decode(String[] target, int count, String data, int length, int key) {
      // Position starts at -1 so the first increment lands on index 0. On later segments the same
      // increment steps past the length character just read.
      int position = -1;
      while (true) {
         position++;
         char[] chars = data.substring(position, position + length).toCharArray();
         for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
               case 0:
                  mask = 113;
                  break;
               case 1:
                  mask = 53;
                  break;
               case 2:
                  mask = 110;
                  break;
               case 3:
                  mask = 87;
                  break;
               case 4:
                  mask = 76;
                  break;
               case 5:
                  mask = 44;
                  break;
               default:
                  mask = 49;
                  break;
            }
            // Each character is XORed with the call's key combined with a mask picked by its place
            // in the segment, cycling through seven masks.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
         }
         // Strings fill consecutive slots, and the returned count tells the next call where to
         // continue.
         target[count++] = new String(chars).intern();
         position += length;
         if (position >= data.length()) {
            return count;
         }
         length = data.charAt(position);
      }
   }

}
