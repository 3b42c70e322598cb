/*
 * A serializable match of a vocabulary label in a text: the label found, the text that triggered
 * it, that text's part-of-speech tag, and its start and end offsets.
 */
package dfki.km.tweekreco.ner;

import java.io.Serializable;

public class EntityLabel implements Serializable
{

   private static final long serialVersionUID = 4497388871047204133L;
   public String label;
   public String textTrigger;
   public String textTriggerTermPOS;
   public int startOffset;
   public int endOffset;

   public EntityLabel()
   {
   }

   public EntityLabel(String label, String textTrigger)
   {
      super();
      this.label = label;
      this.textTrigger = textTrigger;
   }

   /**
    * Only the label takes part in hashing and equality, so matches of one label at different
    * offsets count as equal; a null label hashes to 0.
    */
   public int hashCode()
   {
      if (label == null)
         return 0;
      return label.hashCode();
   }

   public boolean equals(Object obj)
   {
      EntityLabel casted = (EntityLabel) obj;

      if (label == null)
      {
         if (casted.label == null)
            return true;

         return false;
      }

      return label.equals(casted.label);
   }

   @Override
   public String toString()
   {
      return "[" + label + ", from '" + textTrigger + "'(" + textTriggerTermPOS + ")]" + startOffset + "-" + endOffset;
   }
}
