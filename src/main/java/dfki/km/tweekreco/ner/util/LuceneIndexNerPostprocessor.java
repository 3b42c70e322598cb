/*
 * Reads each live document of a Lucene index, joins the values of one source field into a text,
 * and runs MultiNamedEntityRecognizer on it with a vocabulary and three flags. The found entity
 * ids, labels with synonyms, and types are added to the document as new fields, and the document
 * is written through an IndexWriter. main parses the command line, checks the required options,
 * opens the reader, the writer and the recognizer, and calls performExctraction once per live
 * document. After the loop it commits and closes the writer and reader. The set of entity
 * attributes to load and a running entity counter are built in main and shared with every
 * performExctraction call.
 */
package dfki.km.tweekreco.ner.util;

import de.dfki.inquisition.collections.ValueBox;
import de.dfki.inquisition.lucene.FieldConfig;
import de.dfki.inquisition.text.StringUtils;
import de.dfki.km.leech.lucene.LeechDefaultFieldConfig;

import dfki.km.tweekreco.ner.MultiNamedEntityRecognizer;
import dfki.km.tweekreco.ner.NerEntity;
import dfki.km.tweekreco.ner.util.LuceneUtilz.DynamicFieldType;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

/**
 * Adds additional attributes with recognized entities to an lucene index
 */
public class LuceneIndexNerPostprocessor 
{
	public static void main(String[] args) throws Exception 
	{
    	// Help is printed only when there are no arguments or the first one is -?, -h or --help; a
    	// help flag in a later position is ignored by the parsing loop.
    	if (args.length == 0 || (args.length > 0 && (args[0].equals("-?") || args[0].equals("-h") || args[0].equals("--help"))))
        {
            System.out.println("Adds additional attributes with recognized entities to an lucene index\n" + 
            		" -i <index>  the source index\n" +
            		" [-o <outputIndex>] optional. If specified, a new index will be created, with all data from the source index plus the additional entity data. The source index will be not modified in this case.\n" +
                    " [-b <numberOfDocs>] optional. If specified, the process will stop after the specified number of documents. This is for testing purposes." +
            		" -a <sourceAttributeName> <targetAttributeName4Ids> <targetAttributeName4Labels> <targetAttributeName4Types> <vocabularyId> <true|false (fuzzy)> <true|false (stopwordRemoval)> <true|false (ignoreAllHighFrqTerms)>\n" + 
                    " -a <sourceAttributeName> <targetAttributeName4Ids> <targetAttributeName4Labels> <targetAttributeName4Types> <vocabularyId> <true|false (fuzzy)> <true|false (stopwordRemoval)> <true|false (ignoreAllHighFrqTerms)>\n" + 
                    " \\" + "nExample: LuceneIndexNerPostprocessor -i ~/sourceIndex -o ~/targetIndex -a body concepts conceptTypes ger true false false\n" + 
                    " - If you have spaces in attribute names, vocabularyId or index paths, use %20 instead. (the Strings are not URL encoded, just %20 will be replaced by a space).\n" +
                    " - If you set an target attributes name to 'false', it won't be generated, nor the values will be loaded from the underlying NER index. This is for performance reasons." );
            System.out.println();
        }
        else
        {
        	String strSourceIndex = null;
        	String strTargetIndex = null;
        	String strSourceAtt = null;
        	String strTargetAtt4Ids = null;
        	String strTargetAtt4Labels = null;
        	String strTargetAtt4Types = null;
        	String strVocabularyId = null;
        	boolean bFuzzy = false;
        	boolean bStopwordRemoval = false;
        	boolean bIgnoreAllHighFrqTerms = false;
        	int iNumberOfDocs = Integer.MAX_VALUE;
    		// Each option reads its values with args[++i], so the loop steps past them, and an
    		// option given last without its values throws ArrayIndexOutOfBoundsException. -a takes
    		// eight values, and a repeated option keeps only its last values. The three flags are
    		// true only for the text true, in any case.
    		for (int i=0;i<args.length;i++) 
    		{
    			String strArg = args[i];
    			if (strArg.equals("-i"))
    				strSourceIndex = args[++i].replace("%20", " ");
    			else if (strArg.equals("-o"))
    				strTargetIndex = args[++i].replace("%20", " ");
    			else if (strArg.equals("-b"))
    				iNumberOfDocs = Integer.valueOf(args[++i]);
    			else if (strArg.equals("-a"))
    			{
    				strSourceAtt = args[++i].replace("%20", " ");
    				strTargetAtt4Ids = args[++i].replace("%20", " ");
    				strTargetAtt4Labels = args[++i].replace("%20", " ");
    				strTargetAtt4Types = args[++i].replace("%20", " ");
    				strVocabularyId = args[++i].replace("%20", " ");
    				bFuzzy = Boolean.parseBoolean(args[++i]);
    				bStopwordRemoval = Boolean.parseBoolean(args[++i]);
    				bIgnoreAllHighFrqTerms = Boolean.parseBoolean(args[++i]);
    			}
    		}
    		
    		// These checks run in this order, and the first missing option ends main with a
    		// message before any index is opened.
    		if (strSourceIndex == null)
    		{
    			System.err.println("You have to specify the source index");
    			return;
    		}
    		
    		if (strSourceAtt == null)
    		{
    			System.err.println("You have to specify the source attribute");
    			return;
    		}

    		
    		if (strTargetAtt4Ids == null)
    		{
    			System.err.println("You have to specify the target attribute for the entity ids");
    			return;
    		}

    		if (strTargetAtt4Labels == null)
    		{
    			System.err.println("You have to specify the target attribute for the entity labels");
    			return;
    		}
    		
    		if (strTargetAtt4Types == null)
    		{
    			System.err.println("You have to specify the target attribute for the entity types");
    			return;
    		}

    		if (strVocabularyId == null)
    		{
    			System.err.println("You have to specify the target attribute for the vocabulary id");
    			return;
    		}

    		// Without -o the writer opens the source directory itself. Without -b too, it creates
    		// the index anew, so the enriched documents replace the ones read; the open reader still
    		// reads the source as it was. With -b the rest of the source stays, and the enriched
    		// documents are appended to it.
    		boolean bReplaceSource = strTargetIndex == null && iNumberOfDocs == Integer.MAX_VALUE;
    		if (strTargetIndex == null)
    			strTargetIndex = strSourceIndex;
    		
    		DirectoryReader		reader = DirectoryReader.open(new NIOFSDirectory(new File(strSourceIndex)));
    		IndexWriter 		indexWriter = null;
    		
    		NIOFSDirectory 		targetDirectory = new NIOFSDirectory(new File(strTargetIndex));
    		FieldConfig			fieldConfig = new LeechDefaultFieldConfig();
    		// This config later builds both the writer's analyzer and every new field, so the
    		// types target field is mapped to the keyword field type before either is made.
    		fieldConfig.fieldName2FieldType.put(strTargetAtt4Types, DynamicFieldType.keywordFieldType);
    		IndexWriterConfig 	config = new IndexWriterConfig(Version.LUCENE_CURRENT, fieldConfig.createAnalyzer());
    		config.setOpenMode(bReplaceSource ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

    		indexWriter = new IndexWriter(targetDirectory, config);
    		
    		// Null when the index has no deleted documents, which the loop treats as all documents
    		// being live.
    		Bits liveDocs = MultiFields.getLiveDocs(reader);

    		// maxDoc also counts deleted slots, so the logged number is an upper bound and the
    		// loop still has to check liveDocs.
    		int iDocCount = reader.maxDoc();
    		Logger.getLogger(LuceneIndexNerPostprocessor.class.getName()).info("will process ~" + StringUtils.beautifyNumber(iDocCount) + " documents");

    		
    		MultiNamedEntityRecognizer recognizer = new MultiNamedEntityRecognizer();
    		
    		recognizer.init();
    		
    		// Only attributes whose target field is not named false are requested from the
    		// recognizer. For example, with false as the labels target, only id and type are
    		// loaded.
    		HashSet<String> sEntityAtts2Load = new HashSet<String> ();
    		
    		if (! "false".equalsIgnoreCase(strTargetAtt4Ids))
    			sEntityAtts2Load.add("id");    		
    		if (! "false".equalsIgnoreCase(strTargetAtt4Labels))
    			sEntityAtts2Load.add("labelAsKeyword");    		
    		if (! "false".equalsIgnoreCase(strTargetAtt4Types))
    			sEntityAtts2Load.add("type");    		

    		// A ValueBox lets performExctraction add to one running total across calls; that total
    		// feeds only the average in the progress log.
    		ValueBox<Long> lEntitiesFound = new ValueBox<Long>(0l);
    		
    		// -b bounds the document number, not the count of live documents handled. With -b 100
    		// and deleted slots among the first 100, fewer than 100 documents are enriched and
    		// written.
    		for(int i=0;i<iDocCount && i<iNumberOfDocs;i++)
    		{
    			if (liveDocs == null || liveDocs.get(i)) // live means not deleted
    			{
    				Document doc = reader.document(i);
    				performExctraction(doc, strSourceAtt, fieldConfig, recognizer, strVocabularyId, bFuzzy, bStopwordRemoval, bIgnoreAllHighFrqTerms, sEntityAtts2Load, lEntitiesFound, strTargetAtt4Ids, strTargetAtt4Labels, strTargetAtt4Types, indexWriter, i);
    				if (StringUtils.nullOrWhitespace(doc.get(strSourceAtt)))
    					continue;
       			}    			
    		}

    		Logger.getLogger(LuceneIndexNerPostprocessor.class.getName()).info("will commit and close");
    		
    		// The commit makes the added documents durable; close(true) waits for running merges
    		// before the writer is released.
    		indexWriter.commit();
    		indexWriter.close(true);
    		reader.close();
    		    		
    		Logger.getLogger(LuceneIndexNerPostprocessor.class.getName()).info("...finished");
    		
        }

	}

	/**
	 * Enriches one document and writes it through the writer as a new document. i is the document
	 * number in the source reader and is used only for the progress log.
	 */
	protected static void performExctraction(Document doc, String strSourceAtt, FieldConfig fieldConfig, MultiNamedEntityRecognizer recognizer, String strVocabularyId, boolean bFuzzy, boolean bStopwordRemoval, boolean bIgnoreAllHighFrqTerms, Set<String> sEntityAtts2Load, ValueBox<Long> lEntitiesFound,
        String strTargetAtt4Ids, String strTargetAtt4Labels, String strTargetAtt4Types, IndexWriter indexWriter, int i) throws Exception
    {
		LuceneUtilz.reInsertStoredFieldTypes(doc, fieldConfig);
		
		// Each value is followed by a space, so values a and b give "a b ". A document without the
		// source field gives an empty text, which is still passed to the recognizer, and the
		// document is still written.
		String strText = "";
		for(String strPart: doc.getValues(strSourceAtt)) // this is a copy of the list!
		{
			strText += strPart + " ";
		}
		
		NerEntity sEntities[] = recognizer.recognizeNamedEntities(strVocabularyId, strText, bFuzzy, bStopwordRemoval, bIgnoreAllHighFrqTerms, null, sEntityAtts2Load, 1000);
		
		// Counts every returned entity, before duplicates are merged below.
		lEntitiesFound.setValue(lEntitiesFound.getValue() + sEntities.length);
		
		// LinkedHashSet keeps first-seen order and drops repeats. An id returned by two entities
		// is written once, and because labels and synonyms share one set, a synonym equal to some
		// label also appears once.
		LinkedHashSet<String> sIds = new LinkedHashSet<String>();
		LinkedHashSet<String> sLabels = new LinkedHashSet<String>();
		LinkedHashSet<String> sTypes = new LinkedHashSet<String>();
		
		for(NerEntity entity: sEntities)
		{
			sIds.add(entity.id);
			sLabels.add(entity.label);
			for (String strSynonym : entity.synonyms)
				sLabels.add(strSynonym);
			for (String strType: entity.types)
				sTypes.add(strType);
		}
		
		// A target name of false, in any case, skips that field, matching the attribute set built
		// in main, which then did not request these values.
		if (! "false".equalsIgnoreCase(strTargetAtt4Ids))
			for(String strId: sIds)
				doc.add(fieldConfig.createField(strTargetAtt4Ids, strId));			
		
		if (! "false".equalsIgnoreCase(strTargetAtt4Labels))
			for(String strLabel: sLabels)
				doc.add(fieldConfig.createField(strTargetAtt4Labels, strLabel));			
		
		if (! "false".equalsIgnoreCase(strTargetAtt4Types))
			for(String strType: sTypes)
				doc.add(fieldConfig.createField(strTargetAtt4Types, strType));			
		
		// This adds a new document; without -o and -b, main has created the index anew, so it
		// replaces the one that was read.
		indexWriter.addDocument(doc);
		
		// Logs only at document numbers 0, 10000, 20000 and so on, and only when that slot is
		// live. The average uses integer division over i+1, deleted slots included: 25003 entities
		// at i = 10000 gives 25003 / 10001 = 2.
		if (i%10000 == 0)
		{
			Logger.getLogger(LuceneIndexNerPostprocessor.class.getName()).info("processed " + StringUtils.beautifyNumber(i+1) + " documents, extracted in average " + (lEntitiesFound.getValue()/(i+1)) + " entities/doc");
		}
    }

}
