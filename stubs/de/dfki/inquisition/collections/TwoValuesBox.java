// Stand-in for the maker's pair class of the same name, which is not to be had.
package de.dfki.inquisition.collections;

public class TwoValuesBox<A, B>
{
   protected A m_first;
   protected B m_second;

   public TwoValuesBox(A first, B second)
   {
      m_first = first;
      m_second = second;
   }

   public A getFirst()
   {
      return m_first;
   }

   public B getSecond()
   {
      return m_second;
   }
}
