// Part of the stand-ins for the maker's multi-value maps (MultiValueHashMap, MultiValueTreeMap),
// which are not to be had: what both of them share.
package de.dfki.inquisition.collections;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A map from a key to a collection of values, the collections being of m_valueCollectionClass.
 */
public abstract class MultiValueMap<K, V>
{
   protected Map<K, Collection<V>> m_map;

   @SuppressWarnings("rawtypes")
   protected Class<? extends Collection> m_valueCollectionClass = LinkedList.class;

   protected MultiValueMap(Map<K, Collection<V>> map)
   {
      m_map = map;
   }

   @SuppressWarnings("unchecked")
   public void add(K key, V value)
   {
      Collection<V> colValues = m_map.get(key);
      if (colValues == null)
      {
         try
         {
            colValues = m_valueCollectionClass.getDeclaredConstructor().newInstance();
         }
         catch (ReflectiveOperationException e)
         {
            throw new IllegalStateException(e);
         }
         m_map.put(key, colValues);
      }
      colValues.add(value);
   }

   /**
    * One entry for each value, in the order of the keys and of their values.
    */
   public List<Map.Entry<K, V>> entryList()
   {
      List<Map.Entry<K, V>> lEntries = new LinkedList<Map.Entry<K, V>>();
      for (Map.Entry<K, Collection<V>> key2Values : m_map.entrySet())
         for (V value : key2Values.getValue())
            lEntries.add(new AbstractMap.SimpleEntry<K, V>(key2Values.getKey(), value));

      return lEntries;
   }
}
