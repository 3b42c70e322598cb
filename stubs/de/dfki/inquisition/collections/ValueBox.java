// Stand-in for the maker's mutable holder class of the same name, which is not to be had.
package de.dfki.inquisition.collections;

public class ValueBox<T>
{
   protected T m_value;

   public ValueBox(T value)
   {
      m_value = value;
   }

   public T getValue()
   {
      return m_value;
   }

   public void setValue(T value)
   {
      m_value = value;
   }
}
