/*
 * A serializable record of a vocabulary entity: an id, a display label, and lists of types and
 * synonyms. Equality and hashing rest on the id alone, so two entities with one id but different
 * labels or types are equal and hash alike.
 */
package dfki.km.tweekreco.ner;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class Entity implements Serializable
{

   private static final long serialVersionUID = 5725432679911299936L;
   public String id = "";
   public String label = "";
   public List<String> types = new LinkedList<String>();
   public List<String> synonyms = new LinkedList<String>();

   public Entity()
   {
   }

   public Entity(String id)
   {
      this.id = id;
   }

   public Entity(String id, String label, Collection<String> synonyms, Collection<String> types)
   {
      this.id = id;
      this.label = label;
      // The given collections' elements are copied into this entity's own lists, so later changes
      // to the arguments do not reach it.
      this.synonyms.addAll(synonyms);
      this.types.addAll(types);
   }

   public String toString()
   {
      return label + "(" + synonyms + ") - " + id + "(" + types + ")";
   }

   public boolean equals(Object obj)
   {
      Entity casted = (Entity) obj;

      return id.equals(casted.id);
   }

   public int hashCode()
   {
      return id.hashCode();
   }

}
