/*
 * Builds a named entity index from a list of DBpedia resource URIs. main turns command-line flags
 * into file names, and the file-name overload opens the subjects file (gunzipping it when the name
 * ends in .gz) and reads the other resource files into strings or bytes. The stream overload
 * writes those resources into the output directory, then reads one URI per line, drops lines that
 * fail a format filter, and sends the rest in batches of up to 1000 to a SPARQL endpoint. Each
 * grouped result row is split on "-- " into a label, synonyms, types, a description and images,
 * and handed to NamedEntityRecognizer.addEntity2Index between startWriting and stopWriting/close.
 * isNiceSynonym is a separate label-versus-synonym test.
 */
package dfki.km.tweekreco.ner.util;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.sparql.engine.http.QueryEngineHTTP;
import com.hp.hpl.jena.sparql.engine.http.QueryExceptionHTTP;

import de.dfki.inquisition.collections.MultiValueHashMap;
import de.dfki.inquisition.file.FileUtils;
import de.dfki.inquisition.processes.StopWatch;

import dfki.km.tweekreco.ner.GlobalConstants;
import dfki.km.tweekreco.ner.NamedEntityRecognizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class NamedEntityDataCreator4Dbpedia
{  

	
	/**
	 * Expects each line of subjectsInputStream to be a single URI in angle brackets. The five
	 * resources are written into strNamedEntityDBPath before the NamedEntityRecognizer is
	 * constructed on that same directory, so they are already there when it is created.
	 */
	public static void createNamedEntityDB(String strNamedEntityDBPath, InputStream subjectsInputStream, String strStopwords4Indexing,
			String strHighFrqTerms4Disambiguation, byte[] baOpenNLPPosModel, String strPosTags4Entities,
			String strEntityTypes4HighFrqTerms) throws Exception
			{
		long lStartTime = System.currentTimeMillis();
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Named entity data path: " + strNamedEntityDBPath);
		//store given data on disk
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("copy file contents to disk");
		// The returned flag is ignored, and an existing directory is fine. The directory must
		// exist for the file writes below to succeed.
		new File(strNamedEntityDBPath).mkdirs();
		FileUtils.string2File(strStopwords4Indexing, strNamedEntityDBPath + "/stopwords4Indexing.txt");
		FileUtils.string2File(strHighFrqTerms4Disambiguation, strNamedEntityDBPath + "/highFrqTerms4Disambiguation.txt");
		FileUtils.bytes2File(baOpenNLPPosModel, strNamedEntityDBPath + "/openNLPPosModel.bin");
		FileUtils.string2File(strPosTags4Entities, strNamedEntityDBPath + "/posTags4Entities.txt");
		FileUtils.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");
		//create NamedEntity Indexer
		NamedEntityRecognizer entityRecognizer = new NamedEntityRecognizer(strNamedEntityDBPath);
		//add data
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading named entity types (reading and writing)");
		// With no charset given, the platform default encoding is used to decode the URIs.
		BufferedReader br = new BufferedReader(new InputStreamReader(subjectsInputStream));
		// The %% placeholder receives the batch as VALUES rows. GROUP BY ?uri with GROUP_CONCAT
		// folds all labels, type URIs, type labels, abstracts and images of one URI into single
		// strings joined by "-- ", which the row loop splits again. A URI with no English or
		// German rdfs:label produces no row. Types, abstracts and images are optional.
		String queryString = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> "
				+"PREFIX dbo: <http://dbpedia.org/ontology/> "
				+"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> "
				+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+"PREFIX onto: <http://dbpedia.org/ontology/> "
				+"PREFIX owl: <http://www.w3.org/2002/07/owl#> "
				+"PREFIX dul: <http://www.loa-cnr.it/ontologies/DUL.owl#> "
				+"PREFIX schema: <http://schema.org/> "
				+"PREFIX yago: <http://yago-knowledge.org/resource/> "
				+"PREFIX dbp: <http://dbpedia.org/property/> "
				+"PREFIX dct: <http://purl.org/dc/terms/> "

				+"SELECT (str(?uri) as ?URI) (GROUP_CONCAT( distinct ?name; SEPARATOR = '-- ') as ?Name) (GROUP_CONCAT( distinct ?rdfsType; SEPARATOR = '-- ') as ?Type) "

				+"(GROUP_CONCAT( distinct ?realType; SEPARATOR = '-- ') as ?TypeURI) "
				+"(GROUP_CONCAT( distinct ?des; SEPARATOR = '-- ') as ?Description) "
				+"(GROUP_CONCAT( distinct ?img; SEPARATOR = '-- ') as ?Img) "
				+"FROM <http://dbpedia.org> "
				+"WHERE { VALUES (?uri) { %% }. "
				+"?uri rdfs:label ?name. "
				+"FILTER ( lang(?name) = 'en' || lang(?name) = 'de' ). "

				+"OPTIONAL { ?uri rdf:type ?realType. "
				+"OPTIONAL { ?realType rdfs:label ?rdfsType. "
				+"FILTER ( lang(?rdfsType) = 'en' || lang(?rdfsType) = 'de' ). } } "

				+"OPTIONAL { ?uri dbo:abstract ?des . "
				+"FILTER ( lang(?des) = 'en' || lang(?des) = 'de' ). } "

				+"OPTIONAL { ?uri dbp:image ?img . } } GROUP BY ?uri";

		// Collects the current batch as "(<uri>) " entries. It is emptied after every send, and a
		// non-empty value keeps the loop running after end of input.
		String uriList = "";

		String sCurrentLine = "";
		// The endpoint can be overridden with the system property tweekreco.sparqlEndpoint.
		String baseSparqlURL = System.getProperty("tweekreco.sparqlEndpoint", "http://sparql.example:8890/sparql");
		int c = 0;
		int err = 0;
		int resultCount = 0;
		// Replaced with a fresh map for every result row, so this first instance is never passed
		// to the recognizer.
		MultiValueHashMap<String, String> hashMap = new MultiValueHashMap<String, String>();
		long startTime = System.currentTimeMillis();
		// Must come before any addEntity2Index call. stopWriting after the loop ends this writing
		// phase.
		entityRecognizer.startWriting(true);
		// c counts only the lines that pass the filter. resultCount counts returned rows, and err
		// counts failed batches. After the last line, one more round sends the last partial batch.
		while ((sCurrentLine = br.readLine()) != null || !uriList.isEmpty())
		{
			//check if everything is ok here
			if(sCurrentLine != null && (sCurrentLine.toLowerCase().contains(".jpg")
					|| sCurrentLine.toLowerCase().contains(":filepath")
					|| sCurrentLine.toLowerCase().contains(".png")
					|| sCurrentLine.startsWith("<")==false
					|| sCurrentLine.endsWith(">")==false
					|| sCurrentLine.substring(1, sCurrentLine.length()-1).contains("<")
					|| sCurrentLine.substring(1, sCurrentLine.length()-1).contains(">")
					|| sCurrentLine.contains("\\")
					|| sCurrentLine.contains("`")
					|| sCurrentLine.contains("^")))
			{
			    // Skips lines that mention .jpg, .png or :filepath, that are not one <...> token
			    // with no inner angle brackets, or that contain a backslash, backtick or caret. A
			    // line "<a>b>" fails the inner check and an empty line fails startsWith. When
			    // endsWith fails, the || stops before substring, so a one-character line "<"
			    // cannot throw. Skipped lines do not advance c.
			    continue;
			}
			// Null here means end of input, and only the pending partial batch remains to be sent.
			if (sCurrentLine != null)
			{
				uriList = uriList + "(" + sCurrentLine + ") ";
				c++;
			}

			// A query is sent on every 1000th accepted line and once for the rest at the end, so
			// each request carries at most 1000 URIs.
			if (c % 1000 == 0 || sCurrentLine == null)
			{
			    // Inserts the batch into the VALUES clause. uriList is cleared before the request,
			    // so a batch whose request fails is dropped, not retried. Example: 2500 accepted
			    // lines give requests at c = 1000 and 2000, then one with 500 URIs after end of
			    // input. With exactly 2000 lines, uriList is empty at the end and the loop just
			    // stops.
			    String queryString2 = queryString.replace("%%", uriList);
			    uriList = "";
			    try
			    {
				// Sends the query over HTTP. The finally block closes it even when reading results
				// throws.
				QueryExecution qexec = new QueryEngineHTTP(baseSparqlURL, queryString2);
				try
				{
				    ResultSet results = qexec.execSelect();
				    
				    while (results.hasNext())
				    {
				    	// Because of GROUP BY, each row stands for one URI, so this counts URIs
				    	// the endpoint found rather than URIs sent.
				    	resultCount++;
				    	 QuerySolution soln = results.nextSolution();
				         Literal uriValue = soln.getLiteral("URI");
				         Literal desc = soln.getLiteral("Description"); 
				         Literal instType = soln.getLiteral("TypeURI");
				         Literal typeName = soln.getLiteral("Type");
				         Literal dboAlias = soln.getLiteral("Name");
				         Literal image = soln.getLiteral("Img");
				   

				         // A row without URI or Name ends the reading of the remaining rows of
				         // this batch. Name cannot be missing while the query requires a label.
				         if (uriValue == null || dboAlias == null)
				         {
				             break;
				         }
					

				         // A new map per row keeps one entity's labels, type names and images out
				         // of the next entity's entry.
				         hashMap = new MultiValueHashMap<String, String>();
				         String uriStr = uriValue.toString();
				         String strLabel = "";
				         Collection<String> colNames = new LinkedList<String>();
				         if (dboAlias != null)
				         {
				             String dboAliasVal = dboAlias.toString();
				             if (dboAliasVal.equals("") == false)
				             {
				            	 
				                 // The first alias becomes the label and all of them are indexed
				                 // as labelTokenized. For Name "Berlin-- Berlín", strLabel is
				                 // "Berlin" and colNames is ["Berlín"]. Which alias comes first
				                 // follows the order in which the endpoint concatenated them.
				                 String[] aliasArr = dboAliasVal.split("-- ");
				                 strLabel = aliasArr[0];
				                 hashMap.add("labelTokenized", aliasArr[0]);
				                 for (int i = 1; i < aliasArr.length; i++)
				                 {
				                	
				                    colNames.add(aliasArr[i]);
				                    hashMap.add("labelTokenized", aliasArr[i]);
				                 }
				             }
				         }
				         // Stays empty when there is no abstract. When both an English and a
				         // German abstract exist, they stay joined by "-- " in one string and are
				         // not split.
				         String descValue = "";
				         if (desc != null)
				         {
				        	 descValue = desc.toString();
				         }
				         
				         Collection<String> colTypes = new LinkedList<String>();
				         if (instType != null)
				         {
				             String instTypeVal = instType.toString();
				             if (instTypeVal.equals("") == false)
				             {
				                 // TypeURI values go to colTypes as type URIs, while the
				                 // human-readable Type labels below go into the map under
				                 // "typeName".
				                 String[] typeArr = instTypeVal.split("-- ");
				                 for (int i = 0; i < typeArr.length; i++)
				                 {
				                     colTypes.add(typeArr[i]);
				                 }
				             }
				         }
				         if (typeName != null)
				         {
				             String typeNameVal = typeName.toString();
				             if (typeNameVal.equals("") == false)
				             {
				                 String[] typeNameArr = typeNameVal.split("-- ");
				                 for (int i = 0; i < typeNameArr.length; i++)
				                 {
				                	 hashMap.add("typeName", typeNameArr[i]);
				                 }
				             }
				         }   
				         if (image != null)
				         {
				             String imageVal = image.toString();
				             if (imageVal.equals("") == false)
				             {
				                 // Image values from dbp:image are stored under the "image" key,
				                 // one entry per distinct value.
				                 String[] imageArr = imageVal.split("-- ");
				                 for (int i = 0; i < imageArr.length; i++)
				                 {
				                	 hashMap.add("image", imageArr[i]);
				                 }
				             }
				         }    
				         //add to indexer
						 entityRecognizer.addEntity2Index(uriStr, strLabel, colNames, descValue, colTypes, hashMap);
					
					}
				}
				finally
				{
					qexec.close();
				}
			    } catch (QueryExceptionHTTP e)
			    {
				// HTTP failures and any other exception from this batch are printed to standard
				// output and counted in err. The loop goes on with the next batch.
				System.out.println("\nQueryExceptionHTTP occurred" + e.getMessage() + "\nfor query " + queryString2);
				err++;
		            } catch (Exception e)
			    {
				System.out.println("\nException occurred " + e.getMessage() + "\nfor query " + queryString2);
				err++;
			    }
				// Logged after every batch. c is the number of accepted URIs sent so far, not the
				// number indexed, and resultCount is the number of rows received.
				Logger.getLogger(NamedEntityDataCreator.class.getName()).info(
						"added " + c + " entities in " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)
						+ " seconds with success " + resultCount + " and fail " + err);
			}
		}
		// Closing the reader also closes the wrapped subjectsInputStream.
		br.close();
		// Writing is stopped before the recognizer is closed, mirroring startWriting before the
		// loop.
		entityRecognizer.stopWriting();
		
		//finish indexing and close
		entityRecognizer.close();
		//finished
		StopWatch.stopAndLogDistance(lStartTime, Level.INFO);
		Logger.getLogger(NamedEntityDataCreator.class.getName()).info("finished");
	}

	/**
	 * Decides which synonym is filtered or not. Checks if synonym is nice by:
	 * contains abbreviations and some criterias with regard to the label.
	 */
	protected static boolean isNiceSynonym(String strLabel, String strSynonym)
	{
		// The filter only acts when the label has several words, the synonym is one word, and the
		// synonym is at most 40% of the label's length. In every other case the result is true.
		boolean bMultiLabel = strLabel.contains(" ");
		boolean bMultiSynonym = strSynonym.contains(" ");
		// Float division means an empty label throws no exception. In that case bMultiLabel is
		// false anyway and the method returns true.
		boolean bSmallSynonym = ((float) strSynonym.length()) / strLabel.length() <= 0.4f;
		if (bMultiLabel && bMultiSynonym == false && bSmallSynonym)
		{
			// Within the filtered case, synonyms of one or two characters are always rejected.
			if (strSynonym.length() < 3)
			{
				return false;
			}
			Boolean bSynonymIsAbbrevation = false;
			// Checks characters at indexes 1 to 4, bounded by the synonym's length. Index 0 is not
			// checked, so a capital first letter alone does not count. Example: label "United
			// Nations Organization" (27 characters) and synonym "UNO" (3/27 ≈ 0.11) give true
			// because 'N' is uppercase, while "uno" gives false.
			for (int i = 1; i < 5 && strSynonym.length() > i; i++)
			{
				bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i) == '.';
			}
			if (bSynonymIsAbbrevation)
			{
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * All six input file names must be non-null. The output path is not checked here. If any name
	 * is missing, an error is printed and nothing is created.
	 */
	public static void createNamedEntityDB(String strNamedEntityDataPath, String strSubjectsFileName, String strStopwords4IndexingFileName,
			String strHighFrqTerms4DisambiguationFileName, String strOpenNLPPosModelFileName, String strPosTags4EntitiesFileName,
			String strEntityTypes4HighFrqTermsFileName) throws Exception
			{
		if (strSubjectsFileName != null && strStopwords4IndexingFileName != null && strHighFrqTerms4DisambiguationFileName != null
				&& strOpenNLPPosModelFileName != null && strPosTags4EntitiesFileName != null && strEntityTypes4HighFrqTermsFileName != null)
		{
			Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Output file path: \n" + strNamedEntityDataPath);
			Logger.getLogger(NamedEntityDataCreator.class.getName()).info(
					"Input file path:\n" + strSubjectsFileName + "\n" + strStopwords4IndexingFileName + "\n" + strHighFrqTerms4DisambiguationFileName
					+ "\n" + strOpenNLPPosModelFileName + "\n" + strPosTags4EntitiesFileName + "\n" + strEntityTypes4HighFrqTermsFileName + "\n");
			Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Current working path: " + new File(".").getAbsolutePath());
			//open file streams
			InputStream subjectsInputStream;
			// The suffix test is case-sensitive, so a name ending in ".GZ" is read as plain,
			// uncompressed data.
			if (strSubjectsFileName.endsWith(".gz"))
			{
				subjectsInputStream = new GZIPInputStream(new FileInputStream(strSubjectsFileName));
			}
			else
			{
				subjectsInputStream = new FileInputStream(strSubjectsFileName);
			}
			String strStopwords4Indexing = FileUtils.file2String(strStopwords4IndexingFileName);
			String strHighFrqTerms4Disambiguation = FileUtils.file2String(strHighFrqTerms4DisambiguationFileName);
			// The POS model is binary and is read as bytes, while the other resources are read as
			// strings.
			byte[] baOpenNLPPosModel = FileUtils.getBytesFromFile(new File(strOpenNLPPosModelFileName));
			String strPosTags4Entities = FileUtils.file2String(strPosTags4EntitiesFileName);
			String strEntityTypes4HighFrqTerms = FileUtils.file2String(strEntityTypes4HighFrqTermsFileName);
			//create database
			createNamedEntityDB(strNamedEntityDataPath, subjectsInputStream, strStopwords4Indexing, strHighFrqTerms4Disambiguation, baOpenNLPPosModel,
					strPosTags4Entities, strEntityTypes4HighFrqTerms);
		}
		else
		{
			//error message
			System.err.println("Error: You have to specify all input files");
		}
	}

	/**
	 * Reads flag and value pairs and passes them to the file-name overload. Unknown arguments are
	 * ignored, and flags not given stay null, which the overload reports.
	 */
	public static void main(String[] args) throws Exception
	{
		String strHelpText = new StringBuilder().append("NamedEntityDataCreator4Json -o <outputDirPath> -i <inputFilePath>")
				.append("-si <stopwords4IndexingFileName> -htd <highFrqTerms4DisambiguationFileName>")
				.append(" -pm <openNLPPosModelFileName> -pt <posTags4EntitiesFileName>")
				.append(" -et <entityTypes4HighFrqTermsFileName>\nOptions:\n  -h/--help: this text")
				.append("\n  -o <outputDirPath> the directory where to write the output data.")
				.append(" In the case you specify a relative path, the final path will be '" + GlobalConstants.strAppBasePath + "' plus the given, relative parameter path")
				.append("\n  -i <inputFilePath> the file with the json entities to import")
				.append("\n  -si <stopwords4IndexingFileName> the file with the stopwords that should be used for indexing")
				.append("\n  -htd <highFrqTerms4DisambiguationFileName>")
				.append(" the file with the terms (normally language-specific high frequent terms) that should be used for disambiguation")
				.append("\n  -pm <openNLPPosModelFileName> the file with the trained openNLP pos model. Download at http://opennlp.sourceforge.net/models-1.5/")
				.append("\n  -pt <posTags4EntitiesFileName> the file with the pos tags that indicates an entity (e.g. NE, NN for german language)")
				.append("\n  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t")
				.append("\n").append("\n").append("Example entity json file:\n").append("\n").append("[\n")
				.append("{\n").append("    \"id\":\"bla\",\n").append("    \"label\":\"Kanne\",\n")
				.append("    \"synonyms\":[\"Teekanne\", \"Kaffeekanne\", \"Gießkanne\", \"Ölkanne\"],\n")
				.append("    \"description\":\"Eine Kanne ist ein Gefäß in dem in der Regel Flüssigkeiten ausgegossen werden. In der Regel ist diese nicht zu verschließen, weshalb die Aufbewahrung darin nicht so günstig ist.\",\n")
				.append("    \"material\":\"ein bleliebiges Material\",\n").append("    \"durchsichtig\": \"kommt drauf an\"\n")
				.append("},\n").append("{\n").append("    \"id\":\"bla1\",\n").append("    \"label\":\"Fenster\",\n")
				.append("    \"synonyms\":[\"Guckloch\"],\n")
				.append("    \"description\":\"Ein Fenster ist in einer Wand zum raus - aber weniger zum reinschauen.\",\n")
				.append("    \"material\":\"Glas\",\n").append("    \"durchsichtig\": \"immer\"\n").append("}\n").append("]\n\n")
				.toString();
		System.out.println("before if");
		//check number of arguments
		if (args.length < 1 || args.length > 14)
		{
			// With no arguments or more than 14, main returns without printing help or any
			// message.
			return;
		}
		String strNamedEntityDataOutputPath = null;
		String strSubjectsInputFileName = null;
		String strStopwords4IndexingFileName = null;
		String strHighFrqTerms4DisambiguationFileName = null;
		String strOpenNLPPosModelFileName = null;
		String strPosTags4EntitiesFileName = null;
		String strEntityTypes4HighFrqTermsFileName = null;
		System.out.println("before loop");
		for (int i = 0; i < args.length; i++)
		{
			if ("-h".equals(args[i]) || "--help".equals(args[i]))
			{
				System.out.println(strHelpText);
				return;
			}
			if ("-o".equals(args[i]))
			{
				// True when no value follows the flag. For args ["-i"], length 1 < 0 + 2, so the
				// message is printed and main returns.
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a path for parameter '-o'" + strHelpText);
					return;
				}
				strNamedEntityDataOutputPath = args[i + 1];
				if (new File(strNamedEntityDataOutputPath).isAbsolute() == false)
				{
					// A relative output path is resolved against GlobalConstants.strAppBasePath,
					// not the working directory.
					strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataOutputPath;
				}
			}
			else if ("-i".equals(args[i]))
			{
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a file name for parameter '-i'" + strHelpText);
					return;
				}
				strSubjectsInputFileName = args[i + 1];
				// Skips the consumed value so it is not examined as a flag. The other value flags
				// below do the same.
				i++;
			}
			else if ("-si".equals(args[i]))
			{
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a path for parameter '-si'" + strHelpText);
					return;
				}
				strStopwords4IndexingFileName = args[i + 1];
				i++;
			}
			else if ("-htd".equals(args[i]))
			{
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a path for parameter '-htd'" + strHelpText);
					return;
				}
				strHighFrqTerms4DisambiguationFileName = args[i + 1];
				i++;
			}
			else if ("-pm".equals(args[i]))
			{
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a path for parameter '-pm'" + strHelpText);
					return;
				}
				strOpenNLPPosModelFileName = args[i + 1];
				i++;
			}
			else if ("-pt".equals(args[i]))
			{
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a path for parameter '-pt'" + strHelpText);
					return;
				}
				strPosTags4EntitiesFileName = args[i + 1];
				i++;
			}
			else if ("-et".equals(args[i]))
			{
				if (args.length < i + 1 + 1)
				{
					System.out.println("you must specify a path for parameter '-et'" + strHelpText);
					return;
				}
				strEntityTypes4HighFrqTermsFileName = args[i + 1];
				i++;
			}
		}		
		// Missing input flags arrive here as null and make the overload print its error instead of
		// building anything.
		createNamedEntityDB(strNamedEntityDataOutputPath, strSubjectsInputFileName, strStopwords4IndexingFileName, strHighFrqTerms4DisambiguationFileName,
				strOpenNLPPosModelFileName, strPosTags4EntitiesFileName, strEntityTypes4HighFrqTermsFileName);
	}
}
