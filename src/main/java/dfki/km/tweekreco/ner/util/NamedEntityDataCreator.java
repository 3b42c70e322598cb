/*
 * Builds a named-entity data directory from three CSV inputs (entity types, abstracts, synonyms)
 * and five resource files. main parses command-line options and passes file names to the file-name
 * overload, which opens the CSV files (decompressing those ending in .gz) and reads the resources
 * into memory. The reader overload writes the resources into the output directory, merges CSV rows
 * per entity id in a temporary MapDB map, and hands each finished entity to NamedEntityRecognizer
 * for indexing. The types pass must run first because it is the only pass that creates entities;
 * the abstracts and synonyms passes only enrich ids already present.
 */
package dfki.km.tweekreco.ner.util;

import au.com.bytecode.opencsv.CSVReader;

import de.dfki.inquisition.file.FileUtils;
import de.dfki.inquisition.processes.StopWatch;
import de.dfki.inquisition.text.StringUtils;

import dfki.km.tweekreco.ner.GlobalConstants;
import dfki.km.tweekreco.ner.NamedEntityRecognizer;
import dfki.km.tweekreco.ner.NerEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class NamedEntityDataCreator {
	
	/**
	 * Core build step: resources are written to disk, the three CSV streams are merged per id, and
	 * the merged entities are indexed. Each reader is closed by this method once its pass ends.
	 */
	public static void createNamedEntityDB(	String strNamedEntityDBPath,
											Reader abstractsReader, 
											Reader typesReader, 
											Reader synonymsReader,
											String strStopwords4Indexing,
											String strHighFrqTerms4Disambiguation,
											byte[] baOpenNLPPosModel,
											String strPosTags4Entities,
											String strEntityTypes4HighFrqTerms) throws Exception{
		// start
		long lStartTime = System.currentTimeMillis();
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Named entity data path: " + strNamedEntityDBPath);
		// copy file to disk
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("copy file contents to disk");
		// The output directory must exist before the resource files below are written into it.
		new File(strNamedEntityDBPath).mkdirs();
		// The resource files are written before the recognizer is constructed on the same
		// directory, so they are already on disk when it opens.
		FileUtils.string2File(strStopwords4Indexing, strNamedEntityDBPath + "/stopwords4Indexing.txt");
		FileUtils.string2File(strHighFrqTerms4Disambiguation, strNamedEntityDBPath + "/highFrqTerms4Disambiguation.txt");
		FileUtils.bytes2File(baOpenNLPPosModel, strNamedEntityDBPath + "/openNLPPosModel.bin");
		FileUtils.string2File(strPosTags4Entities, strNamedEntityDBPath + "/posTags4Entities.txt");
		FileUtils.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");
		// open entity recognizer
		NamedEntityRecognizer entityRecognizer = new NamedEntityRecognizer(strNamedEntityDBPath);
		// open db
		DB db =
				 DBMaker.newFileDB(new File(strNamedEntityDBPath + "/tempMapDbRemoveMeIfYouSeeMe"))
				 .closeOnJvmShutdown()
				 .asyncWriteEnable()
			     .deleteFilesAfterClose()
			     .transactionDisable()
			     .mmapFileEnableIfSupported()
				 .make();
		// A temporary, file-backed MapDB tree map holds the merged entities rather than the heap.
		// Because of deleteFilesAfterClose, its files are removed when db.close() runs at the end.
		Map<String, NerEntity> hsId2Entity = db.getTreeMap("id2entity");
		// has entity types
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading named entity types");
		CSVReader csvReader = new CSVReader(typesReader);
		// Skips the header row; every CSV input is assumed to start with one.
		csvReader.readNext();
		String straLine[];
		int i=0;
		while ((straLine = csvReader.readNext()) != null) {
			// Rows with fewer than three columns are dropped without a message; columns are id,
			// type, label.
			if (straLine.length < 3)
				continue;
			String strFreeBaseId = straLine[0];
            String strType = straLine[1];
            String strLabel = straLine[2];
            // An id can appear on several rows, one per type. For example, two rows for the same
            // id with types A and B yield one entity holding both types, labelled by the later
            // row.
            NerEntity nerEntity = hsId2Entity.get(strFreeBaseId);
            if(nerEntity == null)
            	nerEntity = new NerEntity(strFreeBaseId);
            else
            	nerEntity = new NerEntity(nerEntity);
            nerEntity.types.add(strType);
            nerEntity.label = strLabel;
            hsId2Entity.put(strFreeBaseId, nerEntity);
            
			i++;
			// Logs progress every 10,000 accepted rows; the line after the loop logs the final
			// count.
			if(i % 10000 == 0)
				Logger.getLogger(NamedEntityDataCreator.class.getName()).info("loaded " + StringUtils.beautifyNumber(i) + " entity types for " + StringUtils.beautifyNumber(hsId2Entity.size()) + " entities");
		}
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("loaded " + StringUtils.beautifyNumber(i) + " entity types for " + StringUtils.beautifyNumber(hsId2Entity.size()) + " entities");
		// has entity abstracts
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading named entity abstracts");
		// Closes the types stream before the same variable is reused for the abstracts file.
		csvReader.close();
		csvReader = new CSVReader(abstractsReader);
		csvReader.readNext();
		i=0;
		while ((straLine = csvReader.readNext()) != null) {
			// Abstract rows need at least four columns: label, id, an unused third column, and the
			// description terms.
			if (straLine.length < 4)
				continue;
			String strLabel = straLine[0];
			String strFreeBaseId = straLine[1];
			String strDescTerms = straLine[3];
            NerEntity nerEntity = hsId2Entity.get(strFreeBaseId);
            // Abstracts for ids that did not appear in the types file are discarded, so an entity
            // without a type is never created here.
            if(nerEntity == null)
            	continue;
            // The abstract's label replaces any label set by the types pass.
            nerEntity.label = strLabel;
            nerEntity.textTrigger = strDescTerms;
            hsId2Entity.put(strFreeBaseId, nerEntity);
			i++;
			if(i % 10000 == 0)
				Logger.getLogger(NamedEntityDataCreator.class.getName()).info("loaded " + StringUtils.beautifyNumber(i) + " entity abstracts");
		}
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("loaded " + StringUtils.beautifyNumber(i) + " entity abstracts");
		// has synonyms
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading synonyms");
		csvReader.close();
		csvReader = new CSVReader(synonymsReader);
		csvReader.readNext();
		i=0;
		while ((straLine = csvReader.readNext()) != null) {
			// Synonym rows use the same layout as abstracts, with the synonym in the fourth
			// column.
			if (straLine.length < 4)
				continue;
			String strLabel = straLine[0];
            String strFreeBaseId = straLine[1];
            String strSynonym = straLine[3];
            NerEntity nerEntity = hsId2Entity.get(strFreeBaseId);
            // As with abstracts, synonyms of unknown ids are dropped.
            if(nerEntity == null)
            	continue;
            nerEntity.label = strLabel;
            // Each row adds at most one synonym; whether it is accepted depends on the entity
            // label as just overwritten from this row.
            if(isNiceSynonym(strLabel, strSynonym))
            	nerEntity.synonyms.add(strSynonym);
            hsId2Entity.put(strFreeBaseId, nerEntity);
			i++;
			if(i % 10000 == 0)
				Logger.getLogger(NamedEntityDataCreator.class.getName()).info("loaded " + StringUtils.beautifyNumber(i) + " synonyms");
		}
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("loaded " + StringUtils.beautifyNumber(i) + " synonyms");
		csvReader.close();
		// index concepts, 
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("start writing");
		// Indexing is bracketed by startWriting and stopWriting, and the recognizer is closed only
		// after stopWriting.
		entityRecognizer.startWriting(true);
		i=0;
		for(NerEntity entity : hsId2Entity.values()){
			// Entities whose label or id is null or only whitespace are not indexed. An entity can
			// lack a usable label if its type rows carried an empty label and no later abstract or
			// synonym row replaced it.
			if(StringUtils.nullOrWhitespace(entity.label) || StringUtils.nullOrWhitespace(entity.id))
				continue;
			entityRecognizer.addEntity2Index(entity);
			i++;
			if(i % 10000 == 0)
				Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(i) + " entities");
		}
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(i) + " entities");
		entityRecognizer.stopWriting();
		// close db, entity recognizer
		entityRecognizer.close();
		// Closing the database also deletes its temporary files, so it is closed only after every
		// value has been read for indexing.
		db.close();
		// end
		StopWatch.stopAndLogDistance(lStartTime, Level.INFO);
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("finished");
	}
	
	/**
	 * Rejects a synonym only when the label has a space, the synonym has none, and the synonym is
	 * at most 40% as long as the label. In that case the synonym is accepted only if it has at
	 * least three characters and an uppercase letter or a dot in positions 1 to 4. For example,
	 * label "United Nations" (14 chars) with synonym "UN" gives 2/14 ≈ 0.14, and it is rejected as
	 * too short.
	 */
	protected static boolean isNiceSynonym(String strLabel, String strSynonym){
		boolean bMultiLabel = strLabel.contains(" ");
		boolean bMultiSynonym = strSynonym.contains(" ");
		// With an empty label this ratio is infinite or NaN, but bMultiLabel is then false, so the
		// method returns true anyway.
		boolean bSmallSynonym = (float)strSynonym.length() / (float)strLabel.length() <= 0.4f;
		// if there is a diffrence between the label and the synonym
		if(bMultiLabel && !bMultiSynonym && bSmallSynonym){
			if(strSynonym.length() < 3)
				return false;
			else{
				Boolean bSynonymIsAbbrevation = false;
				// The first character is ignored, so a capitalised ordinary word such as "Nato"
				// fails, while "NATO" passes because charAt(1) is 'A'. The length bound stops the
				// check early for synonyms shorter than five characters.
				for(int i = 1;i < 5 && strSynonym.length() > i;i++)
					bSynonymIsAbbrevation |= Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i) == '.';
				if(bSynonymIsAbbrevation)
					return true;
				else
					return false;
			}
		}else
			return true;
	}
	
	/**
	 * Opens the inputs named by the paths and delegates to the reader overload.
	 */
	public static void createNamedEntityDB(	String strNamedEntityDataPath, 
											String strAbstractsFileName, 
											String strTypesFileName, 
											String strSynonymsFileName,
											String strStopwords4IndexingFileName,
											String strHighFrqTerms4DisambiguationFileName,
											String strOpenNLPPosModelFileName,
											String strPosTags4EntitiesFileName,
											String strEntityTypes4HighFrqTermsFileName) throws Exception {
		
		// If any input name is missing, an error is printed and the method returns without
		// throwing or creating anything. The output path is not part of this check.
		if (strAbstractsFileName == null || strTypesFileName == null || strSynonymsFileName == null || strStopwords4IndexingFileName == null || strHighFrqTerms4DisambiguationFileName == null || strOpenNLPPosModelFileName == null || strPosTags4EntitiesFileName == null || strEntityTypes4HighFrqTermsFileName == null) {
			System.err.println("Error: You have to specify all input files");
			return;
		}
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Output file path: \n" + strNamedEntityDataPath);
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Input file paths:\n" + strAbstractsFileName + "\n" + strTypesFileName + "\n" + strSynonymsFileName + "\n" + strStopwords4IndexingFileName + "\n" + strHighFrqTerms4DisambiguationFileName + "\n" + strOpenNLPPosModelFileName + "\n" + strPosTags4EntitiesFileName + "\n" + strEntityTypes4HighFrqTermsFileName + "\n");
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Current working path: " + new File(".").getAbsolutePath());
		// open file, gzipped or not
		Reader abstractsReader, typesReader, synonymsReader;
		// Input is compressed only when the name ends in ".gz"; every CSV stream is decoded as
		// UTF-8.
		if(strAbstractsFileName.endsWith(".gz"))
			abstractsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strAbstractsFileName)), "UTF-8");
		else
			abstractsReader = new InputStreamReader(new FileInputStream(strAbstractsFileName), "UTF-8");
		if(strTypesFileName.endsWith(".gz"))
			typesReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strTypesFileName)), "UTF-8");
		else
			typesReader = new InputStreamReader(new FileInputStream(strTypesFileName), "UTF-8");
		if(strSynonymsFileName.endsWith(".gz"))
			synonymsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strSynonymsFileName)), "UTF-8");
		else
			synonymsReader = new InputStreamReader(new FileInputStream(strSynonymsFileName), "UTF-8");
		// load resource files
		String strStopwords4Indexing = FileUtils.file2String(strStopwords4IndexingFileName);
		String strHighFrqTerms4Disambiguation = FileUtils.file2String(strHighFrqTerms4DisambiguationFileName);
		byte[] baOpenNLPPosModel = FileUtils.getBytesFromFile(new File(strOpenNLPPosModelFileName));
		String strPosTags4Entities = FileUtils.file2String(strPosTags4EntitiesFileName);
		String strEntityTypes4HighFrqTerms = FileUtils.file2String(strEntityTypes4HighFrqTermsFileName);
		createNamedEntityDB(strNamedEntityDataPath, abstractsReader, typesReader, synonymsReader, strStopwords4Indexing, strHighFrqTerms4Disambiguation, baOpenNLPPosModel, strPosTags4Entities, strEntityTypes4HighFrqTerms);
	}
	
	
	public static void main(String args[]) throws Exception{
		String strHelpText = "NamedEntityDataCreator -o <outputDirPath> -a <abstractsFileName> -t <typesFileName> -sy <synonymsFileName>"
				+ "-si <stopwords4IndexingFileName> -htd <highFrqTerms4DisambiguationFileName> -pm <openNLPPosModelFileName> -pt <posTags4EntitiesFileName> -et <entityTypes4HighFrqTermsFileName>\n"
				+ "Options:\n"
				+ "  -h/--help: this text\n"
				+ "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be '" + GlobalConstants.strAppBasePath + "' plus the given, relative parameter path" +
				"\n  -a <abstractsFileName> the file with the entity abstracts" +
				"\n  -t <typesFileName> the file with the entity types" +
				"\n  -sy <synonymsFileName> the file with the synonyms" +
				"\n  -si <stopwords4IndexingFileName> the file with the stopwords that should be used for indexing" +
				"\n  -htd <highFrqTerms4DisambiguationFileName> the file with the terms (normally language-specific high frequent terms) that should be used for disambiguation" +
				"\n  -pm <openNLPPosModelFileName> the file with the trained openNLP pos model. Download at http://opennlp.sourceforge.net/models-1.5/" +
				"\n  -pt <posTags4EntitiesFileName> the file with the pos tags that indicates an entity (e.g. NE, NN for german language)" +
				"\n  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t" +
				"\n";
		// Up to 18 arguments are allowed, enough for nine option/value pairs; no arguments or more
		// than 18 prints the help text.
		if(args.length < 1 || args.length > (2 * 9))
			System.out.println(strHelpText);
		else{
			String strNamedEntityDataPath = null, strAbstractsFileName = null, strTypesFileName = null, strSynonymsFileName = null, strStopwords4IndexingFileName = null, strHighFrqTerms4DisambiguationFileName = null, strOpenNLPPosModelFileName = null, strPosTags4EntitiesFileName = null, strEntityTypes4HighFrqTermsFileName = null;
			// get parameters
			for(int i=0; i<args.length; i++){
				// A help flag anywhere ends the parse immediately, even after other options have
				// been read.
				if("-h".equals(args[i]) || "--help".equals(args[i])){
					System.out.println(strHelpText);
					return;
				}else if("-o".equals(args[i])){
					// Checks that a value follows the option. For example, with args ["-a"],
					// length 1 < 0+2, so the message is printed and nothing is built.
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-o'" + strHelpText);
						return;
					}else{
						strNamedEntityDataPath = args[i + 1];
						// A relative output path is resolved against
						// GlobalConstants.strAppBasePath, not the current working directory.
						if(!new File(strNamedEntityDataPath).isAbsolute())
							strNamedEntityDataPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataPath;
					}
				}else if("-a".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a file name for parameter '-a'" + strHelpText);
						return;
					}else{
						strAbstractsFileName = args[i + 1];
						// Skips past the consumed value so it is not examined as an option.
						i++;
					}
				}else if("-t".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-t'" + strHelpText);
						return;
					}else{
						strTypesFileName = args[i + 1];
						i++;
					}
				}else if("-sy".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-sy'" + strHelpText);
						return;
					}else{
						strSynonymsFileName = args[i + 1];
						i++;
					}
				}else if("-si".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-si'" + strHelpText);
						return;
					}else{
						strStopwords4IndexingFileName = args[i + 1];
						i++;
					}
				}else if("-htd".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-htd'" + strHelpText);
						return;
					}else{
						strHighFrqTerms4DisambiguationFileName = args[i + 1];
						i++;
					}
				}else if("-pm".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-pm'" + strHelpText);
						return;
					}else{
						strOpenNLPPosModelFileName = args[i + 1];
						i++;
					}
				}else if("-pt".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-pt'" + strHelpText);
						return;
					}else{
						strPosTags4EntitiesFileName = args[i + 1];
						i++;
					}
				}else if("-et".equals(args[i])){
					if(args.length < i + 1 +1){
						System.out.println("you must specify a path for parameter '-et'" + strHelpText);
						return;
					}else{
						strEntityTypes4HighFrqTermsFileName = args[i + 1];
						// Unrecognised arguments match no branch and are ignored; options never
						// given stay null, and the file-name overload then reports them.
						i++;
					}
				}
			}
			// start 
			createNamedEntityDB(strNamedEntityDataPath, strAbstractsFileName, strTypesFileName, strSynonymsFileName, strStopwords4IndexingFileName, strHighFrqTerms4DisambiguationFileName, strOpenNLPPosModelFileName, strPosTags4EntitiesFileName, strEntityTypes4HighFrqTermsFileName);
		
		}
	}
}
