/*
 * Tests LuceneIndexNerPostprocessor on a three-document Lucene 4.10 source index, built once
 * together with the Freebase vocabulary "post". Each test runs the postprocessor's main with
 * command-line options and then opens the resulting index to check its entity fields. The "-a"
 * option is followed by the source text field, the target fields for ids, labels and types, the
 * vocabulary id and three flags. A target written as "false" leaves that field out.
 */
package dfki.km.tweekreco.ner;

import static dfki.km.tweekreco.ner.TestData.FB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dfki.km.tweekreco.ner.util.LuceneIndexNerPostprocessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LuceneIndexNerPostprocessor adds the entities of a stored text field to the documents of a
 * small Lucene 4.10 index.
 */
public class PostprocessorTest
{
   /**
    * The path is absolute, so it points to the same directory whatever the postprocessor does with
    * relative paths.
    */
   static final String SOURCE = new File("target/postprocessor/source").getAbsolutePath();

   @BeforeClass
   public static void buildVocabularyAndSourceIndex() throws Exception
   {
      TestData.buildFreebaseVocabulary("post");

      // OpenMode.CREATE replaces any source index left by an earlier run, so the documents are not
      // added twice.
      IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_4, new StandardAnalyzer(Version.LUCENE_4_10_4));
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
      IndexWriter writer = new IndexWriter(FSDirectory.open(new File(SOURCE)), config);
      // The second document is deleted after it is added. Only documents 1 and 3 stay live, and
      // these are the only ones the postprocessor is expected to copy.
      String[][] docs = { { "1", "Dogma mit Kevin Smith ist einer meiner Lieblingsfilme." }, { "2", "Ein deleted Dokument über Dogma." },
            { "3", "Genau wie Die fabelhafte Welt der Amelie." } };
      for (String[] idAndBody : docs)
      {
         Document doc = new Document();
         // StringField keeps the id as one untokenized term, so docWithId can find it with an
         // exact TermQuery.
         doc.add(new StringField("docId", idAndBody[0], Field.Store.YES));
         // The body is stored, so the postprocessor can read its text back to recognize entities
         // in it.
         doc.add(new TextField("body", idAndBody[1], Field.Store.YES));
         writer.addDocument(doc);
      }
      writer.deleteDocuments(new Term("docId", "2"));
      writer.close();
   }

   /**
    * The target is deleted first. The postprocessor appends to an existing target, so without this
    * step a rerun would double the documents.
    */
   static DirectoryReader run(String strTarget, String... args) throws Exception
   {
      // the target index is opened for appending
      delete(new File(strTarget));
      LuceneIndexNerPostprocessor.main(args);
      return DirectoryReader.open(FSDirectory.open(new File(strTarget)));
   }

   static void delete(File file)
   {
      // listFiles returns null for a plain file or a missing path, and the recursion stops there.
      // Children are deleted first, because File.delete fails on a directory that is not empty.
      File[] children = file.listFiles();
      if (children != null)
         for (File child : children)
            delete(child);
      file.delete();
   }

   static Document docWithId(IndexSearcher searcher, String strDocId) throws Exception
   {
      // Takes the first hit. If no document has this id, indexing scoreDocs[0] throws.
      return searcher.doc(searcher.search(new TermQuery(new Term("docId", strDocId)), 1).scoreDocs[0].doc);
   }

   @Test
   public void liveDocumentsGetTheirEntityFields() throws Exception
   {
      String strTarget = new File("target/postprocessor/target").getAbsolutePath();
      // The ids, labels and types go to entityIds, entityLabels and entityTypes.
      DirectoryReader reader = run(strTarget, "-i", SOURCE, "-o", strTarget, "-a", "body", "entityIds", "entityLabels", "entityTypes", "post", "false", "false", "false");
      IndexSearcher searcher = new IndexSearcher(reader);

      // The deleted document 2 is not carried over, so 2 of the 3 documents remain.
      assertEquals(2, reader.numDocs());
      Document first = docWithId(searcher, "1");
      assertEquals("Dogma mit Kevin Smith ist einer meiner Lieblingsfilme.", first.get("body"));
      assertEquals(TestData.set(FB + "m.01dgm9", FB + "m.01ks3h"), new HashSet<String>(Arrays.asList(first.getValues("entityIds"))));
      Document third = docWithId(searcher, "3");
      // The labels field holds the film's label together with both of its synonyms.
      assertEquals(TestData.set("Die fabelhafte Welt der Amélie", "Die fabelhafte Welt der Amelie", "FWA"),
            new HashSet<String>(Arrays.asList(third.getValues("entityLabels"))));

      // the types are keywords, the kept stored fields are indexed again
      assertEquals(2, searcher.search(new TermQuery(new Term("entityTypes", FB + "film.film")), 10).totalHits);
      // Only Kevin Smith in document 1 is a person, which gives 1 hit.
      assertEquals(1, searcher.search(new TermQuery(new Term("entityTypes", FB + "people.person")), 10).totalHits);
      // StandardAnalyzer lowercases at indexing time, so the lowercase term finds the body that
      // was indexed again.
      assertEquals(1, searcher.search(new TermQuery(new Term("body", "lieblingsfilme")), 10).totalHits);
      reader.close();
   }

   @Test
   public void falseTargetsAreLeftOutAndTheDocumentCountIsLimited() throws Exception
   {
      String strTarget = new File("target/postprocessor/target-b").getAbsolutePath();
      // "-b 1" stops after one document. The ids and types targets are "false", so only labels are
      // written.
      DirectoryReader reader = run(strTarget, "-i", SOURCE, "-o", strTarget, "-b", "1", "-a", "body", "false", "entityLabels", "false", "post", "false", "false", "false");
      assertEquals(1, reader.numDocs());
      Document doc = reader.document(0);
      // without ids to load, both entities of the document keep their labels
      assertEquals(TestData.set("Dogma", "Kevin Smith"), new HashSet<String>(Arrays.asList(doc.getValues("entityLabels"))));
      // No field called "false" is created from the left-out targets.
      assertNull(doc.get("false"));
      reader.close();
   }

   @Test
   public void withoutATargetTheSourceDocumentsAreReplaced() throws Exception
   {
      // The source files are copied into a fresh directory, so the shared SOURCE index stays
      // unchanged for the other tests.
      File source = new File("target/postprocessor/in-place");
      delete(source);
      source.mkdirs();
      for (File file : new File(SOURCE).listFiles())
         Files.copy(file.toPath(), new File(source, file.getName()).toPath());
      // With no "-o" option, the output replaces the documents of the "-i" index itself.
      LuceneIndexNerPostprocessor.main(new String[] { "-i", source.getAbsolutePath(), "-a", "body", "entityIds", "false", "false", "post", "false", "false", "false" });

      DirectoryReader reader = DirectoryReader.open(FSDirectory.open(source));
      assertEquals(2, reader.numDocs());
      // Document 3 holds a single entity, so get returns its only id.
      assertEquals(FB + "m.02fwda", docWithId(new IndexSearcher(reader), "3").get("entityIds"));
      reader.close();
   }

   @Test
   public void aMissingIndexOrAttributeIsReported() throws Exception
   {
      PrintStream err = System.err;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // System.err is captured because the postprocessor reports missing options there.
      System.setErr(new PrintStream(bytes, true));
      try
      {
         // This run has no "-i" option. The next run has "-i" but no "-a".
         LuceneIndexNerPostprocessor.main(new String[] { "-a", "body", "ids", "labels", "types", "post", "false", "false", "false" });
         LuceneIndexNerPostprocessor.main(new String[] { "-i", SOURCE });
      }
      finally
      {
         // The real System.err is put back even if main throws.
         System.setErr(err);
      }
      String strPrinted = bytes.toString();
      // The captured text is passed as the assertion message, so a failure shows what was printed.
      assertTrue(strPrinted, strPrinted.contains("You have to specify the source index"));
      assertTrue(strPrinted, strPrinted.contains("You have to specify the source attribute"));
   }
}
