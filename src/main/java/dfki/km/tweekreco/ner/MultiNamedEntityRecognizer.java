/*
 * Routes named-entity requests to one recognizer per vocabulary, keyed by a vocabulary id. init
 * scans the working directory prepared by GlobalConstants and builds a NamedEntityRecognizer for
 * each subdirectory holding an entry named index. The query methods look the recognizer up by id,
 * throw a RuntimeException naming the id if it is absent, and delegate, mostly turning the
 * returned lists into arrays. init has to run before any query, and close or destroy shuts the
 * loaded recognizers down.
 */
package dfki.km.tweekreco.ner;

import de.dfki.delight.common.Documentation;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.tika.language.LanguageIdentifier;

public class MultiNamedEntityRecognizer
{

   /**
    * Demo run: loads every vocabulary, then on a fixed German sample text against vocabulary "ger"
    * lists label matches, full entity matches (up to 1000, no type set given), and the description
    * terms of each match.
    */
   @Documentation(hide = true)
   public static void main(String[] args) throws Exception
   {
      MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer();
      // The constructor alone leaves the recognizer map empty, so without init every query below
      // would fail with "not found".
      recognizer.init();

      String strQueryText = "Dogma mit Kevin Smith ist einer meiner Lieblingsfilme. " + "Genau wie Die fabelhafte Welt der Amelie. " + "Es ist schon geil.";

      System.out.println("searching for entities inside:\n" + strQueryText);

      String strVocabulary = "ger";
      boolean bFuzzy = false;
      boolean bStopwordRemoval = false;
      EntityLabel[] sEntityLabels = recognizer.recognizeNamedEntityLabels(strVocabulary, strQueryText, bFuzzy, bStopwordRemoval);
      System.out.println("\n\nEntity labels: " + Arrays.toString(sEntityLabels));

      // Resolves to the six-argument overload, which fixes ignoreAllHighFrqTerms to false; the
      // null type set is handed on to the recognizer as is.
      NerEntity[] sEntities = recognizer.recognizeNamedEntities(strVocabulary, strQueryText, bFuzzy, bStopwordRemoval, null, 1000);
      System.out.println("\nEntities: ");
      for (NerEntity entity : sEntities)
         System.out.println("   " + entity.score + ": " + entity);

      System.out.println("\nEntities with description terms");
      for (NerEntity entity : sEntities)
         System.out.println("   " + entity + ": " + recognizer.getEntityDescriptionTerms(strVocabulary, entity.id));

      // Looks up description terms for one fixed entity id, independent of the matches printed
      // above.
      System.out.println(recognizer.getEntityDescriptionTerms(strVocabulary, "http://rdf.freebase.com/ns/m.059wmcm"));
   }

   /**
    * Vocabulary id, which is the subdirectory name, mapped to its recognizer; filled only by init
    * and read by every query method.
    */
   protected HashMap<String, NamedEntityRecognizer> m_hsId2Recognizer = new HashMap<String, NamedEntityRecognizer>();

   @Documentation(hide = true)
   public void close() throws IOException
   {
      // An IOException from one recognizer's close ends the loop and propagates to the caller.
      for (NamedEntityRecognizer reco : m_hsId2Recognizer.values())
         reco.close();
   }

   /**
    * Container shutdown hook: wraps close with a start and an end log line; the end line is
    * skipped when close throws.
    */
   @PreDestroy
   public void destroy() throws IOException
   {
      Logger.getLogger(NamedEntityRecognizer.class.getName()).info("Shutting down named entity recognition service...");
      close();
      Logger.getLogger(NamedEntityRecognizer.class.getName()).info("...finished");
   }

   @Documentation("<hr><br>Tries to detect the language of a text. Supported languages are:\n<br>" +
         "[ro, ca, no, hu, lt, th, de, fi, sv, fr, be, sl, sk, uk, da, is, it, gl, el, pl, pt, eo, en, ru, et, es, nl]\n<br>" +
         "<br>Example: detectLanguage?text2check=L\u00FCgen haben kurze Beine, aber lange Nasen.\n=> de")
   public String detectLanguage(String text2check)
   {
      // Tika's LanguageIdentifier profiles the whole text on construction, and getLanguage returns
      // its best-matching language code, e.g. "de" for the German example above.
      LanguageIdentifier identifier = new LanguageIdentifier(text2check);
      return identifier.getLanguage();
   }

   @Documentation("<hr><br>Disambiguate an entity label. The disambiguation will be performed with text similarity calculation between the given label description and the entity descriptions in the vocabulary.<br>" +
         "<br>Example: disambiguate?vocabularyId=de&entityLabel=Am%C3%A9lie%20Poulain&text2Check=franz%C3%B6sischer%20Spielfilm%20von%20Jean-Pierre%20Jeunet&entityTypes=[]&maxResults=2<br>" +
         "=> [ ... ,{\"score\":1.2789862,\"id\":\"http://rdf.freebase.com/ns/m.059wmcm\",\"label\":\"Am\u00E9lie Poulain\",\"types\":[\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Amelie\"]}]" +
         "<br>entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned."
   )
   public NerEntity[] disambiguate(String vocabularyId, String entityLabel, String text2Check, Set<String> entityTypes, int maxResults) throws IOException, ParseException
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      // An unknown id yields a RuntimeException naming it instead of a null result; every
      // vocabulary lookup below uses this same guard.
      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // All arguments go to the recognizer unchanged; its result list is copied into an array, so
      // no candidates give a zero-length array.
      return recognizer.disambiguate(entityLabel, text2Check, entityTypes, maxResults).toArray(new NerEntity[0]);
   }

   @Documentation("<hr><br>Get the base attributes of an entity by a given id. (id, label, types, synonyms).<br>" +
         "<br>Example: getEntity?vocabularyId=de&entityID=http://rdf.freebase.com/ns/m.0g01s<br>")
   public NerEntity getEntity(String vocabularyId, String entityID) throws IOException
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // Returns the recognizer's entity object directly, without copying or conversion.
      return recognizer.getEntity(entityID);
   }

   @Documentation("<hr><br>Get specific attributes of an entity by a given id<br>" +
         "<br>Example: getEntityAttributes?vocabularyId=de&entityID=http://rdf.freebase.com/ns/m.0g01s&entityAtts2Load=[\"description\",\"id\"]<br>=>" +
         "   Hobbit")
   public Map<String, Collection<String>> getEntityAttributes(String vocabularyId, String entityID, Set<String> entityAtts2Load) throws IOException
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // The map from attribute name to its values comes back exactly as the recognizer builds it.
      return recognizer.getEntityAttributes(entityID, entityAtts2Load);
   }

   @Documentation("<hr><br>Get the terms that describe the entity as used for text similarity for disambiguation. In the index, these are the 'entityDescriptionTerms'<br>" +
         "<br>Example: getEntityDescriptionTerms?vocabularyId=de&entityID=http://rdf.freebase.com/ns/m.0g01s<br>=> Hobbits oder Halblinge sind fiktive, 60 bis 120 cm gro\u00DFe menschen\u00E4hnliche Wesen in der von J. R. R. Tolkien...."
   )
   public String getEntityDescriptionTerms(String vocabularyId, String entityID) throws IOException
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // The description terms come back as one string, as the recognizer returns them.
      return recognizer.getEntityDescriptionTerms(entityID);
   }

   @Documentation("<hr><br>Gets the label of an entity by a given id.<br>" +
         "<br>Example: getEntityLabel?vocabularyId=de&entityID=http://rdf.freebase.com/ns/m.0g01s<br>=> Hobbit")
   public String getEntityLabel(String vocabularyId, String entityID) throws IOException
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      return recognizer.getEntityLabel(entityID);
   }

   @Documentation("<hr><br>List available ontologies.<br>" +
         "<br>Example: getVocabularyIds<br>" +
         "=> [\"de\",\"en\"]")
   public String[] getVocabularyIds()
   {
      // Ids are the subdirectory names that loaded without error in init; their order follows the
      // HashMap, not the alphabet.
      return m_hsId2Recognizer.keySet().toArray(new String[0]);
   }

   @PostConstruct
   public MultiNamedEntityRecognizer init()
   {
      // Reading this static field initialises GlobalConstants, whose static block sets the path
      // and fills the directory before it is listed here.
      File fNerDir = new File(GlobalConstants.strAppBasePath);

      // A subdirectory counts as a vocabulary only if it holds an entry named index; e.g. a folder
      // "de" containing "index" becomes vocabulary "de", while files and other folders are
      // ignored.
      for (File fSubDir : fNerDir.listFiles())
         if (fSubDir.isDirectory() && Arrays.asList(fSubDir.list()).contains("index"))
            try
            {
               Logger.getLogger(MultiNamedEntityRecognizer.class.getName()).info("Will load entity recognizer '" + fSubDir.getName() + "'");
               // The key is the bare directory name while the recognizer gets the absolute path;
               // calling init again replaces entries of the same name.
               m_hsId2Recognizer.put(fSubDir.getName(), new NamedEntityRecognizer(fSubDir.getAbsolutePath()));
            } catch (Exception e)
            {
               Logger.getLogger(MultiNamedEntityRecognizer.class.getName()).log(Level.SEVERE, "Error", e);
            }

      // Returns this so construction and init can be chained, as in new
      // MultiNamedEntityRecognizer().init().
      return this;
   }

   @Documentation("<hr><br>Extract entites out of your text.<br>" +
         "<br>Example: recognizeNamedEntities?vocabularyId=de&text2Check=" +
         "hobbit&fuzzy=false&stopwordRemoval=false&ignoreAllHighFrqTerms=false&entityTypes=[\"http%3a%2f%2frdf%2efreebase%2ecom%2fns%2fbook%2ebook%5fsubject\"]&maxResults=5<br>" +
         "=> [{\"score\":10.770279,\"textTrigger\":\"hobbit\",\"id\":\"http://rdf.freebase.com/ns/m.0g01s\",\"label\":\"Hobbit\",\"types\":[\"http://rdf.freebase.com/ns/book.book_subject\",\"http://rdf.freebase.com/ns/film.film_subject\",\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Halbling\",\"Halblinge\"]}]" +
         "<br><br>entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned."
   )
   public NerEntity[] recognizeNamedEntities(String vocabularyId, String text2Check, boolean fuzzy, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, Set<String> entityTypes,
                                             int maxResults) throws Exception
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // Among the overloads without entityAtts2Load, only this one lets the caller set
      // ignoreAllHighFrqTerms; all flags pass through unchanged.
      return recognizer.recognizeNamedEntities(text2Check, fuzzy, stopwordRemoval, ignoreAllHighFrqTerms, entityTypes, maxResults).toArray(new NerEntity[0]);
   }

   @Documentation("<hr><br>Extract entites out of your text.<br>" +
         "<br>Example: recognizeNamedEntities?vocabularyId=de&text2Check=" +
         "hobbit&fuzzy=false&stopwordRemoval=false&ignoreAllHighFrqTerms=false&entityTypes=[\"http%3a%2f%2frdf%2efreebase%2ecom%2fns%2fbook%2ebook%5fsubject\"]&entityAtts2Load=[id]&maxResults=5<br>" +
         "=> [{\"score\":10.770279,\"textTrigger\":\"hobbit\",\"id\":\"http://rdf.freebase.com/ns/m.0g01s\",\"label\":\"Hobbit\",\"types\":[\"http://rdf.freebase.com/ns/book.book_subject\",\"http://rdf.freebase.com/ns/film.film_subject\",\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Halbling\",\"Halblinge\"]}]"
         +
         "<br><br>entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned." +
         " Same for entityAtts2Load."
   )
   public NerEntity[] recognizeNamedEntities(String vocabularyId, String text2Check, boolean fuzzy, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, Set<String> entityTypes,
                                             Set<String> entityAtts2Load, int maxResults) throws Exception
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // Same as above but also forwards entityAtts2Load to the recognizer's seven-argument method.
      return recognizer.recognizeNamedEntities(text2Check, fuzzy, stopwordRemoval, ignoreAllHighFrqTerms, entityTypes, entityAtts2Load, maxResults).toArray(new NerEntity[0]);
   }

   @Documentation("<hr><br>Extract entites out of your text.<br>" +
         "<br>Example: recognizeNamedEntities?vocabularyId=de&text2Check=" +
         "hobbit&fuzzy=false&stopwordRemoval=false&entityTypes=[\"http%3a%2f%2frdf%2efreebase%2ecom%2fns%2fbook%2ebook%5fsubject\"]&maxResults=5<br>" +
         "=> [{\"score\":10.770279,\"textTrigger\":\"hobbit\",\"id\":\"http://rdf.freebase.com/ns/m.0g01s\",\"label\":\"Hobbit\",\"types\":[\"http://rdf.freebase.com/ns/book.book_subject\",\"http://rdf.freebase.com/ns/film.film_subject\",\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Halbling\",\"Halblinge\"]}]" +
         "<br><br>entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned."
   )
   public NerEntity[] recognizeNamedEntities(String vocabularyId, String text2Check, boolean fuzzy, boolean stopwordRemoval, Set<String> entityTypes, int maxResults) throws Exception
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // Fixes ignoreAllHighFrqTerms to false, so a call here equals the first overload with that
      // flag off.
      return recognizer.recognizeNamedEntities(text2Check, fuzzy, stopwordRemoval, false, entityTypes, maxResults).toArray(new NerEntity[0]);
   }

   @Documentation("<hr><br>Extract entites out of your text.<br>" +
         "<br>Example: recognizeNamedEntities?vocabularyId=de&text2Check=" +
         "hobbit&maxResults=5<br>" +
         "=> [{\"score\":10.770279,\"textTrigger\":\"hobbit\",\"id\":\"http://rdf.freebase.com/ns/m.0g01s\",\"label\":\"Hobbit\",\"types\":[\"http://rdf.freebase.com/ns/book.book_subject\",\"http://rdf.freebase.com/ns/film.film_subject\",\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Halbling\",\"Halblinge\"]}]" +
         "<br><br>The method is with default config fuzzy=false, stopwordRemoval=false and no entityType filtering."
   )
   public NerEntity[] recognizeNamedEntities(String vocabularyId, String text2Check, int maxResults) throws Exception
   {
      // An empty, new type set is passed here rather than null; e.g. ("de", "hobbit", 5) runs as
      // ("de", "hobbit", false, false, {}, 5).
      return recognizeNamedEntities(vocabularyId, text2Check, false, false, new HashSet<String>(), maxResults);
   }

   @Documentation("<hr><br>Look for all entity labels in a given text (without disambiguation).<br>" +
         "<br>Example: recognizeNamedEntityLabels?vocabularyId=de&text2Check=hobbit" +
         "<br>=> [{\"label\":\"Hobbit\",\"textTrigger\":\"hobbit\",\"startOffset\":0,\"endOffset\":0}]" +
         "<br><br>The method is with default config fuzzy=false, stopwordRemoval=false")
   public EntityLabel[] recognizeNamedEntityLabels(String vocabularyId, String text2Check) throws Exception
   {
      // Delegates to the four-argument form, which does the vocabulary check.
      return recognizeNamedEntityLabels(vocabularyId, text2Check, false, false);
   }

   @Documentation("<hr><br>Look for all entity labels in a given text (without disambiguation).<br>" +
         "<br>Example: recognizeNamedEntityLabels?vocabularyId=de&text2Check=hobbit&fuzzy=false&stopwordRemoval=false" +
         "<br>=> [{\"label\":\"Hobbit\",\"textTrigger\":\"hobbit\",\"startOffset\":0,\"endOffset\":0}]")
   public EntityLabel[] recognizeNamedEntityLabels(String vocabularyId, String text2Check, boolean fuzzy, boolean stopwordRemoval) throws Exception
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // Returns raw label matches without ranking them against entities; the list is copied into
      // an array.
      return recognizer.recognizeNamedEntityLabels(text2Check, fuzzy, stopwordRemoval).toArray(new EntityLabel[0]);
   }

   @Documentation("<hr><br>Search arbitrary inside the index (Lucene query syntax)<br>" +
         "<br>Example: searchIndex?vocabularyId=de&query=entityDescriptionTerms:Bilbo&entityAtts2Load=&maxNumberOfResults=42")
   public List<NamedEntityRecognizer.Score2Entity> searchIndex(String vocabularyId, String query, Set<String> entityAtts2Load, int maxNumberOfResults) throws Exception
   {
      NamedEntityRecognizer recognizer = m_hsId2Recognizer.get(vocabularyId);

      if (recognizer == null)
         throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

      // Unlike the other queries, the recognizer's result list is returned as a list; the query
      // string goes through unchanged.
      return recognizer.searchIndex(query, entityAtts2Load, maxNumberOfResults);
   }

}
