// Stand-in for the maker's collection utility class of the same name, which is not to be had.
package de.dfki.inquisition.collections;

import java.util.Arrays;
import java.util.HashSet;

public class CollectionUtilz
{
   @SafeVarargs
   public static <T> T[] createArray(T... values)
   {
      return values;
   }

   @SafeVarargs
   public static <T> HashSet<T> createHashSet(T... values)
   {
      return new HashSet<T>(Arrays.asList(values));
   }
}
