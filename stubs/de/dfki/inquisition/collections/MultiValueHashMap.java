// Stand-in for the maker's multi-value hash map of the same name, which is not to be had.
package de.dfki.inquisition.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MultiValueHashMap<K, V> extends MultiValueMap<K, V>
{
   public MultiValueHashMap()
   {
      super(new HashMap<K, Collection<V>>());
   }

   /**
    * A copy of source whose value collections are of valueCollectionClass.
    */
   @SuppressWarnings("rawtypes")
   public MultiValueHashMap(MultiValueTreeMap<K, V> source, Class<? extends Collection> valueCollectionClass)
   {
      this();
      m_valueCollectionClass = valueCollectionClass;
      for (Map.Entry<K, V> entry : source.entryList())
         add(entry.getKey(), entry.getValue());
   }

   public Map<K, Collection<V>> internalHashMap()
   {
      return m_map;
   }
}
