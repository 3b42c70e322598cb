// Stand-in for the maker's string utility class of the same name, which is not to be had.
package de.dfki.inquisition.text;

public class StringUtils
{
   public static boolean nullOrWhitespace(String strText)
   {
      return strText == null || strText.trim().isEmpty();
   }

   /**
    * Writes the number with grouped thousands, e.g. 1234567 becomes "1,234,567".
    */
   public static String beautifyNumber(long lNumber)
   {
      return String.format("%,d", lNumber);
   }
}
