/*
 * Recognizes entity mentions in free text against a Lucene index of entity labels, synonyms, types
 * and description terms, and also builds that index. The constructor runs init, which reads the
 * stopword, high-frequency term, POS tag and entity-type lists and an OpenNLP POS model from the
 * data directory, then sets up the per-field analyzers. Every read method first calls
 * loadFromIndex when m_bNewestIndexLoaded is false, so the reader and searcher are rebuilt after
 * writes. recognizeNamedEntityLabels slides a window of up to 13 tokens over the text, looks each
 * span up by its first analyzed term and keeps the longer of overlapping matches.
 * recognizeNamedEntities then filters those labels by POS and high-frequency rules and resolves
 * each one through disambiguate, which ranks candidates by MoreLikeThis terms drawn from the text.
 * Writing takes the order startWriting, addEntity2Index any number of times, then stopWriting, and
 * both adding and stopping mark the loaded reader as stale.
 */
package dfki.km.tweekreco.ner;

import de.dfki.delight.common.Documentation;
import de.dfki.inquisition.collections.CollectionUtilz;
import de.dfki.inquisition.collections.MultiValueHashMap;
import de.dfki.inquisition.collections.TwoValuesBox;
import de.dfki.inquisition.file.FileUtils;
import de.dfki.inquisition.text.StringUtils;

import dfki.km.tweekreco.ner.util.LuceneUtilz;
import dfki.km.tweekreco.ner.util.LuceneUtilz.TextWithTermVectorOffsetsField;
import dfki.km.tweekreco.ner.util.StandardTokenizingAnalyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.spell.DirectSpellChecker;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.search.suggest.InputIterator;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.CharsRefBuilder;
import org.apache.lucene.util.Version;

/**
 * Entity mentions n are checked with following constraints:
 * <ul>
 * <li>NLP 1 : n needs to have at least one POS from the POS tags for entities. if n consists of more tokens, at least
 * one token needs to appear in the set</li>
 * <li>NLP 2 : for n with more tokens which are all high frequent tokens, the entity type is checked after
 * disambiguation</li>
 * <li>NLP 3: for single-token n which is a high frequent token, the entity type is checked after disambiguation</li>
 * <li>NLP 4: high frequent n need to have a type which is contained in the entity types for high frequent terms (if
 * these are given)</li>
 * </ul>
 */
public class NamedEntityRecognizer
{
   /**
    * Field names shared by indexing, querying and the per-field analyzer map built in init. Each
    * label text is indexed three ways: once untouched as a stored keyword, and twice analyzed,
    * once with stopwords kept and once with them removed.
    */
   public static class IndexAtts
   {
      /**
       * Holds the label and every synonym verbatim and stored. Readers take the first stored value
       * as the label and the remaining values as synonyms.
       */
      public static final String labelAsKeyword = "labelAsKeyword";
      public static final String labelAnalyzed = "labelAnalyzed";
      public static final String labelAnalyzedRemovedStopwords = "labelAnalyzedRemovedStopwords";
      public static final String id = "id";
      public static final String type = "type";
      public static final String dbPediaId = "dbPediaId";
      public static final String freebaseId = "freebaseId";
      public static final String entityDescriptionTerms = "entityDescriptionTerms";
   }

   /**
    * Wrapper whose equality and hash depend only on textTrigger, so a HashSet of these admits one
    * entity per trigger text. recognizeNamedEntities uses it to skip entities polled later that
    * share a trigger with one already accepted.
    */
   private class NerEntity4TextTriggerEquality extends NerEntity
   {

      private static final long serialVersionUID = 553831324022715627L;

      public NerEntity4TextTriggerEquality(NerEntity templateEntity)
      {
         super(templateEntity);
      }

      @Override
      public boolean equals(Object obj)
      {
         NerEntity casted = (NerEntity) obj;
         return textTrigger.equals(casted.textTrigger);
      }

      @Override
      public int hashCode()
      {
         return textTrigger.hashCode();
      }

   }

   /**
    * Pairs an entity built from the template with the result of its trigger's POS check.
    * getTemplate returns the original instance, and that instance, not this wrapper, is what ends
    * up in the result set.
    */
   private class NerEntityWithPosCheck extends NerEntity
   {
      private static final long serialVersionUID = 8106919127527433207L;
      /**
       * True when at least one POS tag of the trigger is among the configured entity POS tags
       * (rule NLP1).
       */
      protected boolean m_bPosFineFlag;
      protected NerEntity m_templateEntity;

      public NerEntityWithPosCheck(NerEntity templateEntity, boolean bPosFineFlag)
      {
         super(templateEntity);
         m_templateEntity = templateEntity;
         m_bPosFineFlag = bPosFineFlag;
      }

      public NerEntity getTemplate()
      {
         return m_templateEntity;
      }

      public boolean posFine()
      {
         return m_bPosFineFlag;
      }
   }


   /**
    * SynonymMap parser that is fed pair by pair through add instead of parsing a reader. Both
    * sides are lowercased and then run through the analyzer given to the constructor.
    */
   public static class AnalyzingStringSynonymMapBuilder extends SynonymMap.Parser
   {

      public AnalyzingStringSynonymMapBuilder(boolean dedup, Analyzer analyzer)
      {
         super(dedup, analyzer);
      }

      /**
       * Any exception from analysis or from the base add is caught and logged with both strings,
       * so one bad pair does not stop the pairs that follow.
       */
      public void add(String strInput, String strOutput, boolean includeOrig) throws IOException
      {
         strInput = strInput.toLowerCase();
         strOutput = strOutput.toLowerCase();
         try
         {
            // analyze fills each CharsRefBuilder with the analyzed tokens. includeOrig decides
            // whether the input token is kept alongside its synonym output.
            super.add(analyze(strInput, new CharsRefBuilder()), analyze(strOutput, new CharsRefBuilder()), includeOrig);
         }
         catch (Exception e)
         {
            Logger.getLogger(AnalyzingStringSynonymMapBuilder.class.getName()).warning("Error during adding the synonyms '" + strInput + "' <> '" + strOutput + "'");
         }
      }

      /**
       * Unsupported.
       */
      public void parse(Reader in) throws IOException, java.text.ParseException
      {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Feeds a fixed list of strings to a Lucene suggester as inputs without payloads or contexts.
    * Each string becomes one UTF-8 BytesRef, in the iteration order of the source.
    */
   public static class CollectionStringsInputIterator implements InputIterator
   {
      private Iterator<String> m_termsIterator;

      public CollectionStringsInputIterator(Collection<String> colTerms)
      {
         m_termsIterator = colTerms.iterator();
      }

      public CollectionStringsInputIterator(String... terms)
      {
         m_termsIterator = Arrays.asList(terms).iterator();
      }

      public Set<BytesRef> contexts()
      {
         return null;
      }

      public Comparator<BytesRef> getComparator()
      {
         return null;
      }

      public boolean hasContexts()
      {
         return false;
      }

      public boolean hasPayloads()
      {
         return false;
      }

      /**
       * Returns null once the strings run out, which is how InputIterator signals the end.
       */
      public BytesRef next() throws IOException
      {
         if (!m_termsIterator.hasNext())
         {
            return null;
         }
         String strNextTerm = m_termsIterator.next();
         return new BytesRef(strNextTerm);
      }

      public BytesRef payload()
      {
         return null;
      }

      /**
       * Every input gets weight 0, so all inputs tie on weight.
       */
      public long weight()
      {
         return 0l;
      }
   }

   /**
    * Runs once when the class loads, before any constructor, and passes the application directory
    * to FileUtils as its base directory.
    */
   static
   {
      FileUtils.setBaseDirectory(FileUtils.getAppDirectory());
   }

   /**
    * Demo that loads the data directory "de", runs label recognition and then full recognition on
    * a sample text, and prints each entity with its description terms. Only the last assignment to
    * strQueryText is searched, because the two earlier ones are overwritten.
    */
   @Documentation(hide = true)
   public static void main(String[] args) throws Exception
   {
      NamedEntityRecognizer recognizer = new NamedEntityRecognizer("de").loadFromIndex();
      String strQueryText = " Als wir mit der ganzen Familie im persischen Golf schwimmen waren, sind wir ganz schön naß geworden. Schwimmen tut man am Besten im Wasser, im Trockenen macht es deutlich weniger Spaß";
      strQueryText = "The Big Lebowski. The Big Lebowski (David Huddleston) ist eigendlich ein Millonär aus LA, dessen Ehefrau Bunny (Tara Reid) hohe Geldschulden hat. Der „Dude“ (Jeff Bridges) heißt wie der Millionär auch Jeffrey Lebowski, aber er ist arbeitslos, faul und ein 60er Jahre Nostalgiker, der gerne mit seinen komischen Freunden Walter (John Goodman) und Donny (Steve Buscemi) bowlen geht. Eines Tages erwarten ihn zwei Geldeintreiber. Sie haben ihn mit dem echten Big Lebowski verwechselt und fordern von ihm das Geld, das seine angebliche Frau Bunny ihnen schuldet. Nachdem sie auf seinen Lieblingsteppich uriniert haben, begibt sich der beleidigte Dude auf die Suche nach dem richtigen Big Lebowski. Der Millionär will zuerst nichts vom Alt-Hippie wissen und schickt ihn weg. Doch Bunny wird entführt und Big Lebowski heuert seinen Namensvetter als Lösegeldkurier an. Als Walter, der verstörte Vietnamveteran, ein Teil des Lösegeldes behalten will, fangen die Problem für den Dude erst richtig an…";
      strQueryText = "Gestern einen doch netten Film mit der Frau geschaut. Irgendwas mit 'fabelhafte Welt' und 'Amelie'";

      System.out.println("searching for entities inside:\n" + strQueryText);

      // Exact lookup only, triggers trimmed of stopwords, and high-frequency triggers kept but
      // type-checked after disambiguation.
      boolean bFuzzy = false;
      boolean bStopwordRemoval = true;
      boolean bIgnoreAllHighFrqTerms = false;

      Set<EntityLabel> sEntityLabels = recognizer.recognizeNamedEntityLabels(strQueryText, bFuzzy, bStopwordRemoval);
      System.out.println("\n\nEntity labels: " + sEntityLabels);

      // Null entity types means disambiguate applies no type filter. At most 13 entities come
      // back.
      Set<NerEntity> sEntities = recognizer.recognizeNamedEntities(strQueryText, bFuzzy, bStopwordRemoval, bIgnoreAllHighFrqTerms, null, 13);
      System.out.println("\nEntities: ");
      for (NerEntity entity : sEntities)
      {
         System.out.println("   " + entity.score + ": " + entity);
      }

      System.out.println("\nEntities with description terms");
      for (NerEntity entity : sEntities)
      {
         System.out.println("   " + entity + ": " + recognizer.getEntityDescriptionTerms(entity.id));
      }

      System.out.println(recognizer.getEntityDescriptionTerms("http://rdf.freebase.com/ns/m.059wmcm"));
   }

   protected boolean m_bInitialized = false;
   /**
    * Starts false and is reset by every add and by stopWriting. Each read method checks it and
    * calls loadFromIndex first, so the reader, searcher and MoreLikeThis are rebuilt after writes.
    */
   protected boolean m_bNewestIndexLoaded = false;
   /**
    * Per-field analyzers. Fields missing from this map fall back to m_defaultAnalyzer, and
    * addEntity2Index uses the same lookup to decide whether an extra attribute is stored as a
    * keyword.
    */
   protected HashMap<String, Analyzer> m_hsField2Analyzer;
   protected PerFieldAnalyzerWrapper m_indexAnalyzer;
   protected Analyzer m_defaultAnalyzer;
   protected IndexReader m_indexReader;
   protected IndexSearcher m_indexSearcher;
   /**
    * Non-null only between startWriting and stopWriting. addEntity2Index refuses to run without
    * it.
    */
   protected IndexWriter m_indexWriter;

   /**
    * Rebuilt by each loadFromIndex. disambiguate reconfigures it on every call while holding the
    * instance lock.
    */
   protected MoreLikeThis m_moreLikeThis;

   protected POSTaggerME m_posTagger;
   protected QueryParser m_queryParser;

   /**
    * Entity types that an entity found for a high-frequency trigger must carry to be kept (NLP4).
    * An empty set turns this filter off.
    */
   protected HashSet<String> m_sEntityTypes4HighFrqTerms;

   /**
    * Compared against the lowercased, stopword-free trigger tokens. Triggers made only of these
    * terms get their entity types checked after disambiguation.
    */
   protected HashSet<String> m_sHighFrqTerms4Disambiguation;
   protected DirectSpellChecker m_spellChecker;
   /**
    * POS tags that mark a token as entity-like (NLP1). They are compared against the tags produced
    * by m_posTagger.
    */
   protected HashSet<String> m_sPosTags4Entities;

   /**
    * Data directory, always ending with a slash. Every data file name and the index folder name
    * are appended to it directly.
    */
   protected String m_strNerDBPath;

   protected String m_strPosModelPath;

   /**
    * Absolute paths are used as given; relative ones are resolved under
    * GlobalConstants.strAppBasePath, so "de" becomes the base path plus "/de/". init runs at once,
    * so the data files must exist before construction, while the index itself is opened later.
    */
   public NamedEntityRecognizer(String strNamedEntityRecDataPath)
   {
      if (new File(strNamedEntityRecDataPath).isAbsolute())
      {
         m_strNerDBPath = strNamedEntityRecDataPath + "/";
      } else
      {
         m_strNerDBPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityRecDataPath + "/";
      }
      init();
   }

   /**
    * Indexes the entity's id, label, synonyms and types, and puts its textTrigger into the
    * description field. No extra attributes are passed.
    */
   @Documentation(hide = true)
   public synchronized void addEntity2Index(NerEntity entity) throws IOException
   {
      // The types go in as colTypes only, so each is stored once.
      MultiValueHashMap<String, String> hsAttValuePairs = new MultiValueHashMap<String, String>();

      addEntity2Index(entity.id, entity.label, entity.synonyms, entity.textTrigger, entity.types, hsAttValuePairs);
   }

   /**
    * Builds one Lucene document per entity and throws when startWriting has not been called. A
    * null or blank id is left out, so such a document cannot be found by getEntity or the other id
    * lookups.
    */
   @Documentation(hide = true)
   public synchronized void addEntity2Index(String strId, String strLabel, Collection<String> colSynonyms, String strDescription, Collection<String> colTypes,
           MultiValueHashMap<String, String> hsAttValuePairs) throws IOException
   {
      if (m_indexWriter == null)
      {
         throw new IllegalStateException("IndexWriter not found. Did you invoke startWriting?");
      }

      Document doc = new Document();
      if (!StringUtils.nullOrWhitespace(strId))
      {
         doc.add(new StringField(IndexAtts.id, strId, Field.Store.YES));
      }

      // The label goes in before the synonyms, so readers can take the first labelAsKeyword value
      // as the label.
      doc.add(new StringField(IndexAtts.labelAsKeyword, strLabel, Field.Store.YES));
      doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzed, strLabel, Field.Store.NO));
      doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzedRemovedStopwords, strLabel, Field.Store.NO));

      // colSynonyms and colTypes must not be null; empty collections simply add nothing. Each
      // synonym gets the same three fields as the label.
      for (String strSynonym : colSynonyms)
      {
         doc.add(new StringField(IndexAtts.labelAsKeyword, strSynonym, Field.Store.YES));
         doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzed, strSynonym, Field.Store.NO));
         doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzedRemovedStopwords, strSynonym, Field.Store.NO));
      }

      for (String strType : colTypes)
      {
         doc.add(new StringField(IndexAtts.type, strType, Field.Store.YES));
      }

      // The description is stored and indexed with term vectors, and MoreLikeThis in disambiguate
      // draws its interesting terms from this field.
      if (!StringUtils.nullOrWhitespace(strDescription))
      {
         doc.add(new TextWithTermVectorOffsetsField(IndexAtts.entityDescriptionTerms, strDescription, Field.Store.YES));
      }

      // An extra attribute becomes a keyword field when its mapped analyzer, or the default
      // analyzer if none is mapped, is a KeywordAnalyzer; otherwise it becomes analyzed text. With
      // the StandardAnalyzer default set in init, unmapped attributes are analyzed, while mapped
      // ones such as dbPediaId or freebaseId become keywords.
      for (Map.Entry<String, String> attName2Value : hsAttValuePairs.entryList())
      {
         boolean bKeywordField = false;
         if (m_hsField2Analyzer.get(attName2Value.getKey()) == null)
         {
            if (m_defaultAnalyzer instanceof KeywordAnalyzer)
            {
               bKeywordField = true;
            } else
            {
               bKeywordField = false;
            }
         } else
         {
            if (m_hsField2Analyzer.get(attName2Value.getKey()) instanceof KeywordAnalyzer)
            {
               bKeywordField = true;
            }
         }
         if (bKeywordField)
         {
            doc.add(new StringField(attName2Value.getKey(), attName2Value.getValue(), Field.Store.YES));
         } else
         {
            doc.add(new TextWithTermVectorOffsetsField(attName2Value.getKey(), attName2Value.getValue(), Field.Store.YES));
         }
      }
      // A failed add is logged and dropped. The reader is flagged as stale only when the add
      // succeeds.
      try
      {
         m_indexWriter.addDocument(doc);
         m_bNewestIndexLoaded = false;
      }
      catch (Exception e)
      {
         Logger.getLogger(NamedEntityRecognizer.class.getName()).warning("Error while adding a document to the index. " + doc);
      }
   }

   /**
    * Releases the reader, then commits and closes any open writer through stopWriting.
    */
   @Documentation(hide = true)
   public void close() throws IOException
   {
      if (m_indexReader != null)
      {
         m_indexReader.close();
         m_indexReader = null;
      }
      stopWriting();
   }

   @Documentation("   |Example: disambiguate?"
           + "entityLabel=Am%C3%A9lie%20Poulain" + "&text2Check=franz%C3%B6sischer%20Spielfilm%20von%20Jean-Pierre%20Jeunet"
           + "&entityTypes=[]"
           + "&maxResults=2" + "" + "\n"
           + "   |          =>   " + "[ ... ,{\"score\":1.2789862,\"id\":\"http://rdf.freebase.com/ns/m.059wmcm\",\"label\":\"Amélie Poulain\",\n   |               "
           + "\"types\":[\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Amelie\"]}]" + "\n"
           + "   | entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned.\n   |")
   public Set<NerEntity> disambiguate(String entityLabel, String text2Check, Set<String> entityTypes, int maxResults) throws IOException, ParseException
   {
      return disambiguate(entityLabel, text2Check, entityTypes, null, maxResults);
   }

   @Documentation("   |Example: disambiguate?"
           + "entityLabel=Am%C3%A9lie%20Poulain" + "&text2Check=franz%C3%B6sischer%20Spielfilm%20von%20Jean-Pierre%20Jeunet"
           + "&entityTypes=[]"
           + "&entityAtts2Load=[id,labelAsKeyword]" + "&maxResults=2" + "" + "\n"
           + "   |          =>   " + "[ ... ,{\"score\":1.2789862,\"id\":\"http://rdf.freebase.com/ns/m.059wmcm\",\"label\":\"Amélie Poulain\",\n   |               "
           + "\"types\":[\"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Amelie\"]}]" + "\n"
           + "   | entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned.\n   |   "
           + "| entityAtts2Load is with json string array syntax. Values could be 'id', 'labelAsKeyword', 'type'. An empty array means all entity values will be returned. This is for performance reasons, if you doesn't need all entity information.\n   |")
   public synchronized Set<NerEntity> disambiguate(String entityLabel, String text2Check, Set<String> entityTypes, Set<String> entityAtts2Load, int maxResults) throws IOException, ParseException
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }
      HashSet<NerEntity> hsEntities = new LinkedHashSet<NerEntity>();

      // Reset on every call because the second pass below lowers the minimum document frequency on
      // this shared instance.
      m_moreLikeThis.setFieldNames(CollectionUtilz.createArray(IndexAtts.entityDescriptionTerms));
      m_moreLikeThis.setMinDocFreq(2);
      m_moreLikeThis.setMinTermFreq(1);
      m_moreLikeThis.setMinWordLen(2);
      m_moreLikeThis.setMaxQueryTerms(25);

      // The first pass keeps only terms found in at least two descriptions. If it yields fewer
      // than 25, a second pass with document frequency 1 tops the set up to 25; for example, 10
      // terms from the first pass plus 30 from the second gives 25.
      HashSet<String> hsInterestingTerms = new HashSet<String>();
      String[] aInterestingTerms = m_moreLikeThis.retrieveInterestingTerms(new StringReader(text2Check), IndexAtts.entityDescriptionTerms);
      hsInterestingTerms.addAll(Arrays.asList(aInterestingTerms));
      if (hsInterestingTerms.size() < 25)
      {
         m_moreLikeThis.setMinDocFreq(1);
         aInterestingTerms = m_moreLikeThis.retrieveInterestingTerms(new StringReader(text2Check), IndexAtts.entityDescriptionTerms);
         for (int i = 0; hsInterestingTerms.size() < 25 && i < aInterestingTerms.length; i++)
         {
            hsInterestingTerms.add(aInterestingTerms[i]);
         }
      }

      StringBuilder strbBuzzwords = new StringBuilder();
      for (String strBuzzword : hsInterestingTerms)
      {
         strbBuzzwords.append(" ").append(strBuzzword);
      }
      // The buzzwords are escaped as one string and become optional clauses on the default field
      // entityDescriptionTerms, so they affect only scoring and not which entities match.
      String strEscapedText = QueryParser.escape(strbBuzzwords.toString());

      // For types {a, b*} this builds " +( type:a type:b*)", one required group in which any
      // listed type may match. The trailing '*' is cut off before escaping and appended again so
      // it stays a wildcard.
      StringBuilder strbTypeQuery = new StringBuilder();
      if (entityTypes != null && !entityTypes.isEmpty())
      {
         strbTypeQuery.append(" +(");
         for (String strType : entityTypes)
         {
            String strTypeEsc;
            if (strType.endsWith("*"))
            {
               strTypeEsc = QueryParser.escape(strType.substring(0, strType.length() - 1)) + "*";
            } else
            {
               strTypeEsc = QueryParser.escape(strType);
            }
            strbTypeQuery.append(' ').append(IndexAtts.type).append(":").append(strTypeEsc);
         }
         strbTypeQuery.append(")");
      }

      // The label is a required phrase on labelAsKeyword, which uses KeywordAnalyzer, so it must
      // equal a stored label or synonym exactly, case included.
      String strQuery = "+" + IndexAtts.labelAsKeyword + ":\"" + QueryParser.escape(entityLabel) + "\" " + " " + strEscapedText + (strbTypeQuery);
      Query disambiguationQuery = m_queryParser.parse(strQuery);
      TopDocs topDocs = m_indexSearcher.search(disambiguationQuery, maxResults);
      if (topDocs.totalHits < 1)
      {
         return hsEntities;
      }

      // Null or empty means id, labels and types.
      if (entityAtts2Load == null || entityAtts2Load.isEmpty())
      {
         entityAtts2Load = CollectionUtilz.createHashSet(IndexAtts.id, IndexAtts.labelAsKeyword, IndexAtts.type);
      }
      // id and types are always loaded: the result sets tell entities apart by their id, and
      // recognizeNamedEntities checks the types of high-frequency triggers.
      entityAtts2Load = new HashSet<String>(entityAtts2Load);
      Collections.addAll(entityAtts2Load, IndexAtts.id, IndexAtts.type);

      // scoreDocs holds at most maxResults entries, so the loop stops at the smaller of the hit
      // count and maxResults.
      for (int i = 0; i < Math.min(topDocs.totalHits, maxResults); i++)
      {
         Document resultDoc = m_indexSearcher.doc(topDocs.scoreDocs[i].doc, entityAtts2Load);
         NerEntity entity = new NerEntity();
         entity.id = resultDoc.get(IndexAtts.id);
         entity.score = topDocs.scoreDocs[i].score;
         entity.types = Arrays.asList(resultDoc.getValues(IndexAtts.type));
         // Labels are filled only when requested; otherwise label and synonyms are left untouched.
         if (entityAtts2Load.contains(IndexAtts.labelAsKeyword))
         {
            int z = 0;
            for (String strLabelOrSynonym : resultDoc.getValues(IndexAtts.labelAsKeyword))
            {
               if (z++ == 0)
               {
                  entity.label = strLabelOrSynonym;
               } else
               {
                  entity.synonyms.add(strLabelOrSynonym);
               }
            }
         }
         // hsEntities is a LinkedHashSet, so it keeps insertion order and its first element is the
         // top-scored hit, which recognizeNamedEntities relies on.
         hsEntities.add(entity);
      }
      return hsEntities;
   }

   /**
    * Looks an entity up by its exact id and rebuilds it with id, types, label and synonyms; score
    * and description are not filled. Returns null when getUniqueDocWithTerm finds nothing.
    */
   public synchronized NerEntity getEntity(String entityID) throws IOException
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }
      TwoValuesBox<Document, Integer> docWithTermBox = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, CollectionUtilz.createHashSet(IndexAtts.id, IndexAtts.labelAsKeyword, IndexAtts.type));
      if (docWithTermBox == null)
      {
         return null;
      }
      Document docWithTerm = docWithTermBox.getFirst();
      NerEntity entity = new NerEntity();
      entity.id = docWithTerm.get(IndexAtts.id);
      entity.types = Arrays.asList(docWithTerm.getValues(IndexAtts.type));
      int z = 0;
      for (String strLabelOrSynonym : docWithTerm.getValues(IndexAtts.labelAsKeyword))
      {
         if (z++ == 0)
         {
            entity.label = strLabelOrSynonym;
         } else
         {
            entity.synonyms.add(strLabelOrSynonym);
         }
      }
      return entity;
   }

   @Documentation("   |Example: getEntityAttributes?entityID=http://rdf.freebase.com/ns/m.0g01s&entityAtts2Load=[\"description\",\"id\"]" + "\n"
           + "   |          =>   " + "Hobbit" + "\n   |")
   public synchronized Map<String, Collection<String>> getEntityAttributes(String entityID, Set<String> entityAtts2Load) throws IOException
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }
      TwoValuesBox<Document, Integer> docWithTerm = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, entityAtts2Load);
      MultiValueHashMap<String, String> hsDocAtts = new MultiValueHashMap<String, String>();
      if (docWithTerm == null)
      {
         return hsDocAtts.internalHashMap();
      }
      for (IndexableField field : docWithTerm.getFirst().getFields())
      {
         hsDocAtts.add(field.name(), field.stringValue());
      }
      return hsDocAtts.internalHashMap();
   }

   @Documentation("   |Example: getEntityDescriptionTerms?entityID=http://rdf.freebase.com/ns/m.0g01s"
           + "\n   |          =>   " + "Hobbits oder Halblinge sind fiktive, 60 bis 120 cm große menschenähnliche Wesen in der von J. R. R. "
           + "Tolkien....\n   |")
   public synchronized String getEntityDescriptionTerms(String entityID) throws IOException
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }
      TwoValuesBox<Document, Integer> docWithTerm = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, Collections.singleton(IndexAtts.entityDescriptionTerms));
      if (docWithTerm == null)
      {
         return "";
      }
      String strDescTerms = docWithTerm.getFirst().get(IndexAtts.entityDescriptionTerms);
      if (strDescTerms == null)
      {
         return "";
      }
      return strDescTerms;
   }

   @Documentation("   |Example: getEntityLabel?entityID=http://rdf.freebase.com/ns/m.0g01s" + "\n" + "   |          =>   " + "Hobbit" + "\n   |")
   public synchronized String getEntityLabel(String entityID) throws IOException
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }
      TwoValuesBox<Document, Integer> docWithTerm = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, Collections.singleton(IndexAtts.labelAsKeyword));
      if (docWithTerm == null)
      {
         return "";
      }
      return docWithTerm.getFirst().get(IndexAtts.labelAsKeyword);
   }

   /**
    * Loads stopwords4Indexing.txt, highFrqTerms4Disambiguation.txt, posTags4Entities.txt and
    * entityTypes4HighFrqTerms.txt, each read as UTF-8 lines, plus openNLPPosModel.bin. Any failure
    * is logged as SEVERE and swallowed, leaving the remaining fields null, and because
    * m_bInitialized is already true a second call does not retry.
    */
   @PostConstruct
   public void init()
   {
      if (m_bInitialized)
      {
         return;
      }
      m_bInitialized = true;

      try
      {
         // The set is built with ignoreCase true, so a stopword matches whatever its case.
         CharArraySet stopwords4indexing = new CharArraySet(Version.LUCENE_CURRENT, Files.readAllLines(Paths.get(m_strNerDBPath + "stopwords4Indexing.txt"), StandardCharsets.UTF_8), true);
         m_sHighFrqTerms4Disambiguation = new HashSet<String>(Files.readAllLines(Paths.get(m_strNerDBPath + "highFrqTerms4Disambiguation.txt"), StandardCharsets.UTF_8));

         m_strPosModelPath = m_strNerDBPath + "openNLPPosModel.bin";
         m_sPosTags4Entities = new HashSet<String>(Files.readAllLines(Paths.get(m_strNerDBPath + "posTags4Entities.txt"), StandardCharsets.UTF_8));

         m_sEntityTypes4HighFrqTerms = new HashSet<String>(Files.readAllLines(Paths.get(m_strNerDBPath + "entityTypes4HighFrqTerms.txt"), StandardCharsets.UTF_8));

         m_hsField2Analyzer = new HashMap<String, Analyzer>();
         m_hsField2Analyzer.put(IndexAtts.entityDescriptionTerms, new StandardAnalyzer(Version.LUCENE_CURRENT));
         m_hsField2Analyzer.put(IndexAtts.labelAsKeyword, new KeywordAnalyzer());
         m_hsField2Analyzer.put(IndexAtts.id, new KeywordAnalyzer());
         m_hsField2Analyzer.put(IndexAtts.dbPediaId, new KeywordAnalyzer());
         m_hsField2Analyzer.put(IndexAtts.freebaseId, new KeywordAnalyzer());
         m_hsField2Analyzer.put(IndexAtts.type, new KeywordAnalyzer());

         // The analyzer without a stopword list serves labelAnalyzed. The stopword variant below
         // is also what the recognition methods use to decide whether a single token is a
         // stopword.
         NamedEntityAnalyzer analyzer4EntityRecognitionLabel = new NamedEntityAnalyzer(Version.LUCENE_CURRENT, null);

         m_hsField2Analyzer.put(IndexAtts.labelAnalyzed, analyzer4EntityRecognitionLabel);

         NamedEntityAnalyzer analyzer4EntityRecognitionLabelRemovedStopwords = new NamedEntityAnalyzer(Version.LUCENE_CURRENT, stopwords4indexing);
         m_hsField2Analyzer.put(IndexAtts.labelAnalyzedRemovedStopwords, analyzer4EntityRecognitionLabelRemovedStopwords);
         m_defaultAnalyzer = new StandardAnalyzer(Version.LUCENE_CURRENT);
         // Wrapping the map means indexing, QueryParser and singleTermLookup all analyze each
         // field the same way.
         m_indexAnalyzer = new PerFieldAnalyzerWrapper(m_defaultAnalyzer, m_hsField2Analyzer);

         // Unqualified query terms go to entityDescriptionTerms, which is what makes the buzzwords
         // in disambiguate and plain terms in searchIndex score against descriptions.
         m_queryParser = new QueryParser(Version.LUCENE_CURRENT, IndexAtts.entityDescriptionTerms, m_indexAnalyzer);

         // The POSModel constructor reads the whole model, so the stream can be closed right
         // after.
         FileInputStream modelStream4Pos = new FileInputStream(m_strPosModelPath);
         POSModel model = new POSModel(modelStream4Pos);
         m_posTagger = new POSTaggerME(model);
         modelStream4Pos.close();

         Logger.getLogger(NamedEntityRecognizer.class.getName()).info("Initialized named entity recognition service");
      }
      catch (Exception e)
      {
         Logger.getLogger(NamedEntityRecognizer.class.getName()).log(Level.SEVERE, "Error", e);
      }
   }

   /**
    * Opens or reopens the reader on the index folder, rebuilds the searcher, MoreLikeThis and
    * spell checker on it, and marks the index as current. Returns this so construction and loading
    * can be chained.
    */
   @Documentation(hide = true)
   public synchronized NamedEntityRecognizer loadFromIndex() throws IOException
   {
      // The old reader is closed first, and any searcher built on it is replaced just below.
      if (m_indexReader != null)
      {
         m_indexReader.close();
      }
      m_indexReader = DirectoryReader.open(new SimpleFSDirectory(new File(m_strNerDBPath + "index")));
      m_indexSearcher = new IndexSearcher(m_indexReader);
      m_moreLikeThis = new MoreLikeThis(m_indexReader);
      m_moreLikeThis.setAnalyzer(new StandardTokenizingAnalyzer(true, Version.LUCENE_CURRENT));
      m_spellChecker = new DirectSpellChecker();
      // Fuzzy lookup in singleTermLookup only suggests terms at most one edit away.
      m_spellChecker.setMaxEdits(1);
      m_bNewestIndexLoaded = true;
      return this;
   }

   @Documentation(
           "   | Example: recognizeNamedEntities?text2Check=hobbit&fuzzy=false&stopwordRemoval=false&ignoreAllHighFrqTerms=false&entityTypes="
           + "\n   |               [\"http%3a%2f%2frdf%2efreebase%2ecom%2fns%2fbook%2ebook%5fsubject\"]&maxResults=5"
           + "\n   |          =>   "
           + "[{\"score\":10.770279,\"textTrigger\":\"hobbit\",\"id\":\"http://rdf.freebase.com/ns/m.0g01s\",\"label\":\"Hobbit\","
           + "\n   |               \"types\":[\"http://rdf.freebase.com/ns/book.book_subject\",\"http://rdf.freebase.com/ns/film.film_subject\","
           + "\n   |               \"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Halbling\",\"Halblinge\"]}]"
           + "\n   | entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned.\n   |")
   public Set<NerEntity> recognizeNamedEntities(String text2Check, boolean fuzzy, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, Set<String> entityTypes, int maxResults) throws Exception
   {
      return recognizeNamedEntities(text2Check, fuzzy, stopwordRemoval, ignoreAllHighFrqTerms, entityTypes, null, maxResults);
   }

   @Documentation(
           "   | Example: recognizeNamedEntities?text2Check=hobbit&fuzzy=false&stopwordRemoval=false&ignoreAllHighFrqTerms=false&entityTypes="
           + "\n   |               [\"http%3a%2f%2frdf%2efreebase%2ecom%2fns%2fbook%2ebook%5fsubject\"]&entityAtts2Load=[id,labelAsKeyword]&maxResults=5"
           + "\n   |          =>   "
           + "[{\"score\":10.770279,\"textTrigger\":\"hobbit\",\"id\":\"http://rdf.freebase.com/ns/m.0g01s\",\"label\":\"Hobbit\","
           + "\n   |               \"types\":[\"http://rdf.freebase.com/ns/book.book_subject\",\"http://rdf.freebase.com/ns/film.film_subject\","
           + "\n   |               \"http://rdf.freebase.com/ns/film.film_character\"],\"synonyms\":[\"Halbling\",\"Halblinge\"]}]"
           + "\n   | entityTypes is with json string array syntax, don't forget to URLEncode. An empty array means all entity types will be returned.\n   |   "
           + "| entityAtts2Load is with json string array syntax. Values could be 'id', 'labelAsKeyword', 'type'. An empty array means all entity values will be returned. This is for performance reasons, if you doesn't need all entity information.\n   |")
   public Set<NerEntity> recognizeNamedEntities(String text2Check, boolean fuzzy, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, Set<String> entityTypes, Set<String> entityAtts2Load, int maxResults)
           throws Exception
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }

      Set<EntityLabel> hsEntityLabels = recognizeNamedEntityLabels(text2Check, fuzzy, stopwordRemoval);

      PriorityQueue<NerEntityWithPosCheck> pqTopEntities = new PriorityQueue<NerEntityWithPosCheck>();
      // Same tokenizer as in recognizeNamedEntityLabels, so trigger tokens line up one to one with
      // the POS tags stored on the label.
      StandardTokenizingAnalyzer standardTokenizingAnalyzer = new StandardTokenizingAnalyzer(Version.LUCENE_CURRENT);
      int iFinePosCount = 0;
      for (EntityLabel entityLabel : hsEntityLabels)
      {
         boolean bCheckTypeAfterDisambiguation = false;

         // remove stopwords from textTrigger
         StringBuilder strbTextTriggerNoStopwords = new StringBuilder();
         StringBuilder strbTextPosNoStopwords = new StringBuilder();

         List<String> lTextTriggerTokens = LuceneUtilz.analyzeText("", entityLabel.textTrigger, standardTokenizingAnalyzer, 1000);
         // Both arrays are indexed by the same i below, which needs the trigger to re-tokenize
         // into as many tokens as it has POS tags.
         String[] aTextTriggerPosTokens = entityLabel.textTriggerTermPOS.split("\\s");

         int i = 0;
         for (String strTextTriggerToken : lTextTriggerTokens)
         {
            // A token counts as a stopword when the stopword-removing label analyzer yields
            // nothing for it, and its POS tag is dropped along with it.
            List<String> analyzedTextTriggerToken = LuceneUtilz.analyzeText("", strTextTriggerToken, m_hsField2Analyzer.get(IndexAtts.labelAnalyzedRemovedStopwords), 1);
            if (analyzedTextTriggerToken != null && !analyzedTextTriggerToken.isEmpty())
            {
               strbTextTriggerNoStopwords.append(strTextTriggerToken).append(" ");
               strbTextPosNoStopwords.append(aTextTriggerPosTokens[i]).append(" ");
            }
            ++i;
         }

         String strTextTriggerNoStopwords = strbTextTriggerNoStopwords.toString().trim().toLowerCase();
         String strTextPosNoStopwords = strbTextPosNoStopwords.toString().trim();

         // NLP2:
         // multi-token text triggers consisting only of high frequency terms
         boolean bPosFine = false;
         // A space in the remaining tags means two or more non-stopword tokens are left. For
         // example, "the big lebowski" tagged "DT JJ NNP", with "the" a stopword, keeps "big
         // lebowski" and "JJ NNP".
         if (strTextPosNoStopwords.contains(" "))
         {
            boolean bAllHighFrq = true;
            String[] aTextTriggerSplit = strTextTriggerNoStopwords.split("\\s+");
            for (String strLabelSplitTerm : aTextTriggerSplit)
            {
               if (!m_sHighFrqTerms4Disambiguation.contains(strLabelSplitTerm))
               {
                  bAllHighFrq = false;
                  break;
               }
            }
            // Only triggers of fewer than five tokens that are all high-frequency get flagged;
            // five or more are not.
            if (bAllHighFrq && aTextTriggerSplit.length < 5)
            {
               bCheckTypeAfterDisambiguation = true;
            }
            if (ignoreAllHighFrqTerms && bCheckTypeAfterDisambiguation)
            {
               continue;
            }

            // POS check
            // NLP1:
            for (String strPos : entityLabel.textTriggerTermPOS.split(" "))
            {
               if (m_sPosTags4Entities.contains(strPos))
               {
                  bPosFine = true;
                  ++iFinePosCount;
                  break;
               }
            }
         } else
         {
            // single and high frequence term rule
            if (StringUtils.nullOrWhitespace(strTextTriggerNoStopwords) || m_sHighFrqTerms4Disambiguation.contains(strTextTriggerNoStopwords))
            {
               bCheckTypeAfterDisambiguation = true;
               if (ignoreAllHighFrqTerms)
               {
                  continue;
               }
            }
            // Either the single stopword-free tag or the whole tag string must be a configured
            // tag.
            if (m_sPosTags4Entities.contains(strTextPosNoStopwords) || m_sPosTags4Entities.contains(entityLabel.textTriggerTermPOS))
            {
               bPosFine = true;
               ++iFinePosCount;
            }
         }
         // The index label, not the trigger text, is disambiguated against the full text, and only
         // one candidate is kept.
         Set<NerEntity> hsEntities4Current = disambiguate(entityLabel.label, text2Check, entityTypes, entityAtts2Load, 1);

         // NLP4
         if (bCheckTypeAfterDisambiguation)
         {
            Iterator<NerEntity> itEntites4Current = hsEntities4Current.iterator();
            while (itEntites4Current.hasNext())
            {
               NerEntity entity = itEntites4Current.next();
               // An empty entityTypes4HighFrqTerms list disables this filter, also for an entity
               // with no types. Otherwise an entity with no types is removed.
               boolean bRemove = !m_sEntityTypes4HighFrqTerms.isEmpty();
               for (String strEntityType : entity.types)
               {
                  if (m_sEntityTypes4HighFrqTerms.contains(strEntityType))
                  {
                     bRemove = false;
                     break;
                  }
               }
               if (bRemove)
               {
                  itEntites4Current.remove();
               }
            }
         }

         // The trigger and its tags are copied onto the entity so that the trigger-based dedup
         // below, and callers, can see which text produced it.
         if (!hsEntities4Current.isEmpty())
         {
            // add the top entity
            NerEntity entity = hsEntities4Current.iterator().next();
            entity.textTrigger = entityLabel.textTrigger;
            entity.textTriggerTermPOS = entityLabel.textTriggerTermPOS;
            NerEntityWithPosCheck entityPos = new NerEntityWithPosCheck(entity, bPosFine);
            pqTopEntities.add(entityPos);
         }
      }

      LinkedHashSet<NerEntity> lhsTopEntities = new LinkedHashSet<NerEntity>();
      HashSet<NerEntity4TextTriggerEquality> hsTextTriggerEqualEntities = new HashSet<NerEntity4TextTriggerEquality>();
      boolean bPosBroken = false;
      // If fewer than 30% of the queued entities passed the POS check, tagging is treated as
      // broken and every entity is accepted; for example, 2 fine out of 10 gives 0.2.
      // iFinePosCount also counts triggers whose disambiguation found nothing, so the ratio can
      // exceed 1. With an empty queue 0/0 is NaN, the test is false, and the loop below does
      // nothing.
      if ((float) iFinePosCount / pqTopEntities.size() < 0.3)
      {
         bPosBroken = true;
      }
      //extract good results from top 
      while (!pqTopEntities.isEmpty())
      {
         NerEntityWithPosCheck topEntity = pqTopEntities.poll();
         // Entities come out in the priority queue's order. The first entity for each trigger text
         // wins, and later ones with the same trigger are skipped.
         if (bPosBroken || topEntity.posFine())
         {
            if (hsTextTriggerEqualEntities.add(new NerEntity4TextTriggerEquality(topEntity)))
            {
               lhsTopEntities.add(topEntity.getTemplate());
            }
            // Checked only after an accepted entity. A negative maxResults never matches, so every
            // accepted entity is returned.
            if (lhsTopEntities.size() == maxResults)
            {
               break;
            }
         }
      }
      return lhsTopEntities;
   }

   @Documentation("   | Example: recognizeNamedEntityLabels?text2Check=hobbit&fuzzy=false&stopwordRemoval=false"
           + "\n   |          =>   [{\"label\":\"Hobbit\",\"textTrigger\":\"hobbit\",\"startOffset\":0,\"endOffset\":0}]" + "\n   |")
   public synchronized Set<EntityLabel> recognizeNamedEntityLabels(String text2Check, boolean fuzzy, boolean stopwordRemoval) throws Exception
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }

      LinkedList<EntityLabel> llLastResultsNotFinal = new LinkedList<EntityLabel>();
      HashSet<EntityLabel> hsFinalEntityLabels = new HashSet<EntityLabel>();
      Analyzer analyzer = new StandardTokenizingAnalyzer(Version.LUCENE_CURRENT);
      // Positions in lTextTokens are the offsets used for every EntityLabel, and aTextTokenPosTags
      // is indexed by the same positions.
      List<String> lTextTokens = LuceneUtilz.analyzeText(IndexAtts.entityDescriptionTerms, text2Check, analyzer, 10000);
      String[] aTextTokenPosTags = m_posTagger.tag(lTextTokens.toArray(new String[0]));
      // llLastN is the sliding window, iLastNStartIndex is the text position of its first token,
      // and iFirstTermsDone counts leading end positions already tested from the current start.
      // For tokens a b c: step 1 tests "a", step 2 tests only "a b", step 3 only "a b c"; the tail
      // pass then tests "b", "b c" and "c".
      LinkedList<String> llLastN = new LinkedList<String>();
      int iLastNStartIndex = 0;
      int iFirstTermsDone = 0;

      for (String strTextToken : lTextTokens)
      {
         llLastN.add(strTextToken);
         // Once the window exceeds 13 tokens the oldest one is dropped and the start advances.
         // iFirstTermsDone is reset so every span from the new start gets tested.
         if (llLastN.size() > 13)
         {
            llLastN.removeFirst();
            ++iLastNStartIndex;
            iFirstTermsDone = 0;
         }

         StringBuilder strbConcatTokens = new StringBuilder();
         int iCurrentLastNTermIndex = 0;
         for (String strCurrentLastNTerm : llLastN)
         {
            strbConcatTokens.append(strCurrentLastNTerm);
            // Spans ending before iFirstTermsDone were already tested in an earlier step with the
            // same start.
            if (iCurrentLastNTermIndex >= iFirstTermsDone)
            {
               String strConcatTokens = strbConcatTokens.toString();
               TwoValuesBox<Boolean, Set<String>> results = singleTermLookup(strConcatTokens, fuzzy, stopwordRemoval);
               for (String strEntityLabel : results.getSecond())
               {
                  EntityLabel entityLabelFound = new EntityLabel(strEntityLabel, strConcatTokens);
                  entityLabelFound.startOffset = iLastNStartIndex; // zero based
                  // endOffset is inclusive: a one-token span has endOffset equal to startOffset,
                  // as the POS loop below with <= shows.
                  entityLabelFound.endOffset = iLastNStartIndex + iCurrentLastNTermIndex;
                  StringBuilder strbTriggerTextPos = new StringBuilder();
                  for (int z = entityLabelFound.startOffset; z <= entityLabelFound.endOffset; z++)
                  {
                     strbTriggerTextPos.append(aTextTokenPosTags[z]).append(' ');
                  }
                  entityLabelFound.textTriggerTermPOS = strbTriggerTextPos.toString().trim();
                  addEntityLabelResultIfNotOverlapping(entityLabelFound, llLastResultsNotFinal);
               }
            }
            strbConcatTokens.append(' ');
            ++iCurrentLastNTermIndex;
         }
         ++iFirstTermsDone;

         // cleanout results which could not be overlapped any more
         Iterator<EntityLabel> itLastResults = llLastResultsNotFinal.iterator();
         while (itLastResults.hasNext())
         {
            EntityLabel next = itLastResults.next();
            // The scan stops at the first pending result that starts at or after iLastNStartIndex
            // minus 13, leaving it and everything after it pending.
            if (next.startOffset >= iLastNStartIndex - 13)
            {
               break;
            }
            hsFinalEntityLabels.add(next);
            itLastResults.remove();
         }
      }

      analyzer.close();

      // The tail pass shrinks the window from the front so the positions never used as a start get
      // tested. Unlike the main loop it tests every end position, since each start here is new.
      while (!llLastN.isEmpty())
      {
         llLastN.removeFirst();
         ++iLastNStartIndex;

         StringBuilder strbConcatTokens = new StringBuilder();
         int iCurrentLastNTermIndex = 0;
         for (String strToken : llLastN)
         {
            strbConcatTokens.append(strToken);

            String strConcatTokens = strbConcatTokens.toString();

            TwoValuesBox<Boolean, Set<String>> results = singleTermLookup(strConcatTokens, fuzzy, stopwordRemoval);
            for (String strEntityLabel : results.getSecond())
            {
               EntityLabel entityLabelFound = new EntityLabel(strEntityLabel, strConcatTokens);
               entityLabelFound.startOffset = iLastNStartIndex; // zero based
               entityLabelFound.endOffset = iLastNStartIndex + iCurrentLastNTermIndex;
               StringBuilder strbTriggerTextPos = new StringBuilder();
               for (int z = entityLabelFound.startOffset; z <= entityLabelFound.endOffset; z++)
               {
                  strbTriggerTextPos.append(aTextTokenPosTags[z]).append(' ');
               }
               entityLabelFound.textTriggerTermPOS = strbTriggerTextPos.toString().trim();
               addEntityLabelResultIfNotOverlapping(entityLabelFound, llLastResultsNotFinal);
            }
            strbConcatTokens.append(' ');
            ++iCurrentLastNTermIndex;
         }
      }

      // Whatever is still pending becomes final once the whole text has been consumed.
      for (EntityLabel notFinalResultLabel : llLastResultsNotFinal)
      {
         hsFinalEntityLabels.add(notFinalResultLabel);
      }

      // remove stopwords from beginning and end
      StandardTokenizingAnalyzer standardTokenizingAnalyzer = new StandardTokenizingAnalyzer(Version.LUCENE_CURRENT);
      Iterator<EntityLabel> itFinalResults = hsFinalEntityLabels.iterator();
      while (itFinalResults.hasNext())
      {
         EntityLabel resultEntityLabel = itFinalResults.next();
         // Trims leading and trailing stopword tokens from each trigger and shifts the offsets to
         // match, while inner stopwords are kept. For example, "the big lebowski" with "the" a
         // stopword becomes "big lebowski" and startOffset grows by 1; a trigger made only of
         // stopwords is removed.
         if (stopwordRemoval)
         {
            int iIndexFirstNonStop = -1;
            int iIndexLastNonStop = 0;
            List<String> lTextTriggerTokens = LuceneUtilz.analyzeText("", resultEntityLabel.textTrigger, standardTokenizingAnalyzer, 1000);
            String[] aTextTriggerPosTokens = resultEntityLabel.textTriggerTermPOS.split("\\s");
            int i = 0;
            for (String strTextTriggerToken : lTextTriggerTokens)
            {
               List<String> analyzedTextTriggerToken = LuceneUtilz.analyzeText("", strTextTriggerToken, m_hsField2Analyzer.get(IndexAtts.labelAnalyzedRemovedStopwords), 1);
               if (analyzedTextTriggerToken == null || analyzedTextTriggerToken.isEmpty())
               {
                  // this token is an stopwords
               } else
               {
                  if (iIndexFirstNonStop == -1)
                  {
                     iIndexFirstNonStop = i;
                  }
                  iIndexLastNonStop = i;
               }
               ++i;
            }
            if (iIndexFirstNonStop == -1)
            {
               // remove this result
               itFinalResults.remove();
               continue;
            }
            if (iIndexFirstNonStop > 0 || iIndexLastNonStop + 1 < lTextTriggerTokens.size())
            {
               // rebuild text trigger and its pos tags
               StringBuilder strbNewTextTrigger = new StringBuilder();
               StringBuilder strbNewTextTriggerPos = new StringBuilder();
               for (int z = iIndexFirstNonStop; z <= iIndexLastNonStop; z++)
               {
                  strbNewTextTrigger.append(lTextTriggerTokens.get(z)).append(' ');
                  strbNewTextTriggerPos.append(aTextTriggerPosTokens[z]).append(' ');
               }
               resultEntityLabel.textTrigger = strbNewTextTrigger.toString().trim();
               resultEntityLabel.textTriggerTermPOS = strbNewTextTriggerPos.toString().trim();
               resultEntityLabel.startOffset += iIndexFirstNonStop;
               // Subtracts the number of trailing stopwords: with 4 tokens and the last
               // non-stopword at index 2, endOffset drops by 1.
               resultEntityLabel.endOffset -= lTextTriggerTokens.size() - iIndexLastNonStop - 1;
            }

         }
      }

      return hsFinalEntityLabels;
   }

   /**
    * Serializable search hit returned by searchIndex, holding the Lucene score and the stored
    * fields as names mapped to values. The no-argument constructor leaves both null.
    */
   public static class Score2Entity implements Serializable
   {
      private static final long serialVersionUID = -4139835903838744628L;
      public Float score;
      public Map<String, Collection<String>> entity;

      public Score2Entity()
      {
      }

      public Score2Entity(Float score, Map<String, Collection<String>> entity)
      {
         this.score = score;
         this.entity = entity;
      }
   }

   /**
    * Runs a raw query in QueryParser syntax, sending unqualified terms to entityDescriptionTerms,
    * and returns up to maxNumberOfResults hits in score order. A null entityAtts2Load loads all
    * stored fields, while a set restricts loading to those fields.
    */
   public synchronized List<Score2Entity> searchIndex(String query, Set<String> entityAtts2Load, int maxNumberOfResults) throws Exception
   {
      if (!m_bNewestIndexLoaded)
      {
         loadFromIndex();
      }

      // Parsed with the per-field analyzer wrapper, so keyword fields such as id must be matched
      // exactly, and invalid syntax throws ParseException.
      Query oQuery = m_queryParser.parse(query);
      TopDocs topDocs = m_indexSearcher.search(oQuery, maxNumberOfResults);
      List<Score2Entity> lResult = new ArrayList<Score2Entity>(topDocs.scoreDocs.length);
      if (topDocs.totalHits == 0)
      {
         return lResult;
      }
      for (ScoreDoc scoreDoc : topDocs.scoreDocs)
      {
         Document document;
         if (entityAtts2Load == null)
         {
            document = m_indexSearcher.doc(scoreDoc.doc);
         } else
         {
            document = m_indexSearcher.doc(scoreDoc.doc, entityAtts2Load);
         }

         if (document != null)
         {
            MultiValueHashMap<String, String> hsDocAtts = new MultiValueHashMap<String, String>();
            for (IndexableField field : document.getFields())
            {
               hsDocAtts.add(field.name(), field.stringValue());
            }
            lResult.add(new Score2Entity(scoreDoc.score, hsDocAtts.internalHashMap()));
         }
      }
      return lResult;
   }

   /**
    * Opens the single writer, throwing if one is already open, or if an index exists and
    * bOverwrite is false. OpenMode.CREATE then replaces any existing index, so with bOverwrite
    * true all earlier entities are gone once the writer commits.
    */
   @Documentation(hide = true)
   public void startWriting(boolean bOverwrite) throws IOException
   {
      if (m_indexWriter != null)
      {
         throw new IllegalStateException("An open IndexWriter exists yet.");
      }
      if (!bOverwrite && DirectoryReader.indexExists(new SimpleFSDirectory(new File(m_strNerDBPath + "index"))))
      {
         throw new IllegalStateException("Found existing index under " + m_strNerDBPath + "index");
      }
      IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_CURRENT, m_indexAnalyzer);
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
      m_indexWriter = new IndexWriter(new SimpleFSDirectory(new File(m_strNerDBPath + "index")), config);
   }

   /**
    * Commits, closes the writer while waiting for merges, and marks the reader stale so the next
    * read method reopens the index. Does nothing when no writer is open.
    */
   @Documentation(hide = true)
   public void stopWriting() throws IOException
   {
      if (m_indexWriter != null)
      {
         m_indexWriter.commit();
         m_indexWriter.close(true);
         m_indexWriter = null;
         m_bNewestIndexLoaded = false;
      }
   }

   /**
    * Check if the new result overlaps with some of the results in llLastResultsNotFinal. If the new entity label result
    * is not shorter than all overlapping ones then add it (and remove the shorter overlapping ones).
    * 
    * @param entityLabelFound
    * @param llLastResultsNotFinal
    */
   private void addEntityLabelResultIfNotOverlapping(EntityLabel entityLabelFound, LinkedList<EntityLabel> llLastResultsNotFinal)
   {
      Iterator<EntityLabel> itLastResultsNotFinal = llLastResultsNotFinal.iterator();
      while (itLastResultsNotFinal.hasNext())
      {
         EntityLabel lastResultNotFinal = itLastResultsNotFinal.next();
         // overlapping
         if ((entityLabelFound.startOffset >= lastResultNotFinal.startOffset && entityLabelFound.startOffset <= lastResultNotFinal.endOffset) || (entityLabelFound.endOffset >= lastResultNotFinal.startOffset && entityLabelFound.endOffset <= lastResultNotFinal.endOffset))
         {
            // Lengths are end minus start, so a one-token span has length 0.
            int iLastResultLength = lastResultNotFinal.endOffset - lastResultNotFinal.startOffset;
            int iEntityLabelFoundLength = entityLabelFound.endOffset - entityLabelFound.startOffset;
            if (iLastResultLength > iEntityLabelFoundLength)
            {
               // we will loose
               return;
            }
            if (iLastResultLength < iEntityLabelFoundLength)
            {
               itLastResultsNotFinal.remove();
            }
         }
      }
      int iIndex4Insert = -1;
      for (int i = 0; i < llLastResultsNotFinal.size(); ++i)
      {
         if (llLastResultsNotFinal.get(i).startOffset > entityLabelFound.startOffset)
         {
            iIndex4Insert = i - 1;
            break;
         }
      }
      if (iIndex4Insert != -1)
      {
         llLastResultsNotFinal.add(iIndex4Insert, entityLabelFound);
      } else
      {
         llLastResultsNotFinal.add(entityLabelFound);
      }
   }

   /**
    * Analyzes strTerm with the analyzer of the chosen label field and looks up its first token in
    * that field; with bFuzzy and no exact hit, up to 13 spelling suggestions are tried instead.
    * For each term it takes up to 13 documents and returns the stored label or synonym that
    * analyzes to the same token. The Boolean is true only on an exact term hit.
    */
   protected TwoValuesBox<Boolean, Set<String>> singleTermLookup(String strTerm, boolean bFuzzy, boolean bStopwordRemoval) throws Exception
   {
      String strLabelField4Lookup = IndexAtts.labelAnalyzed;
      if (bStopwordRemoval)
      {
         strLabelField4Lookup = IndexAtts.labelAnalyzedRemovedStopwords;
      }

      List<String> llAnalyzedText = LuceneUtilz.analyzeText(strLabelField4Lookup, strTerm, m_indexAnalyzer, 1);
      // When analysis yields no token, the raw input comes back as the only label, paired with
      // false.
      if (llAnalyzedText.size() == 0)
      {
         return new TwoValuesBox<Boolean, Set<String>>(false, Collections.singleton(strTerm));
      }
      Term term2SearchAnalyzed = new Term(strLabelField4Lookup, llAnalyzedText.get(0));
      LinkedList<String> llAnalyzedTerms = new LinkedList<String>();
      HashSet<String> hsNonAnalyzedTerms = new HashSet<String>();

      boolean bAnalyzedTermExist = false;
      if (m_indexReader.docFreq(term2SearchAnalyzed) > 0)
      {
         llAnalyzedTerms.add(term2SearchAnalyzed.text());
         bAnalyzedTermExist = true;
      } else if (bFuzzy)
      {
         // SUGGEST_WHEN_NOT_IN_INDEX matches this branch, which is reached only when the exact
         // term has no documents. Suggestions come from the same label field as the term.
         SuggestWord[] suggestWords = m_spellChecker.suggestSimilar(term2SearchAnalyzed, 13, m_indexReader, SuggestMode.SUGGEST_WHEN_NOT_IN_INDEX);
         if (suggestWords == null)
         {
            suggestWords = new SuggestWord[0];
         }
         for (SuggestWord suggestWord : suggestWords)
         {
            llAnalyzedTerms.add(suggestWord.string);
         }
      }
      for (String strAnalyzedTerm : llAnalyzedTerms)
      {
         List<Document> docsWithTerm = LuceneUtilz.getDocsWithTerm(new Term(strLabelField4Lookup, strAnalyzedTerm), 13, m_indexSearcher, Collections.singleton(IndexAtts.labelAsKeyword));
         for (Document docWithTerm : docsWithTerm)
         {
            boolean bUnanalyzedFound = false;
            for (String strUnAnalyzedLabel : docWithTerm.getValues(IndexAtts.labelAsKeyword))
            {
               List<String> llAnalyzedLabel = LuceneUtilz.analyzeText(strLabelField4Lookup, strUnAnalyzedLabel, m_indexAnalyzer, 1);
               if (llAnalyzedLabel.size() == 0)
               {
                  continue;
               }
               if (strAnalyzedTerm.equals(llAnalyzedLabel.get(0)))
               {
                  // ok found the non analyzed label
                  hsNonAnalyzedTerms.add(strUnAnalyzedLabel);
                  bUnanalyzedFound = true;
                  break;
               }
            }
            if (!bUnanalyzedFound)
            {
               // Fallback when no stored value analyzes to the matched term, as can happen after a
               // fuzzy match. get returns the first stored value, which is the main label.
               hsNonAnalyzedTerms.add(docWithTerm.get(IndexAtts.labelAsKeyword));
            }
         }
      }
      return new TwoValuesBox<Boolean, Set<String>>(bAnalyzedTermExist, hsNonAnalyzedTerms);
   }
}
