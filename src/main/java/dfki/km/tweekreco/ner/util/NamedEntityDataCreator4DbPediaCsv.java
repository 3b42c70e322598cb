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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * class creates the needed named entity linking data for DBpedia input files in CSV format (needed files: labels, abstracts, types, synonyms)
 * 
 */
public class NamedEntityDataCreator4DbPediaCsv
{
	/**
	 * decodes the given csv cell value. '%FF' is replaced by '%' before the URL decoding
	 * 
	 * @param strCsvCellValue
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String decode( String strCsvCellValue ) throws UnsupportedEncodingException
	{
		// Null or whitespace-only cells are returned unchanged, without decoding.
		if( StringUtils.nullOrWhitespace( strCsvCellValue ) )
			return strCsvCellValue;

		// The replace is case-sensitive, so only "%FF" is changed. For example, "AT%FF26T" becomes
		// "AT%26T", which decodes to "AT&T".
		strCsvCellValue = strCsvCellValue.replace( "%FF", "%" );

		// A '+' decodes to a space. A malformed escape makes URLDecoder throw
		// IllegalArgumentException, which ends the whole import.
		String strDecoded = URLDecoder.decode( strCsvCellValue, "UTF-8" );

		return strDecoded;
	}

	/**
	 * Creates the named entity data. Therefor the given file contents are written to disk, the types, labels, abstracts and synonyms are loaded into a
	 * temporary mapdb and all entities with label and id are added to the index
	 * 
	 * @param strNamedEntityDBPath
	 *            the path of the named entity data
	 * @param labelsReader
	 *            the reader with the interesting labels
	 * @param typesReader
	 *            the reader with the types of the labels
	 * @throws Exception
	 */
	public static void createNamedEntityDB( String strNamedEntityDBPath, Reader labelsReader, Reader abstractsReader, Reader typesReader,
		Reader synonymsReader, String strStopwords4Indexing, String strHighFrqTerms4Disambiguation,
		byte[] baOpenNLPPosModel, String strPosTags4Entities, String strEntityTypes4HighFrqTerms ) throws Exception
	{
		// This is the start time for the duration logged at the end.
		long lStartTime = System.currentTimeMillis();

		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "Named entity data path: " + strNamedEntityDBPath );

		// create needed files on disk
		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "copy file contents to disk" );

		/*
		 * prepare the needed files on file system
		 */
		// make sure, that the named entity data path exists
		( new File( strNamedEntityDBPath ) ).mkdirs();

		// These files are written before the recognizer is created on the same directory, so they
		// already exist when it is constructed.
		FileUtils.string2File( strStopwords4Indexing, strNamedEntityDBPath + "/stopwords4Indexing.txt" );
		FileUtils.string2File( strHighFrqTerms4Disambiguation, strNamedEntityDBPath + "/highFrqTerms4Disambiguation.txt" );
		FileUtils.bytes2File( baOpenNLPPosModel, strNamedEntityDBPath + "/openNLPPosModel.bin" );
		FileUtils.string2File( strPosTags4Entities, strNamedEntityDBPath + "/posTags4Entities.txt" );
		FileUtils.string2File( strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt" );

		/*
		 * prepare the entity recognizer
		 */
		NamedEntityRecognizer entityRecognizer = new NamedEntityRecognizer( strNamedEntityDBPath );

		// This store only holds the merged rows until they are indexed. Its files are deleted when
		// db.close() runs or the JVM shuts down, so disabling transactions and using async writes
		// costs nothing that outlives the run.
		DB db = DBMaker.newFileDB( new File( strNamedEntityDBPath + "/tempMapDbRemoveMeIfYouSeeMe" ) ).closeOnJvmShutdown().asyncWriteEnable()
			.deleteFilesAfterClose().transactionDisable().mmapFileEnableIfSupported().make();

		Map<String, NerEntity> hsId2Entity = db.getTreeMap( "id2entity" );

		CSVReader csvReader;

		// /
		// / read entity types
		// /
		{
			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "\nstart loading named entity types" );

			String[] straLine;
			// Types are read first because only this pass creates entities. The label, abstract
			// and synonym passes skip any id not already in the map, so an entity exists only if
			// it has at least one type row.
			csvReader = new CSVReader( typesReader, ';' );
			// skip the first line, because csv-files from dbpedia have a header
			csvReader.readNext();

			int i = 0;

			while( ( straLine = csvReader.readNext() ) != null )
			{
				// Rows with fewer than two cells are skipped, and any cells after the second are
				// ignored. The same rule applies in every pass.
				if( straLine.length < 2 )
					continue;

				String strId = decode( straLine[ 0 ] );
				String strType = decode( straLine[ 1 ] );

				// Every change to an entity is stored again with put. The map never relies on a
				// fetched object staying tied to its stored value.
				NerEntity nerEntity = hsId2Entity.get( strId );

				if( nerEntity == null )
					nerEntity = new NerEntity( strId );
				else
					nerEntity = new NerEntity( nerEntity );

				nerEntity.types.add( strType );

				hsId2Entity.put( strId, nerEntity );

				i++ ;
				// i counts type rows, not entities. The log shows both, because one entity can
				// have many type rows.
				if( i % 10000 == 0 )
					Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
						"loaded " + StringUtils.beautifyNumber( i ) + " entity types for " + StringUtils.beautifyNumber( hsId2Entity.size() ) + " entities" );
			}// end while each line

			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
				"loaded " + StringUtils.beautifyNumber( i ) + " entity types for " + StringUtils.beautifyNumber( hsId2Entity.size() ) + " entities" );

		}// end read entity types

		// /
		// / read entity labels
		// /
		{
			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "\nstart loading named entity labels" );

			// Closing the CSVReader also closes the previous input reader. Each input is closed
			// before the next one is opened, and the last at the end of the synonym pass.
			csvReader.close( );

			String[] straLine;
			csvReader = new CSVReader( labelsReader, ';' );
			// skip the first line, because csv-files from dbpedia have a header
			csvReader.readNext();

			int i = 0;

			while( ( straLine = csvReader.readNext() ) != null )
			{
				if( straLine.length < 2 )
					continue;

				String strId = decode( straLine[ 0 ] );
				String strLabel = decode( straLine[ 1 ] );

				// Labels for ids without a type row are dropped. When several rows share an id,
				// the last label wins.
				NerEntity nerEntity = hsId2Entity.get( strId );
				if( nerEntity == null )
					continue;

				nerEntity.label = strLabel;

				hsId2Entity.put( strId, nerEntity );

				// Only labels that matched an existing entity are counted.
				i++ ;
				if( i % 10000 == 0 )
					Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
						"loaded " + StringUtils.beautifyNumber( i ) + " entity labels" );

			}// end while each line

			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "loaded " + StringUtils.beautifyNumber( i ) + " entity labels" );

		}// end read entity labels

		// /
		// / read entity abstracts
		// /
		{
			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "\nstart loading named entity abstracts" );

			csvReader.close( );

			String[] straLine;
			csvReader = new CSVReader( abstractsReader, ';' );
			// skip the first line, because csv-files from dbpedia have a header
			csvReader.readNext();

			int i = 0;
			while( ( straLine = csvReader.readNext() ) != null )
			{
				if( straLine.length < 2 )
					continue;

				String strId = decode( straLine[ 0 ] );
				String strDescTerms = decode( straLine[ 1 ] );

				NerEntity nerEntity = hsId2Entity.get( strId );

				// When several abstract rows share an id, the last one wins.
				if( nerEntity == null )
					continue;

				nerEntity.textTrigger = strDescTerms;

				hsId2Entity.put( strId, nerEntity );

				i++ ;
				if( i % 10000 == 0 )
					Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
						"loaded " + StringUtils.beautifyNumber( i ) + " entity abstracts" );

			}// end while each line

			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "loaded " + StringUtils.beautifyNumber( i ) + " entity abstracts" );

		}// end read entity abstracts

		// /
		// / read synonymes
		// /
		{
			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "\nstart loading synonyms" );

			csvReader.close( );

			String[] straLine;
			csvReader = new CSVReader( synonymsReader, ';' );
			// skip the first line, because csv-files from dbpedia have a header
			csvReader.readNext();

			int i = 0;
			while( ( straLine = csvReader.readNext() ) != null )
			{
				if( straLine.length < 2 )
					continue;

				String strId = decode( straLine[ 0 ] );
				String strSynonym = decode( straLine[ 1 ] );

				// Synonym rows are matched on the same id key as the type rows.
				NerEntity nerEntity = hsId2Entity.get( strId );
				if( nerEntity == null )
					continue;

				// The label is null when no label row matched this id. isNiceSynonym then accepts
				// the synonym.
				String strLabel = nerEntity.label;

				if( isNiceSynonym( strLabel, strSynonym ) )
					nerEntity.synonyms.add( strSynonym );

				hsId2Entity.put( strId, nerEntity );

				i++ ;
				if( i % 10000 == 0 )
					Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
						"loaded " + StringUtils.beautifyNumber( i ) + " synonyms" );

			}// end while each line

			Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "loaded " + StringUtils.beautifyNumber( i ) + " synonyms" );

			csvReader.close( );

		}// end read synonymes

		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "start writing" );

		// add all the labels, abstracts, types and synonyms with their ids to the index
		entityRecognizer.startWriting( true );
		int i = 0;
		// The tree map is iterated in ascending id order.
		for( NerEntity entity : hsId2Entity.values() )
		{
			// if there is no label, the entity doesn't make sense
			if( StringUtils.nullOrWhitespace( entity.label ) )
				continue;

			// Entities with an empty id are not indexed.
			if( StringUtils.nullOrWhitespace( entity.id ) )
				continue;

			entityRecognizer.addEntity2Index( entity );
			i++ ;
			if( i % 10000 == 0 )
				Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
					"added " + StringUtils.beautifyNumber( i ) + " entities" );

		}// end for all entities

		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
			"added " + StringUtils.beautifyNumber( i ) + " entities" );

		// Writing is stopped before the recognizer is closed.
		entityRecognizer.stopWriting();

		// close all resources
		entityRecognizer.close();
		// Closing the map also deletes its temporary files.
		db.close();

		StopWatch.stopAndLogDistance( lStartTime, Level.INFO );

		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "finished" );
	}// end create mapdb

	/**
	 * check, if the given synonym is a nice synonym for the given label
	 * 
	 * @param strLabel
	 *            [optional] the string of the labels of the interesting entity. If it is set to null, the synonym is accepted
	 * @param strSynonym
	 * @return
	 */
	protected static boolean isNiceSynonym( String strLabel, String strSynonym )
	{
		boolean bMultiLabel = strLabel != null && strLabel.contains( " " );
		boolean bMultiSynonym = strSynonym.contains( " " );
		// For example, label "United States" has length 13. "US" gives 2/13 ≈ 0.15 and "USA" gives
		// 3/13 ≈ 0.23, so both count as small. A null label yields false here.
		boolean bSmallSynonym = strLabel != null && ( (float) strSynonym.length() / (float) strLabel.length() <= 0.4f );

		// Only a short single-word synonym of a multi-word label is filtered. Every other pairing,
		// including a null label, is accepted.
		if( bMultiLabel && !bMultiSynonym && bSmallSynonym )
		{
			// if it is a short synonym, i filter it only for abbrevation synonyms
			// e.g. acronyms or abbrevations like U.S. or USA
			if( strSynonym.length() < 3 )
				return false;

			Boolean bSynonymIsAbbrevation = false;
			// Only the characters at indices 1 to 4 are examined, so a capital first letter alone
			// does not qualify. "USA" passes on 'S' and "U.S." passes on '.', but "Usa" is
			// rejected.
			for( int i = 1; i < 5; i++ )
			{
				// A synonym shorter than the loop range ends the check early instead of reading
				// past its end.
				if( strSynonym.length( ) <= i )
					break;

				bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase( strSynonym.charAt( i ) ) || strSynonym.charAt( i ) == '.';
			}
			if( bSynonymIsAbbrevation )
				return true;

			return false;

		}// end if synonym is not nice
		else
			return true;
	}// end method

	/**
	 * builds the named entity data from the given input files. Therefor the files are read and passed to the reader based method
	 * 
	 * @param strNamedEntityDataPath
	 *            the path of the mapdb and the indexes
	 * @param strLabelsFileName
	 *            the file with the interesting labels
	 * @param strAbstractsFileName
	 *            the file with the entity abstracts
	 * @param strTypesFileName
	 *            the types of the labels
	 * @param strSynonymsFileName
	 *            the file with the synonyms
	 * @throws Exception
	 */
	public static void createNamedEntityDB( String strNamedEntityDataPath, String strLabelsFileName, String strAbstractsFileName, String strTypesFileName,
		String strSynonymsFileName, String strStopwords4IndexingFileName, String strHighFrqTerms4DisambiguationFileName, String strOpenNLPPosModelFileName,
		String strPosTags4EntitiesFileName, String strEntityTypes4HighFrqTermsFileName ) throws Exception
	{
		// The output path is not checked here. A missing input file name only prints an error and
		// returns, without throwing.
		if( strLabelsFileName == null || strAbstractsFileName == null || strTypesFileName == null || strSynonymsFileName == null
			|| strStopwords4IndexingFileName == null || strHighFrqTerms4DisambiguationFileName == null || strOpenNLPPosModelFileName == null
			|| strPosTags4EntitiesFileName == null || strEntityTypes4HighFrqTermsFileName == null )
		{
			System.err.println( "Error: You have to specify all input files" );
			return;
		}// end if

		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info( "Output file path: \n" + strNamedEntityDataPath );
		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
			"Input file paths:\n" + strLabelsFileName + "\n" + strAbstractsFileName + "\n" + strTypesFileName + "\n" + strSynonymsFileName + "\n"
				+ strStopwords4IndexingFileName + "\n" + strHighFrqTerms4DisambiguationFileName + "\n" + strOpenNLPPosModelFileName + "\n"
				+ strPosTags4EntitiesFileName + "\n" + strEntityTypes4HighFrqTermsFileName + "\n" );
		Logger.getLogger( NamedEntityDataCreator4DbPediaCsv.class.getName() ).info(
			"Current working path: " + new File( "." ).getAbsolutePath() );

		Reader labelsReader;
		// Only a lower-case ".gz" suffix is decompressed. Every input is decoded as UTF-8.
		if( strLabelsFileName.endsWith( ".gz" ) )
			labelsReader = new InputStreamReader( new GZIPInputStream( new FileInputStream( strLabelsFileName ) ), "UTF-8" );
		else
			labelsReader = new InputStreamReader( new FileInputStream( strLabelsFileName ), "UTF-8" );

		Reader abstractsReader;
		if( strAbstractsFileName.endsWith( ".gz" ) )
			abstractsReader = new InputStreamReader( new GZIPInputStream( new FileInputStream( strAbstractsFileName ) ), "UTF-8" );
		else
			abstractsReader = new InputStreamReader( new FileInputStream( strAbstractsFileName ), "UTF-8" );

		Reader typesReader;
		if( strTypesFileName.endsWith( ".gz" ) )
			typesReader = new InputStreamReader( new GZIPInputStream( new FileInputStream( strTypesFileName ) ), "UTF-8" );
		else
			typesReader = new InputStreamReader( new FileInputStream( strTypesFileName ), "UTF-8" );

		Reader synonymsReader;
		if( strSynonymsFileName.endsWith( ".gz" ) )
			synonymsReader = new InputStreamReader( new GZIPInputStream( new FileInputStream( strSynonymsFileName ) ), "UTF-8" );
		else
			synonymsReader = new InputStreamReader( new FileInputStream( strSynonymsFileName ), "UTF-8" );

		// These files are read fully into memory and then written again into the output directory
		// by the reader-based method.
		String strStopwords4Indexing = FileUtils.file2String( strStopwords4IndexingFileName );
		String strHighFrqTerms4Disambiguation = FileUtils.file2String( strHighFrqTerms4DisambiguationFileName );
		byte[] baOpenNLPPosModel = FileUtils.getBytesFromFile( new File( strOpenNLPPosModelFileName ) );
		String strPosTags4Entities = FileUtils.file2String( strPosTags4EntitiesFileName );
		String strEntityTypes4HighFrqTerms = FileUtils.file2String( strEntityTypes4HighFrqTermsFileName );

		// The reader-based method closes all four readers.
		createNamedEntityDB( strNamedEntityDataPath, labelsReader, abstractsReader, typesReader, synonymsReader, strStopwords4Indexing,
			strHighFrqTerms4Disambiguation, baOpenNLPPosModel, strPosTags4Entities, strEntityTypes4HighFrqTerms );

	}// end create mapdb

	public static void main( String[] args ) throws Exception
	{
		String strHelpText = "NamedEntityDataCreator -o <outputDirPath> -l <labelsFileName> -a <abstractsFileName> -t <typesFileName> -sy <synonymsFileName>"
			+ "-si <stopwords4IndexingFileName> -htd <highFrqTerms4DisambiguationFileName> -pm <openNLPPosModelFileName> -pt <posTags4EntitiesFileName> -et <entityTypes4HighFrqTermsFileName>\nOptions:\n"
			+ "  -h/--help: this text\n"
			+ "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be '"
			+ GlobalConstants.strAppBasePath
			+ "' plus the given, relative parameter path"
			+ "\n  -l <labelsFileName> the file with the entity labels"
			+ "\n  -a <abstractsFileName> the file with the entity abstracts"
			+ "\n  -t <typesFileName> the file with the entity types"
			+ "\n  -sy <synonymsFileName> the file with the synonyms"
			+ "\n  -si <stopwords4IndexingFileName> the file with the stopwords that should be used for indexing"
			+ "\n  -htd <highFrqTerms4DisambiguationFileName> the file with the terms (normally language-specific high frequent terms) that should be used for disambiguation"
			+ "\n  -pm <openNLPPosModelFileName> the file with the trained openNLP pos model. Download at http://opennlp.sourceforge.net/models-1.5/"
			+ "\n  -pt <posTags4EntitiesFileName> the file with the pos tags that indicates an entity (e.g. NE, NN for german language)"
			+ "\n  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t"
			+ "\n";

		// Ten options each with one value gives at most 20 arguments.
		if( args.length < 1 || args.length > 20 )
		{
			System.out.println( "invalid count of parameters: " + args.length );
			System.out.println( strHelpText );
			return;
		}// end if

		String strNamedEntityDataPath = null;
		String strLabelsFileName = null;
		String strAbstractsFileName = null;
		String strTypesFileName = null;
		String strSynonymsFileName = null;
		String strStopwords4IndexingFileName = null;
		String strHighFrqTerms4DisambiguationFileName = null;
		String strOpenNLPPosModelFileName = null;
		String strPosTags4EntitiesFileName = null;
		String strEntityTypes4HighFrqTermsFileName = null;

		// read in the parameters
		for( int i = 0; i < args.length; i++ )
		{
			if( "-h".equals( args[ i ] ) || "--help".equals( args[ i ] ) )
			{
				System.out.println( strHelpText );
				return;
			}// end -h
			else if( "-o".equals( args[ i ] ) )
			{
				// An option needs a following value, so i + 2 must not exceed the argument count.
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-o'" + strHelpText );
					return;
				}// end big error check

				strNamedEntityDataPath = args[ i + 1 ];

				// A relative path is resolved against GlobalConstants.strAppBasePath, not the
				// working directory. For example, "-o data" becomes strAppBasePath + "/data".
				if( !( new File( strNamedEntityDataPath ) ).isAbsolute() )
					strNamedEntityDataPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataPath;
			}// end -o
			else if( "-l".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a file name for parameter '-l'" + strHelpText );
					return;
				}// end big error check

				strLabelsFileName = args[ ++i ];
			}// end -l
			else if( "-a".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a file name for parameter '-a'" + strHelpText );
					return;
				}// end big error check

				strAbstractsFileName = args[ ++i ];
			}// end -a
			else if( "-t".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-t'" + strHelpText );
					return;
				}// end big error check

				strTypesFileName = args[ ++i ];
			}// end -t
			else if( "-sy".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-sy'" + strHelpText );
					return;
				}// end big error check

				strSynonymsFileName = args[ ++i ];
			}// end -sy
			else if( "-si".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-si'" + strHelpText );
					return;
				}// end big error check

				strStopwords4IndexingFileName = args[ ++i ];
			}// end -si
			else if( "-htd".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-htd'" + strHelpText );
					return;
				}// end big error check

				strHighFrqTerms4DisambiguationFileName = args[ ++i ];
			}// end -htd
			else if( "-pm".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-pm'" + strHelpText );
					return;
				}// end big error check

				strOpenNLPPosModelFileName = args[ ++i ];
			}// end -pm
			else if( "-pt".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-pt'" + strHelpText );
					return;
				}// end big error check

				strPosTags4EntitiesFileName = args[ ++i ];
			}// end -pt
			else if( "-et".equals( args[ i ] ) )
			{
				if( ( args.length < i + 1 + 1 ) )
				{
					System.out.println( "you must specify a path for parameter '-et'" + strHelpText );
					return;
				}// end big error check

				strEntityTypes4HighFrqTermsFileName = args[ ++i ];
			}// end -et

		}// end for all parameters

		// Options that were not given arrive as null, and the file-name overload checks for them.
		// Arguments that match no option are passed over.
		createNamedEntityDB( strNamedEntityDataPath, strLabelsFileName, strAbstractsFileName, strTypesFileName, strSynonymsFileName,
			strStopwords4IndexingFileName, strHighFrqTerms4DisambiguationFileName, strOpenNLPPosModelFileName, strPosTags4EntitiesFileName,
			strEntityTypes4HighFrqTermsFileName );
	}// end def main
}// end class
