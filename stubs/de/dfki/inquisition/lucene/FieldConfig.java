// Stand-in for the maker's Lucene field configuration of the same name, which is not to be had:
// which Lucene field type each field gets, and the analyzer that goes with it.
package de.dfki.inquisition.lucene;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.util.Version;

public class FieldConfig
{
   public HashMap<String, FieldType> fieldName2FieldType = new HashMap<String, FieldType>();

   /**
    * The type of the fields that fieldName2FieldType doesn't name.
    */
   protected FieldType m_defaultFieldType;

   /**
    * Fields of a type that isn't tokenized are analyzed as one keyword, all others with a
    * StandardAnalyzer.
    */
   public Analyzer createAnalyzer()
   {
      HashMap<String, Analyzer> hsField2Analyzer = new HashMap<String, Analyzer>();
      for (Map.Entry<String, FieldType> field2Type : fieldName2FieldType.entrySet())
         if (!field2Type.getValue().tokenized())
            hsField2Analyzer.put(field2Type.getKey(), new KeywordAnalyzer());

      return new PerFieldAnalyzerWrapper(new StandardAnalyzer(Version.LUCENE_CURRENT), hsField2Analyzer);
   }

   public Field createField(String strName, String strValue)
   {
      FieldType fieldType = fieldName2FieldType.get(strName);
      if (fieldType == null)
         fieldType = m_defaultFieldType;

      return new Field(strName, strValue, fieldType);
   }
}
