/*
 * Shared fixtures for the tests: resource paths, the Freebase id prefix, the common creator
 * options and small set helpers. posModel trains an OpenNLP German POS model from the hand-tagged
 * test sentences the first time it is called in a JVM. It writes the model under target and caches
 * the path. creatorArgs needs that path, so the first vocabulary build in a run also triggers the
 * training.
 */
package dfki.km.tweekreco.ner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dfki.km.tweekreco.ner.util.NamedEntityDataCreator;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;

/**
 * The test data under src/test/resources, and a POS model trained once a run from its hand-tagged
 * sentences.
 */
public class TestData
{
   public static final String RES = "src/test/resources/";
   /**
    * The id prefix of the Freebase-style test entities.
    */
   public static final String FB = "http://rdf.freebase.com/ns/";

   /**
    * Stays null until the first call of posModel, then holds the path of the trained model.
    */
   protected static String s_strPosModelPath;

   /**
    * The method is synchronized, so tests running in parallel cannot train or write the model
    * twice.
    */
   public static synchronized String posModel() throws IOException
   {
      if (s_strPosModelPath == null)
      {
         TrainingParameters params = TrainingParameters.defaultParams();
         // A cutoff of 1 keeps features that occur only once. The hand-tagged training file is
         // small.
         params.put(TrainingParameters.CUTOFF_PARAM, "1");
         // Each line of the training file holds tokens written as word_tag, which
         // WordTagSampleStream splits into training samples.
         POSModel model = POSTaggerME.train("de", new WordTagSampleStream(new PlainTextByLineStream(new FileInputStream(RES + "pos/tagged-de.txt"), "UTF-8")), params,
               new POSTaggerFactory());
         File fModel = new File("target/pos-de.bin");
         OutputStream out = new FileOutputStream(fModel);
         model.serialize(out);
         out.close();
         s_strPosModelPath = fModel.getPath();
      }
      return s_strPosModelPath;
   }

   /**
    * The given creator arguments followed by the five resource options every creator takes.
    */
   public static String[] creatorArgs(String... args) throws IOException
   {
      // The list is copied into an ArrayList because the list from Arrays.asList has a fixed size
      // and cannot be appended to.
      List<String> lArgs = new ArrayList<String>(Arrays.asList(args));
      lArgs.addAll(Arrays.asList("-si", RES + "vocabulary/stopwords4Indexing.txt", "-htd", RES + "vocabulary/highFrqTerms4Disambiguation.txt", "-pm", posModel(), "-pt",
            RES + "vocabulary/posTags4Entities.txt", "-et", RES + "vocabulary/entityTypes4HighFrqTerms.txt"));
      return lArgs.toArray(new String[0]);
   }

   /**
    * Builds the vocabulary strId from the Freebase-style CSVs through the creator's main.
    */
   public static void buildFreebaseVocabulary(String strId) throws Exception
   {
      // The vocabulary is written to GlobalConstants.strAppBasePath under the given id, which is
      // where the tests later look for its index.
      NamedEntityDataCreator.main(creatorArgs("-o", strId, "-a", RES + "freebase/abstracts.csv", "-t", RES + "freebase/types.csv", "-sy", RES + "freebase/synonyms.csv"));
   }

   public static Set<String> set(String... values)
   {
      return new HashSet<String>(Arrays.asList(values));
   }

   public static Set<String> ids(NerEntity[] entities)
   {
      // Collecting the ids into a set lets the tests compare results without depending on order or
      // duplicates.
      Set<String> sIds = new HashSet<String>();
      for (NerEntity entity : entities)
         sIds.add(entity.id);
      return sIds;
   }
}
