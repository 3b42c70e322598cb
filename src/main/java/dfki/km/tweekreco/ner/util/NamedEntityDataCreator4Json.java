/*
 * Builds a named-entity index directory from a JSON list of entity objects plus five supporting
 * resource files. main turns command-line flags into file names; the file-name overload reads
 * those files, decompressing the JSON when it is gzipped, and hands their contents to the stream
 * overload. The stream overload writes the resources into the output directory, opens a
 * NamedEntityRecognizer on that directory and feeds each parsed JSON object into its index.
 * Indexing runs between startWriting and stopWriting, followed by close. isNiceSynonym is a
 * standalone heuristic that judges a synonym against its label.
 */
package dfki.km.tweekreco.ner.util;

import de.dfki.inquisition.collections.MultiValueHashMap;
import de.dfki.inquisition.collections.MultiValueTreeMap;
import de.dfki.inquisition.collections.ValueBox;
import de.dfki.inquisition.file.FileUtils;
import de.dfki.inquisition.json.JsonObjectParser;
import de.dfki.inquisition.processes.StopWatch;
import de.dfki.inquisition.text.StringUtils;

import dfki.km.tweekreco.ner.GlobalConstants;
import dfki.km.tweekreco.ner.NamedEntityRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class NamedEntityDataCreator4Json {

	/**
	 * Writes the five resources into the target directory, then streams every JSON object into the
	 * recognizer's index. An entity is indexed only if its label has content; the running count is
	 * logged every 10000 entities and once more at the end.
	 */
	public static void createNamedEntityDB(
			String strNamedEntityDBPath_p,
			InputStream jsonInputStream_p,
			String strStopwords4Indexing_p,
			String strHighFrqTerms4Disambiguation_p,
			byte[] baOpenNLPPosModel_p,
			String strPosTags4Entities_p,
			String strEntityTypes4HighFrqTerms_p) throws Exception
	{
		long lStartTime = System.currentTimeMillis(); 
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Named entity data path: " + strNamedEntityDBPath_p);

		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("copy file contents to disk");
		// Creates the directory and any missing parents before anything is written, since the
		// files below go straight into it.
		new File(strNamedEntityDBPath_p).mkdirs();
		FileUtils.string2File(strStopwords4Indexing_p, strNamedEntityDBPath_p+"/stopwords4Indexing.txt");
		FileUtils.string2File(strHighFrqTerms4Disambiguation_p, strNamedEntityDBPath_p+"/highFrqTerms4Disambiguation.txt");
		FileUtils.bytes2File(baOpenNLPPosModel_p, strNamedEntityDBPath_p+"/openNLPPosModel.bin");
		FileUtils.string2File(strPosTags4Entities_p, strNamedEntityDBPath_p+"/posTags4Entities.txt");
		FileUtils.string2File(strEntityTypes4HighFrqTerms_p, strNamedEntityDBPath_p+"/entityTypes4HighFrqTerms.txt");
		

		// The recognizer is created only after the resource files are on disk in the same
		// directory.
		final NamedEntityRecognizer entityRecognizer = new NamedEntityRecognizer(strNamedEntityDBPath_p);

		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading named entity types (reading and writing)");
		entityRecognizer.startWriting(true);
		// An anonymous handler cannot reassign a captured local int, so the counter lives in a
		// mutable box that the handler can update.
		final ValueBox<Integer> iBox = new ValueBox<Integer>(0);
		
		new JsonObjectParser()
			.setShowHandledMetadata(false)
			.parse(jsonInputStream_p, new JsonObjectParser.JsonObjectHandler()
			{
				@Override
				public void handleMetadata(MultiValueTreeMap<String, String> hsAttName2Value_p) throws Exception
				{
			        // Single-valued fields take the first value. Synonyms and types keep the whole
			        // removed collection, or an empty one if absent.
			        String strId = hsAttName2Value_p.getFirst("id");
					hsAttName2Value_p.remove("id");

					String strLabel = hsAttName2Value_p.getFirst("label");
					hsAttName2Value_p.remove("label");

					Collection<String> colSynonyms = hsAttName2Value_p.remove("synonyms");
					Collection<String> colTypes = hsAttName2Value_p.remove("types");
					if(colSynonyms == null) colSynonyms = new LinkedList<String>();
					if(colTypes == null) colTypes = new LinkedList<String>();

					String strDescription = hsAttName2Value_p.getFirst("description");
					hsAttName2Value_p.remove("description");
					
					// Objects whose label is null or only whitespace are dropped here, after the
					// removals, so they are neither indexed nor counted.
					if(StringUtils.nullOrWhitespace(strLabel))
						return;

					// Copies the remaining attributes into a hash map whose value collections are
					// LinkedLists, the form addEntity2Index takes.
					MultiValueHashMap<String, String> map = new MultiValueHashMap<String, String>(hsAttName2Value_p, LinkedList.class);
					entityRecognizer.addEntity2Index(strId, strLabel, colSynonyms, strDescription, colTypes, map);
					iBox.setValue(iBox.getValue()+1);

					if(iBox.getValue() % 10000 == 0)
						Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
				}
			});
		
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
		
		// Writing must be stopped before the recognizer is closed.
		entityRecognizer.stopWriting();
		entityRecognizer.close();
		StopWatch.stopAndLogDistance(lStartTime, Level.INFO);
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("finished");
	}

	/**
	 * Returns true when the label is a single word, the synonym has a space, or the synonym is
	 * longer than 40% of the label. Otherwise the synonym is a short single word for a multi-word
	 * label and must look like an abbreviation. A null argument throws.
	 */
	protected static boolean isNiceSynonym(String strLabel_p, String strSynonym_p)
	{
		boolean bMultiLabel = strLabel_p.contains(" ");
		boolean bMultiSynonym = strSynonym_p.contains(" ");
		// Both lengths are cast to float, so the ratio keeps its fraction. For label "New York
		// City" (13 chars) and "NYC" (3), 3/13 ≈ 0.23 counts as small.
		boolean bSmallSynonym = (float)strSynonym_p.length() / (float)strLabel_p.length() <= 0.4f;

		if(bMultiLabel == false || bMultiSynonym || (bSmallSynonym == false))
			return true;
		// Short one-word synonyms of multi-word labels are rejected outright, e.g. "UN" for
		// "United Nations".
		if(strSynonym_p.length() < 3)
			return false;
		
		Boolean bSynonymIsAbbrevation = false;
		// Looks only at the characters at index 1 to 4, skipping the first one, and stops early
		// for shorter synonyms. "NYC" is accepted because 'Y' is uppercase, and "the" is rejected
		// because 'h' and 'e' are neither uppercase nor a dot.
		for (int i = 1; i < 5 && strSynonym_p.length() > i; i++) 
			bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym_p.charAt(i)) || (strSynonym_p.charAt(i) == '.');

		if (bSynonymIsAbbrevation)
			return true;
		return false;
	}
	
	/**
	 * Turns file names into contents and delegates to the stream overload.
	 */
	public static void createNamedEntityDB(
			String strNamedEntityDataPath_p,
			String strJsonInputFileName_p,
			String strStopwords4IndexingFileName_p,
			String strHighFrqTerms4DisambiguationFileName_p,
			String strOpenNLPPosModelFileName_p,
			String strPosTags4EntitiesFileName_p,
			String strEntityTypes4HighFrqTermsFileName_p) throws Exception 
	{
		// Only the six input names are checked here; when any is missing, an error is printed and
		// the method returns without throwing.
		if(strJsonInputFileName_p == null || strStopwords4IndexingFileName_p == null || strHighFrqTerms4DisambiguationFileName_p == null || strOpenNLPPosModelFileName_p == null || strPosTags4EntitiesFileName_p == null || strEntityTypes4HighFrqTermsFileName_p == null)
		{
			System.err.println("Error: You have to specify all input files");
			return;
		}
				
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Output file path: \n" + strNamedEntityDataPath_p);
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Input file path:\n" + strJsonInputFileName_p+"\n" + strStopwords4IndexingFileName_p + "\n" + strHighFrqTerms4DisambiguationFileName_p + "\n" + strOpenNLPPosModelFileName_p + "\n" + strPosTags4EntitiesFileName_p + "\n" + strEntityTypes4HighFrqTermsFileName_p +"\n");
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Current working path: " + new File(".").getAbsolutePath());

		InputStream jsonInputStream;
		// The choice depends only on the suffix, so "entities.json.gz" is decompressed while
		// "entities.json" is read raw.
		if(strJsonInputFileName_p.endsWith(".gz"))
			jsonInputStream = new GZIPInputStream(new FileInputStream(strJsonInputFileName_p));
		else
			jsonInputStream = new FileInputStream(strJsonInputFileName_p);
		
		// Each resource is read completely into memory before delegating, while the JSON stays a
		// stream that the parser consumes.
		String strStopwords4Indexing = FileUtils.file2String(strStopwords4IndexingFileName_p);
		String strHighFrqTerms4Disambiguation = FileUtils.file2String(strHighFrqTerms4DisambiguationFileName_p);
		byte[] baOpenNLPPosModel = FileUtils.getBytesFromFile(new File(strOpenNLPPosModelFileName_p));
		String strPosTags4Entities = FileUtils.file2String(strPosTags4EntitiesFileName_p);
		String strEntityTypes4HighFrqTerms = FileUtils.file2String(strEntityTypes4HighFrqTermsFileName_p);
		
		createNamedEntityDB(strNamedEntityDataPath_p, jsonInputStream, strStopwords4Indexing, strHighFrqTerms4Disambiguation, baOpenNLPPosModel, strPosTags4Entities, strEntityTypes4HighFrqTerms);
	}

	/**
	 * Scans the arguments for flag-value pairs. Unrecognised arguments are ignored, and a flag
	 * given twice keeps its last value.
	 */
	public static void main(String[] args) throws Exception
	{
		String strHelpText = new StringBuilder()
		.append("NamedEntityDataCreator4Json -o <outputDirPath> -i <inputFilePath>-si <stopwords4IndexingFileName> -htd <highFrqTerms4DisambiguationFileName> -pm <openNLPPosModelFileName> -pt <posTags4EntitiesFileName> -et <entityTypes4HighFrqTermsFileName>")
		.append("\nOptions:")
		.append("\n  -h/--help: this text")
		.append("\n  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be '" + GlobalConstants.strAppBasePath + "' plus the given, relative parameter path")
		.append("\n  -i <inputFilePath> the file with the json entities to import")
		.append("\n  -si <stopwords4IndexingFileName> the file with the stopwords that should be used for indexing")
		.append("\n  -htd <highFrqTerms4DisambiguationFileName> the file with the terms (normally language-specific high frequent terms) that should be used for disambiguation")
		.append("\n  -pm <openNLPPosModelFileName> the file with the trained openNLP pos model. Download at http://opennlp.sourceforge.net/models-1.5/")
		.append("\n  -pt <posTags4EntitiesFileName> the file with the pos tags that indicates an entity (e.g. NE, NN for german language)")
		.append("\n  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term.")
		.append("\n")
		.append("\n")
		.append("Example entity json file:\n")
		.append("\n")
		.append("[\n")
		.append("{\n")
		.append("    \"id\":\"bla\",\n")
		.append("    \"label\":\"Kanne\",\n")
		.append("    \"synonyms\":[\"Teekanne\", \"Kaffeekanne\", \"Gießkanne\", \"Ölkanne\"],\n")
		.append("    \"description\":\"Eine Kanne ist ein Gefäß in dem in der Regel Flüssigkeiten ausgegossen werden. In der Regel ist diese nicht zu verschließen, weshalb die Aufbewahrung darin nicht so günstig ist.\",\n")
		.append("    \"material\":\"ein bleliebiges Material\",\n")
		.append("    \"durchsichtig\": \"kommt drauf an\"\n")
		.append("},\n")
		.append("{\n")
		.append("    \"id\":\"bla1\",\n")
		.append("    \"label\":\"Fenster\",\n")
		.append("    \"synonyms\":[\"Guckloch\"],\n")
		.append("    \"description\":\"Ein Fenster ist in einer Wand zum raus - aber weniger zum reinschauen.\",\n")
		.append("    \"material\":\"Glas\",\n")
		.append("    \"durchsichtig\": \"immer\"\n")
		.append("}\n")
		.append("]\n\n")
		.toString();
		
		// Seven flags with one value each make at most 14 arguments; an empty argument list only
		// prints the help.
		if(args.length < 1 || args.length > 14)
		{
			System.out.println(strHelpText);
			return;
		}

		String strNamedEntityDataOutputPath = null; 
		
		String strJsonInputFileName = null;
		String strStopwords4IndexingFileName = null;
		String strHighFrqTerms4DisambiguationFileName = null;
		String strOpenNLPPosModelFileName = null;
		String strPosTags4EntitiesFileName = null;
		String strEntityTypes4HighFrqTermsFileName = null;
		
		
		
		// A recognised flag that takes a value consumes the following argument by advancing i, so
		// that argument is not read as a flag.
		for (int i = 0; i < args.length; i++)
		{
			if("-h".equals(args[i]) || "--help".equals(args[i])) 
			{
				System.out.println(strHelpText);
				return;
			}
			if("-o".equals(args[i])) 
			{
				// This requires a value after the flag: with three arguments and "-o" at index 2,
				// 3 < 4 holds and the help is shown.
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a path for parameter '-o'" + strHelpText);
					return;
				}
				strNamedEntityDataOutputPath = args[i+1];
				//check if the given path is absolute or not
				if(new File(strNamedEntityDataOutputPath).isAbsolute() == false)
					strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath+"/"+strNamedEntityDataOutputPath;
			}
			else if("-i".equals(args[i])) 
			{
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a file name for parameter '-i'" + strHelpText);
					return;
				}
				strJsonInputFileName = args[i+1];
				i++;
			}
			else if("-si".equals(args[i])) 
			{
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a path for parameter '-si'" + strHelpText);
					return;
				}
				strStopwords4IndexingFileName = args[i+1];
				i++;
			}
			else if("-htd".equals(args[i])) 
			{
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a path for parameter '-htd'" + strHelpText);
					return;
				}
				strHighFrqTerms4DisambiguationFileName = args[i+1];
				i++;
			}
			else if("-pm".equals(args[i])) 
			{
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a path for parameter '-pm'" + strHelpText);
					return;
				}
				strOpenNLPPosModelFileName = args[i+1];
				i++;
			}
			else if("-pt".equals(args[i])) 
			{
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a path for parameter '-pt'" + strHelpText);
					return;
				}
				strPosTags4EntitiesFileName = args[i+1];
				i++;
			}
			else if("-et".equals(args[i])) 
			{
				if(args.length < i+1+1)
				{
					System.out.println("you must specify a path for parameter '-et'" + strHelpText);
					return;
				}
				strEntityTypes4HighFrqTermsFileName = args[i+1];
				i++;
			}
	
		}
		// Flags not given stay null; the overload then reports the missing input files.
		createNamedEntityDB(strNamedEntityDataOutputPath, strJsonInputFileName, strStopwords4IndexingFileName, strHighFrqTerms4DisambiguationFileName, strOpenNLPPosModelFileName, strPosTags4EntitiesFileName, strEntityTypes4HighFrqTermsFileName);
	}
}
