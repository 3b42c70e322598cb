/*
 * Tests NamedEntityDataCreator4Dbpedia against a real SPARQL endpoint. An Apache Jena Fuseki
 * server is started as a child process on a free port and loaded with the TriG test data. The
 * creator gets that endpoint through a system property and builds the "sparql" vocabulary from a
 * subject list. The server is then stopped, so all later checks read only the local index that was
 * built.
 */
package dfki.km.tweekreco.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dfki.km.tweekreco.ner.util.NamedEntityDataCreator4Dbpedia;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * NamedEntityDataCreator4Dbpedia queries a local Apache Jena Fuseki, started as a process of its
 * own on the TriG test data.
 */
public class DbpediaSparqlTest
{
   static final String DBR = "http://dbpedia.org/resource/";

   /**
    * Fuseki runs on the same JVM as the tests. The method polls the ping endpoint every 200 ms for
    * up to 60 seconds and returns the process on the first HTTP 200. If the process exits or the
    * time runs out, the method kills it and throws.
    */
   static Process startFuseki(int iPort) throws Exception
   {
      ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/fuseki/jena-fuseki-server.jar", "--localhost", "--port",
            String.valueOf(iPort), "--file=" + TestData.RES + "dbpedia-sparql/dbpedia.trig", "/dbpedia");
      // FUSEKI_BASE points at a directory under target, so the server's run files stay inside the
      // build output.
      builder.environment().put("FUSEKI_BASE", new File("target/fuseki/run").getAbsolutePath());
      // All server output goes to a log file, which the exception message names. Because the
      // output is redirected, the child process cannot block on a full pipe that nobody reads.
      builder.redirectErrorStream(true).redirectOutput(new File("target/fuseki/fuseki.log"));
      Process fuseki = builder.start();

      // Thread.sleep sits in the loop's update clause, so the wait happens only after a failed
      // attempt. The loop also ends early if the process dies.
      for (long lEnd = System.currentTimeMillis() + 60000; System.currentTimeMillis() < lEnd && fuseki.isAlive(); Thread.sleep(200))
         try
         {
            // While the server is still starting, the connection is refused and the IOException is
            // swallowed, so the loop tries again.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + iPort + "/$/ping").openConnection();
            if (connection.getResponseCode() == 200)
               return fuseki;
         }
         catch (IOException e)
         {
            // not up yet
         }
      fuseki.destroy();
      throw new IllegalStateException("Fuseki did not start, see target/fuseki/fuseki.log");
   }

   @Test
   public void subjectsAreQueriedAtTheEndpointAndRecognized() throws Exception
   {
      // Binding to port 0 makes the operating system pick a free port. The socket is closed again
      // so that Fuseki can bind that port.
      ServerSocket socket = new ServerSocket(0);
      int iPort = socket.getLocalPort();
      socket.close();

      Process fuseki = startFuseki(iPort);
      try
      {
         System.setProperty("tweekreco.sparqlEndpoint", "http://localhost:" + iPort + "/dbpedia/sparql");
         NamedEntityDataCreator4Dbpedia.main(TestData.creatorArgs("-o", "sparql", "-i", TestData.RES + "dbpedia-sparql/subjects.txt"));
      }
      finally
      {
         // The finally block clears the property and stops the server even when the import fails,
         // so neither is left over for later tests. waitFor blocks until the process has really
         // exited.
         System.clearProperty("tweekreco.sparqlEndpoint");
         fuseki.destroy();
         fuseki.waitFor();
      }

      // The server is already gone at this point, so everything below must come from the index
      // that was just written.
      MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer().init();
      try
      {
         // the image line and the line without <...> are skipped, so Paris stays out
         assertEquals(3, recognizer.searchIndex("sparql", "*:*", null, 10).size());

         NerEntity dogma = recognizer.getEntity("sparql", DBR + "Dogma_(film)");
         assertEquals("Dogma", dogma.label);
         assertEquals(Arrays.asList("http://dbpedia.org/ontology/Film"), dogma.types);
         Map<String, Collection<String>> hsAtts = recognizer.getEntityAttributes("sparql", DBR + "Dogma_(film)", null);
         // "typeName" holds both spellings of the type name, so the check compares sets rather
         // than lists.
         assertEquals(TestData.set("film", "Film"), new HashSet<String>(hsAtts.get("typeName")));
         assertEquals(TestData.set("Dogma poster.jpg"), new HashSet<String>(hsAtts.get("image")));
         assertTrue(recognizer.getEntityDescriptionTerms("sparql", DBR + "Dogma_(film)").startsWith("Dogma ist eine Filmkomödie"));

         // the labels in en and de, the first as the label and the others as synonyms
         NerEntity amelie = recognizer.getEntity("sparql", DBR + "Am%C3%A9lie");
         // The label and the synonyms are merged into one set, because the test does not fix which
         // of the two language labels becomes the label.
         Set<String> sNames = new HashSet<String>(amelie.synonyms);
         sNames.add(amelie.label);
         assertEquals(TestData.set("Amélie", "Die fabelhafte Welt der Amélie"), sNames);

         NerEntity[] entities = recognizer.recognizeNamedEntities("sparql", "Dogma mit Kevin Smith ist einer meiner Lieblingsfilme. Genau wie Die fabelhafte Welt der Amélie.", 10);
         // The ids are the DBpedia resource names, with the Amélie id kept in its percent-encoded
         // form.
         assertEquals(TestData.set(DBR + "Dogma_(film)", DBR + "Kevin_Smith", DBR + "Am%C3%A9lie"), TestData.ids(entities));
      }
      finally
      {
         recognizer.destroy();
      }
   }
}
