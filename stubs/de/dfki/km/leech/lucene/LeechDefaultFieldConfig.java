// Stand-in for the maker's default field configuration of the same name, which is not to be had.
package de.dfki.km.leech.lucene;

import de.dfki.inquisition.lucene.FieldConfig;

import org.apache.lucene.document.TextField;

/**
 * Fields that fieldName2FieldType doesn't name are stored, tokenized text.
 */
public class LeechDefaultFieldConfig extends FieldConfig
{
   public LeechDefaultFieldConfig()
   {
      m_defaultFieldType = TextField.TYPE_STORED;
   }
}
