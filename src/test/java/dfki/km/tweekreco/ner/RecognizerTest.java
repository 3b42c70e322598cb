/*
 * Exercises the public calls of MultiNamedEntityRecognizer and NamedEntityRecognizer on the
 * Freebase-style vocabulary "ger". That vocabulary is built once, and one shared recognizer is
 * opened before the tests and destroyed after all of them. The tests cover recognition with type
 * filters, fuzzy matching, stopword removal, the POS and high-frequency checks, label offsets,
 * disambiguation, lookups by id, Lucene queries, the writer's state rules, two helper classes and
 * the demo mains.
 */
package dfki.km.tweekreco.ner;

import static dfki.km.tweekreco.ner.TestData.FB;
import static dfki.km.tweekreco.ner.TestData.ids;
import static dfki.km.tweekreco.ner.TestData.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dfki.km.tweekreco.ner.util.LuceneUtilz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.search.suggest.Lookup.LookupResult;
import org.apache.lucene.search.suggest.analyzing.AnalyzingSuggester;
import org.apache.lucene.util.Version;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calls of the service class on a vocabulary built from the Freebase-style test CSVs.
 */
public class RecognizerTest
{
   static final String VOC = "ger";
   static final String SENTENCE = CsvVocabularyTest.SENTENCE;

   /**
    * One recognizer is shared by every test, so no test may destroy it or change its vocabulary.
    */
   static MultiNamedEntityRecognizer s_recognizer;

   @BeforeClass
   public static void buildVocabulary() throws Exception
   {
      TestData.buildFreebaseVocabulary(VOC);
      s_recognizer = new MultiNamedEntityRecognizer().init();
   }

   @AfterClass
   public static void destroy() throws Exception
   {
      s_recognizer.destroy();
   }

   @Test
   public void recognizeNamedEntitiesFiltersTypesLoadsAttributesAndLimitsResults() throws Exception
   {
      // This overload takes three flags, a set of allowed types and a result limit. The type set
      // keeps only Kevin Smith.
      NerEntity[] persons = s_recognizer.recognizeNamedEntities(VOC, SENTENCE, false, false, false, set(FB + "people.person"), 1000);
      assertEquals(set(FB + "m.01ks3h"), ids(persons));

      // A pattern ending in "*" is accepted as an allowed type. Here it keeps the two films and
      // drops the person.
      NerEntity[] films = s_recognizer.recognizeNamedEntities(VOC, SENTENCE, false, false, false, set(FB + "film.film*"), 1000);
      assertEquals(set(FB + "m.01dgm9", FB + "m.02fwda"), ids(films));

      // The extra set limits which attributes are loaded. With only "id" loaded, the label comes
      // back as an empty string.
      NerEntity[] idsOnly = s_recognizer.recognizeNamedEntities(VOC, SENTENCE, false, false, false, null, set("id"), 1000);
      assertEquals(set(FB + "m.01dgm9", FB + "m.01ks3h", FB + "m.02fwda"), ids(idsOnly));
      assertEquals("", idsOnly[0].label);

      NerEntity[] all = s_recognizer.recognizeNamedEntities(VOC, SENTENCE, 1000);
      NerEntity[] best2 = s_recognizer.recognizeNamedEntities(VOC, SENTENCE, 2);
      assertEquals(3, all.length);
      // A limit of 2 returns the first two entities of the full ranking, in the same order. The
      // next line shows that the ranking runs by falling score.
      assertEquals(Arrays.asList(all[0].id, all[1].id), Arrays.asList(best2[0].id, best2[1].id));
      assertTrue(all[0].score >= all[1].score && all[1].score >= all[2].score);
      // entities of the same score stay apart in a sorted set
      for (NerEntity entity : all)
         entity.score = 1f;
      // Even with all scores set to the same value, all 3 entities stay in the TreeSet. So the
      // comparison does not treat different entities with equal scores as the same.
      assertEquals(3, new TreeSet<NerEntity>(Arrays.asList(all)).size());
   }

   @Test
   public void fuzzyAndStopwordRemovalWidenTheLookup() throws Exception
   {
      String strTypo = "Ein Film von Kevin Smit.";
      // This overload has two flags, the first for fuzzy matching and the second for stopword
      // removal. Without fuzzy matching, the typo "Smit" finds nothing.
      assertEquals(0, s_recognizer.recognizeNamedEntities(VOC, strTypo, false, false, null, 1000).length);
      NerEntity[] fuzzy = s_recognizer.recognizeNamedEntities(VOC, strTypo, true, false, null, 1000);
      assertEquals(set(FB + "m.01ks3h"), ids(fuzzy));
      // The trigger is the misspelled text as written, not the entity's label.
      assertEquals("Kevin Smit", fuzzy[0].textTrigger);

      // "und" is a stopword: only without it the words match the film's label.
      String strGaps = "Irgendwas mit fabelhafte Welt und Amelie";
      // With the stopword kept, only the single word "Amelie" matches, and it names the character
      // Amélie Poulain.
      assertEquals(set(FB + "m.059wmcm"), ids(s_recognizer.recognizeNamedEntities(VOC, strGaps, false, false, null, 1000)));
      NerEntity[] withoutStopwords = s_recognizer.recognizeNamedEntities(VOC, strGaps, false, true, null, 1000);
      assertEquals(set(FB + "m.02fwda"), ids(withoutStopwords));
      // the leading stopword "mit" of the longest match is cut off the trigger
      assertEquals("fabelhafte Welt und Amelie", withoutStopwords[0].textTrigger);
   }

   @Test
   public void posTagsOfEntitiesAreRequiredUnlessTheTaggerLooksBroken() throws Exception
   {
      // NLP1: "geil" is tagged ADJD, not NE or NN, while the other three triggers pass
      EntityLabel[] labels = s_recognizer.recognizeNamedEntityLabels(VOC, SENTENCE);
      // "Geil" is still found as a label, even though its entity is missing from the result on the
      // next line.
      assertTrue(Arrays.asList(labels).contains(new EntityLabel("Geil", null)));
      assertEquals(set(FB + "m.01dgm9", FB + "m.01ks3h", FB + "m.02fwda"), ids(s_recognizer.recognizeNamedEntities(VOC, SENTENCE, 1000)));

      // with under 30% of the candidates passing, the POS check is left out
      assertEquals(set(FB + "m.0geil1"), ids(s_recognizer.recognizeNamedEntities(VOC, "Es ist schon geil.", 1000)));
   }

   @Test
   public void highFrequencyTriggersNeedAnAllowedType() throws Exception
   {
      String strText = "Die Welt schreibt über den Film Neue Welt von Kevin Smith.";
      // NLP3/NLP4: "Welt" is a high-frequency term and its newspaper is no film; NLP2/NLP4: "Neue Welt" is
      // made of high-frequency terms only and is a film
      assertEquals(set(FB + "m.0nwelt", FB + "m.01ks3h"), ids(s_recognizer.recognizeNamedEntities(VOC, strText, false, false, false, null, 1000)));
      // With the third flag set to true, the film "Neue Welt" is left out and only Kevin Smith
      // stays.
      assertEquals(set(FB + "m.01ks3h"), ids(s_recognizer.recognizeNamedEntities(VOC, strText, false, false, true, null, 1000)));
      // the types are checked even when entityAtts2Load leaves them out
      assertEquals(set(FB + "m.0nwelt", FB + "m.01ks3h"), ids(s_recognizer.recognizeNamedEntities(VOC, strText, false, false, false, null, set("id", "labelAsKeyword"), 1000)));
   }

   @Test
   public void recognizeNamedEntityLabelsKeepsTheLongestOverlappingLabel() throws Exception
   {
      List<String> lLabels = new ArrayList<String>();
      // Offsets count words without punctuation, and the end offset is inclusive. For example,
      // Dogma=0, mit=1, Kevin=2, Smith=3, then Lieblingsfilme=7, Genau=8, wie=9, and "Die …
      // Amelie" covers 10 to 14, up to geil=18.
      for (EntityLabel label : s_recognizer.recognizeNamedEntityLabels(VOC, SENTENCE, false, false))
      {
         lLabels.add(label.label + "@" + label.startOffset + "-" + label.endOffset + ":" + label.textTriggerTermPOS);
         if (label.label.equals("Die fabelhafte Welt der Amélie"))
            assertEquals("Die fabelhafte Welt der Amelie", label.textTrigger);
      }
      // The strings are sorted so the comparison does not depend on the order in which labels are
      // returned.
      Collections.sort(lLabels);
      // "Amelie", a synonym of Amélie Poulain, lies inside the film's longer label
      assertEquals(Arrays.asList("Die fabelhafte Welt der Amélie@10-14:ART ADJA NN ART NE", "Dogma@0-0:NE", "Geil@18-18:ADJD", "Kevin Smith@2-3:NE NE"), lLabels);
   }

   @Test
   public void disambiguateRanksByTheTextAndFiltersTypes() throws Exception
   {
      // The two entities named Dogma are ranked by how well their data fits the context text. An
      // empty type set applies no type filter, and 2 is the maximum number of results.
      NerEntity[] film = s_recognizer.disambiguate(VOC, "Dogma", "eine Filmkomödie von Kevin Smith", new HashSet<String>(), 2);
      assertEquals(Arrays.asList(FB + "m.01dgm9", FB + "m.0dgrel"), Arrays.asList(film[0].id, film[1].id));
      NerEntity[] belief = s_recognizer.disambiguate(VOC, "Dogma", "ein Glaubenssatz der Kirche", new HashSet<String>(), 2);
      assertEquals(Arrays.asList(FB + "m.0dgrel", FB + "m.01dgm9"), Arrays.asList(belief[0].id, belief[1].id));

      assertEquals(set(FB + "m.0dgrel"), ids(s_recognizer.disambiguate(VOC, "Dogma", "eine Filmkomödie von Kevin Smith", set(FB + "religion.*"), 2)));
      // Of the two allowed types, only film.film fits a Dogma entity, so the film is returned
      // whatever the context says.
      assertEquals(set(FB + "m.01dgm9"), ids(s_recognizer.disambiguate(VOC, "Dogma", "ein Glaubenssatz", set(FB + "film.film", FB + "people.person"), 2)));
      // "Dogm" matches no label exactly, so the result is empty rather than null.
      assertEquals(0, s_recognizer.disambiguate(VOC, "Dogm", "ein Glaubenssatz", new HashSet<String>(), 2).length);
   }

   @Test
   public void lookUpsByEntityId() throws Exception
   {
      NerEntity amelie = s_recognizer.getEntity(VOC, FB + "m.059wmcm");
      assertEquals("Amélie Poulain", amelie.label);
      assertEquals(Arrays.asList("Amelie"), amelie.synonyms);
      assertEquals(Arrays.asList(FB + "film.film_character"), amelie.types);
      // the film's synonym "Amelie" is too short for its long label and no abbreviation
      assertEquals(Arrays.asList("Die fabelhafte Welt der Amelie", "FWA"), s_recognizer.getEntity(VOC, FB + "m.02fwda").synonyms);
      assertEquals(Arrays.asList(FB + "people.person", FB + "film.director"), s_recognizer.getEntity(VOC, FB + "m.01ks3h").types);

      // Asking for only "id" and "type" returns a map with exactly those two keys.
      Map<String, Collection<String>> hsAtts = s_recognizer.getEntityAttributes(VOC, FB + "m.059wmcm", set("id", "type"));
      assertEquals(set("id", "type"), hsAtts.keySet());
      assertEquals(Arrays.asList(FB + "film.film_character"), new ArrayList<String>(hsAtts.get("type")));
      assertTrue(s_recognizer.getEntityDescriptionTerms(VOC, FB + "m.059wmcm").startsWith("Amélie Poulain ist die Heldin"));
      assertEquals("Amélie Poulain", s_recognizer.getEntityLabel(VOC, FB + "m.059wmcm"));

      String strUnknown = FB + "m.unknown";
      // For an unknown id, each lookup returns null, an empty map or an empty string, and none of
      // them throws.
      assertNull(s_recognizer.getEntity(VOC, strUnknown));
      assertTrue(s_recognizer.getEntityAttributes(VOC, strUnknown, null).isEmpty());
      assertEquals("", s_recognizer.getEntityDescriptionTerms(VOC, strUnknown));
      assertEquals("", s_recognizer.getEntityLabel(VOC, strUnknown));
   }

   @Test
   public void searchIndexTakesALuceneQuery() throws Exception
   {
      // The query uses Lucene syntax. "-type:" removes the films, so only the film character
      // matches "Kellnerin".
      List<NamedEntityRecognizer.Score2Entity> lResults = s_recognizer.searchIndex(VOC, "Kellnerin -type:\"" + FB + "film.film\"", null, 10);
      assertEquals(1, lResults.size());
      assertEquals(Arrays.asList(FB + "m.059wmcm"), new ArrayList<String>(lResults.get(0).entity.get("id")));

      // The field set limits the keys of the returned entity map, here to the single key
      // "labelAsKeyword".
      Map<String, Collection<String>> hsEntity = s_recognizer.searchIndex(VOC, "id:\"" + FB + "m.0welt1\"", set("labelAsKeyword"), 10).get(0).entity;
      assertEquals(set("labelAsKeyword"), hsEntity.keySet());
   }

   @Test
   public void vocabulariesAreListedAndAnUnknownOneIsRefused() throws Exception
   {
      assertTrue(Arrays.asList(s_recognizer.getVocabularyIds()).contains(VOC));
      try
      {
         // An unknown vocabulary id makes the call throw a RuntimeException with the message
         // checked below.
         s_recognizer.getEntity("nope", FB + "m.059wmcm");
         fail();
      }
      catch (RuntimeException e)
      {
         assertEquals("vocabulary 'nope' not found", e.getMessage());
      }
   }

   @Test
   public void detectLanguage()
   {
      assertEquals("de", s_recognizer.detectLanguage("L\u00FCgen haben kurze Beine, aber lange Nasen."));
      assertEquals("en", s_recognizer.detectLanguage("The quick brown fox jumps over the lazy dog and runs away."));
   }

   @Test
   public void writingIsRefusedWithoutStartOrOverAnOpenWriterOrAnExistingIndex() throws Exception
   {
      // A fresh directory gets the resource files copied from vocabulary "ger", so a
      // NamedEntityRecognizer can be built on it without any index.
      File fDir = new File("target/writer-test").getAbsoluteFile();
      fDir.mkdirs();
      for (String strFile : new String[] { "stopwords4Indexing.txt", "highFrqTerms4Disambiguation.txt", "openNLPPosModel.bin", "posTags4Entities.txt", "entityTypes4HighFrqTerms.txt" })
         Files.copy(new File(GlobalConstants.strAppBasePath + VOC, strFile).toPath(), new File(fDir, strFile).toPath(), StandardCopyOption.REPLACE_EXISTING);

      NamedEntityRecognizer recognizer = new NamedEntityRecognizer(fDir.getPath());
      try
      {
         // Adding an entity before startWriting is refused.
         recognizer.addEntity2Index(new NerEntity("x"));
         fail();
      }
      catch (IllegalStateException e)
      {
      }
      // The directory is not cleared between runs, so an index from an earlier run may already be
      // here. The flag true accepts that case, while false is refused further down once
      // stopWriting has left an index.
      recognizer.startWriting(true);
      try
      {
         // A second startWriting is refused while a writer is still open.
         recognizer.startWriting(true);
         fail();
      }
      catch (IllegalStateException e)
      {
      }
      recognizer.stopWriting();
      try
      {
         recognizer.startWriting(false);
         fail();
      }
      catch (IllegalStateException e)
      {
         assertTrue(e.getMessage().startsWith("Found existing index"));
      }
      recognizer.close();
   }

   @Test
   public void synonymMapBuilderAndSuggesterIterator() throws Exception
   {
      // "der" is a stopword for the analyzer that the builder uses on both sides of each synonym
      // pair.
      NamedEntityRecognizer.AnalyzingStringSynonymMapBuilder builder = new NamedEntityRecognizer.AnalyzingStringSynonymMapBuilder(true,
            new StandardAnalyzer(Version.LUCENE_CURRENT, new CharArraySet(Version.LUCENE_CURRENT, Arrays.asList("der"), true)));
      builder.add("Halbling", "Hobbit", true);
      // "der" analyzes to nothing: the pair is skipped
      builder.add("der", "Hobbit", true);
      final SynonymMap map = builder.build();
      Analyzer analyzer = new Analyzer()
         {
            @Override
            protected TokenStreamComponents createComponents(String strField, java.io.Reader reader)
            {
               Tokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_CURRENT, reader);
               // The synonym filter is applied on lowercased whitespace tokens and ignores case.
               // The whitespace tokenizer keeps "der" as a token.
               return new TokenStreamComponents(tokenizer, new SynonymFilter(new LowerCaseFilter(Version.LUCENE_CURRENT, tokenizer), map, true));
            }
         };
      // "hobbit" is added at the position of "halbling". "der" stays as a plain word, because the
      // skipped pair put no entry for it into the map.
      assertEquals(Arrays.asList("der", "halbling", "hobbit"), LuceneUtilz.analyzeText("", "Der Halbling", analyzer, 10));

      AnalyzingSuggester suggester = new AnalyzingSuggester(new StandardAnalyzer(Version.LUCENE_CURRENT));
      // The iterator feeds the plain strings into the suggester as its keys.
      suggester.build(new NamedEntityRecognizer.CollectionStringsInputIterator(Arrays.asList("Kevin Smith", "Kellnerin", "Dogma")));
      Set<String> sKeys = new HashSet<String>();
      // The prefix "ke" matches the starts of "Kevin Smith" and "Kellnerin", but not "Dogma".
      for (LookupResult result : suggester.lookup("ke", false, 5))
         sKeys.add(result.key.toString());
      assertEquals(set("Kevin Smith", "Kellnerin"), sKeys);
   }

   @Test
   public void demoMainsPrintEntities() throws Exception
   {
      // The demo mains run on a vocabulary called "de", so it is built under that id first.
      TestData.buildFreebaseVocabulary("de");
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Standard output is captured as UTF-8, so printed labels with accents can be decoded again
      // below.
      System.setOut(new PrintStream(bytes, true, "UTF-8"));
      try
      {
         MultiNamedEntityRecognizer.main(new String[0]);
         NamedEntityRecognizer.main(new String[0]);
      }
      finally
      {
         System.setOut(out);
      }
      String strPrinted = bytes.toString("UTF-8");
      // The first demo prints ranked lines that start with "   0." and show each entity's label,
      // its bracketed types and its id.
      assertTrue(strPrinted, strPrinted.contains("   0.") && strPrinted.contains(": Kevin Smith([]) - " + FB + "m.01ks3h"));
      // the second demo removes stopwords
      assertTrue(strPrinted, strPrinted.contains(FB + "m.02fwda([[" + FB + "film.film]], from 'fabelhafte Welt und Amelie'"));
   }
}
