// Stand-in for the maker's multi-value tree map of the same name, which is not to be had. The values
// of a key are kept in a LinkedList.
package de.dfki.inquisition.collections;

import java.util.Collection;
import java.util.TreeMap;

public class MultiValueTreeMap<K, V> extends MultiValueMap<K, V>
{
   public MultiValueTreeMap()
   {
      super(new TreeMap<K, Collection<V>>());
   }

   /**
    * The first value of the key, or null when the key has none.
    */
   public V getFirst(K key)
   {
      Collection<V> colValues = m_map.get(key);
      if (colValues == null || colValues.isEmpty())
         return null;
      return colValues.iterator().next();
   }

   /**
    * Removes the key and gives its values, or null when the key is absent.
    */
   public Collection<V> remove(K key)
   {
      return m_map.remove(key);
   }
}
