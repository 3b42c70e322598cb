// Stand-in for the maker's JSON object parser of the same name, which is not to be had. It hands
// the reading on to jackson-core's streaming parser.
package de.dfki.inquisition.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import de.dfki.inquisition.collections.MultiValueTreeMap;

import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Reads a JSON array of objects, one object at a time, and hands the leaf values of each object
 * (numbers and booleans as their text) in one map to a handler. A value's key is its attribute
 * name, the name of its array for array items; with setAttPathsInsteadOfAttNames, it is its path
 * from the object, every array index written as [0], e.g. "$[0].aliases.en[0].value".
 */
public class JsonObjectParser
{
   public interface JsonObjectHandler
   {
      void handleMetadata(MultiValueTreeMap<String, String> hsAttName2Value) throws Exception;
   }

   protected boolean m_bShowHandledMetadata = false;
   protected int m_iSkipValuesBeyondExtractPathHops = Integer.MAX_VALUE;
   protected boolean m_bAttPathsInsteadOfAttNames = false;

   /**
    * Logs each map before it is handed on.
    */
   public JsonObjectParser setShowHandledMetadata(boolean bShowHandledMetadata)
   {
      m_bShowHandledMetadata = bShowHandledMetadata;
      return this;
   }

   /**
    * The hops of a value are the objects it lies in below the array's object, arrays not counted:
    * "$[0].labels.en.value" has 2, "$[0].claims.P31[0].mainsnak.datavalue.value.numeric-id" 5.
    * Values with more hops than this are left out.
    */
   public JsonObjectParser setSkipValuesBeyondExtractPathHops(int iHops)
   {
      m_iSkipValuesBeyondExtractPathHops = iHops;
      return this;
   }

   public JsonObjectParser setAttPathsInsteadOfAttNames(boolean bAttPathsInsteadOfAttNames)
   {
      m_bAttPathsInsteadOfAttNames = bAttPathsInsteadOfAttNames;
      return this;
   }

   public void parse(InputStream jsonInputStream, JsonObjectHandler handler) throws Exception
   {
      JsonParser parser = new JsonFactory().createParser(jsonInputStream);
      try
      {
         if (parser.nextToken() != JsonToken.START_ARRAY)
            throw new JsonParseException(parser, "a JSON array of objects is expected");

         while (parser.nextToken() == JsonToken.START_OBJECT)
         {
            MultiValueTreeMap<String, String> hsAttName2Value = new MultiValueTreeMap<String, String>();
            readObject(parser, "$[0]", 0, hsAttName2Value);

            if (m_bShowHandledMetadata)
               Logger.getLogger(JsonObjectParser.class.getName()).info("handle " + hsAttName2Value.entryList());
            handler.handleMetadata(hsAttName2Value);
         }
      }
      finally
      {
         parser.close();
      }
   }

   /**
    * Reads the object the parser stands at; its values have iHops hops.
    */
   protected void readObject(JsonParser parser, String strPath, int iHops, MultiValueTreeMap<String, String> hsAttName2Value) throws Exception
   {
      while (parser.nextToken() == JsonToken.FIELD_NAME)
      {
         String strName = parser.getCurrentName();
         parser.nextToken();
         readValue(parser, strPath + "." + strName, strName, iHops, hsAttName2Value);
      }
   }

   protected void readValue(JsonParser parser, String strPath, String strName, int iHops, MultiValueTreeMap<String, String> hsAttName2Value) throws Exception
   {
      JsonToken token = parser.getCurrentToken();
      if (token == JsonToken.START_OBJECT)
      {
         if (iHops + 1 > m_iSkipValuesBeyondExtractPathHops)
            parser.skipChildren();
         else
            readObject(parser, strPath, iHops + 1, hsAttName2Value);
      }
      else if (token == JsonToken.START_ARRAY)
      {
         while (parser.nextToken() != JsonToken.END_ARRAY)
            readValue(parser, strPath + "[0]", strName, iHops, hsAttName2Value);
      }
      else if (token != JsonToken.VALUE_NULL)
         hsAttName2Value.add(m_bAttPathsInsteadOfAttNames ? strPath : strName, parser.getText());
   }
}
