package dfki.km.tweekreco.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dfki.km.tweekreco.ner.util.NamedEntityDataCreator4Json;
import dfki.km.tweekreco.ner.util.NamedEntityDataCreator4WikidataJson;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The JSON and the Wikidata creators build a vocabulary through their main.
 */
public class JsonVocabularyTest
{
   static List<String> list(Collection<String> values)
   {
      return new ArrayList<String>(values);
   }

   @Test
   public void jsonEntitiesWithoutTypesAreImportedWithTheirOtherAttributes() throws Exception
   {
      NamedEntityDataCreator4Json.main(TestData.creatorArgs("-o", "json", "-i", TestData.RES + "json/entities.json"));
      // NLP4 with no types given for high-frequency terms: "Kanne" is one, and its entity without
      // types is still found
      String strVocabulary = GlobalConstants.strAppBasePath + "json/";
      Files.write(Paths.get(strVocabulary + "highFrqTerms4Disambiguation.txt"), "kanne".getBytes());
      Files.write(Paths.get(strVocabulary + "entityTypes4HighFrqTerms.txt"), new byte[0]);

      MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer().init();
      try
      {
         NerEntity kanne = recognizer.getEntity("json", "bla");
         assertEquals("Kanne", kanne.label);
         assertEquals(Arrays.asList("Teekanne", "Kaffeekanne", "Gießkanne", "Ölkanne"), kanne.synonyms);
         assertTrue(kanne.types.isEmpty());

         Map<String, Collection<String>> hsAtts = recognizer.getEntityAttributes("json", "bla1", TestData.set("material", "durchsichtig"));
         assertEquals(Arrays.asList("Glas"), list(hsAtts.get("material")));
         assertEquals(Arrays.asList("immer"), list(hsAtts.get("durchsichtig")));

         assertEquals(TestData.set("bla", "bla1"), TestData.ids(recognizer.recognizeNamedEntities("json", "Die Kanne steht am Fenster.", 10)));
         assertEquals(TestData.set("bla"), TestData.ids(recognizer.recognizeNamedEntities("json", "Die Gießkanne steht draußen.", 10)));
      }
      finally
      {
         recognizer.destroy();
      }
   }

   @Test
   public void wikidataDumpIsImportedWithEnglishNamesTypeNamesImagesAndDescriptions() throws Exception
   {
      NamedEntityDataCreator4WikidataJson.main(TestData.creatorArgs("-o", "wikidata", "-i", TestData.RES + "json/wikidata-dump.json"));

      MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer().init();
      try
      {
         NerEntity adams = recognizer.getEntity("wikidata", "Q42");
         assertEquals("Douglas Adams", adams.label);
         assertEquals(Arrays.asList("Douglas Noel Adams", "DNA"), adams.synonyms);
         // the numeric-id 5 of P31, as text
         assertEquals(Arrays.asList("Q5"), adams.types);

         Map<String, Collection<String>> hsAtts = recognizer.getEntityAttributes("wikidata", "Q42", null);
         assertEquals(Arrays.asList("human"), list(hsAtts.get("typeName")));
         assertEquals(Arrays.asList("Douglas adams portrait cropped.jpg"), list(hsAtts.get("image")));
         assertEquals(Arrays.asList("English writer and humorist"), list(hsAtts.get("entityDescriptionTerms")));

         // a type with no item of its own keeps its id but gets no name
         assertEquals(Arrays.asList("Q3504248", "Q55983715"), recognizer.getEntity("wikidata", "Q2").types);
         // the type item Q3504248 comes before Q2 in the dump and keeps its label for Q2's type names
         assertEquals(Arrays.asList("inner planet", "terrestrial planet"), list(recognizer.getEntityAttributes("wikidata", "Q2", null).get("typeName")));

         // an item without an English name stays out
         assertNull(recognizer.getEntity("wikidata", "Q328"));

         assertEquals(TestData.set("Q42", "Q2"), TestData.ids(recognizer.recognizeNamedEntities("wikidata", "Douglas Adams schrieb ein Buch über die Earth.", 10)));
      }
      finally
      {
         recognizer.destroy();
      }
   }
}
