/*
 * Tests that the Freebase-style and DBpedia CSV creators each build a vocabulary through their
 * main, and that a MultiNamedEntityRecognizer then finds that vocabulary's entities in one shared
 * sentence. Each test builds the vocabulary before it creates and initializes the recognizer, and
 * destroys the recognizer once its lookups are done.
 */
package dfki.km.tweekreco.ner;

import static dfki.km.tweekreco.ner.TestData.FB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dfki.km.tweekreco.ner.util.NamedEntityDataCreator4DbPediaCsv;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * Both CSV creators build a vocabulary through their main, and the service class finds its
 * entities in the sentence of its own main.
 */
public class CsvVocabularyTest
{
   /**
    * RecognizerTest reuses this sentence. It writes "Amelie" without the accent, so the film can
    * only be found through its synonym "Die fabelhafte Welt der Amelie".
    */
   static final String SENTENCE = "Dogma mit Kevin Smith ist einer meiner Lieblingsfilme. Genau wie Die fabelhafte Welt der Amelie. Es ist schon geil.";
   static final String DBP = "http://de.dbpedia.org/resource/";

   @Test
   public void freebaseCsvVocabularyIsBuiltAndRecognized() throws Exception
   {
      TestData.buildFreebaseVocabulary("csvFreebase");
      assertTrue(new File(GlobalConstants.strAppBasePath + "csvFreebase/index").isDirectory());

      MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer().init();
      NerEntity[] entities = recognizer.recognizeNamedEntities("csvFreebase", SENTENCE, 1000);
      recognizer.destroy();

      // The expected ids are for Dogma, Kevin Smith and the film. The ids are compared as a set,
      // so the order of the results does not matter.
      assertEquals(TestData.set(FB + "m.01dgm9", FB + "m.01ks3h", FB + "m.02fwda"), TestData.ids(entities));
      for (NerEntity entity : entities)
         if (entity.id.equals(FB + "m.02fwda"))
         {
            // The entity keeps its accented label, while textTrigger holds the words as they stand
            // in the sentence.
            assertEquals("Die fabelhafte Welt der Amélie", entity.label);
            assertEquals("Die fabelhafte Welt der Amelie", entity.textTrigger);
         }
   }

   @Test
   public void dbpediaCsvVocabularyIsBuiltAndRecognized() throws Exception
   {
      NamedEntityDataCreator4DbPediaCsv.main(TestData.creatorArgs("-o", "csvDbpedia", "-l", TestData.RES + "dbpedia-csv/labels.csv", "-a", TestData.RES + "dbpedia-csv/abstracts.csv",
            "-t", TestData.RES + "dbpedia-csv/types.csv", "-sy", TestData.RES + "dbpedia-csv/synonyms.csv"));

      MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer().init();
      NerEntity[] entities = recognizer.recognizeNamedEntities("csvDbpedia", SENTENCE, 1000);
      // The lookup by id must happen before destroy, which closes the recognizer.
      NerEntity film = recognizer.getEntity("csvDbpedia", DBP + "Die_fabelhafte_Welt_der_Amélie");
      recognizer.destroy();

      assertEquals(TestData.set(DBP + "Dogma_(Film)", DBP + "Kevin_Smith", DBP + "Die_fabelhafte_Welt_der_Amélie"), TestData.ids(entities));
      assertEquals("Die fabelhafte Welt der Amélie", film.label);
      // The unaccented title is the film's only synonym, taken from synonyms.csv.
      assertEquals(Arrays.asList("Die fabelhafte Welt der Amelie"), film.synonyms);
   }
}
