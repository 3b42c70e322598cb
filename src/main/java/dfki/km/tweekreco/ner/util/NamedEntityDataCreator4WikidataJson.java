/*
 * Builds a named entity index from a JSON dump of Wikidata items by reading the same dump twice.
 * The first pass maps each item id to its English labels and aliases in a temporary file-backed
 * MapDB tree map held in the static db field. The second pass looks up each item's names, and the
 * names of its P31 type ids, in that map and adds the entity to a NamedEntityRecognizer index with
 * synonyms, description, types and image values. The file-based createNamedEntityDB opens the dump
 * twice and runs both passes in that order, and main turns command-line flags into its arguments.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Builds the named entity index from a Wikidata JSON dump in two passes: the first pass collects the english
 * names of every id into a temporary MapDB, the second pass writes the entities together with their type names
 * into the index.
 */
public class NamedEntityDataCreator4WikidataJson {

    /**
     * Opened by createNamedEntityDBHelper and read and closed by the stream-taking
     * createNamedEntityDB, so the helper has to run first in the same JVM or the second pass finds
     * no map.
     */
    private static DB db;

    /**
     * First pass: reads every item of the dump and stores its English names under its id in the
     * temporary map, so the second pass can resolve type ids such as "Q5" to readable names
     * whatever order the items come in. The text arguments are accepted but not read here.
     */
    public static void createNamedEntityDBHelper
        (String strNamedEntityDBPath, InputStream jsonInputStream,
         String strStopwords4Indexing, String strHighFrqTerms4Disambiguation, byte[] baOpenNLPPosModel,
         String strPosTags4Entities, String strEntityTypes4HighFrqTerms) throws Exception {

        final long lStartTime = System.currentTimeMillis();
        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Named entity data path: "+strNamedEntityDBPath);

        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("copy file contents to disk");
        // The temporary MapDB file is created inside this directory, so it has to exist before
        // DBMaker runs.
        new File(strNamedEntityDBPath).mkdirs();

        //////////////////////////////////////////////    read entities

        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading named entity types (reading and writing)");
        // A ValueBox holds the counter because the anonymous handler below can only capture
        // effectively final locals and cannot reassign an int.
        final ValueBox<Integer> iBox = new ValueBox<Integer>(0);

        // The store lives only for the build: its files are deleted when db is closed, writes are
        // asynchronous and without transactions, and memory-mapped files are used where the
        // platform supports them.
        db = DBMaker.newFileDB(new File(strNamedEntityDBPath+"/tempMapDbRemoveMeIfYouSeeMe"))
                .closeOnJvmShutdown()
                .asyncWriteEnable()
                .deleteFilesAfterClose()
                .transactionDisable()
                .mmapFileEnableIfSupported()
                .make();

        // The same map name is fetched again in the second pass, which is how both passes share
        // the id-to-names data.
        final Map<String, Collection<String>> hsId2Names = db.getTreeMap("id2names");

        // With attribute paths enabled, every value is keyed by its JSON path, such as "$[0].id",
        // and handleMetadata is called once per top-level item.
        new JsonObjectParser().setShowHandledMetadata(false).setSkipValuesBeyondExtractPathHops(3)
            .setAttPathsInsteadOfAttNames(true)
            .parse(jsonInputStream, new JsonObjectParser.JsonObjectHandler ()
            {
                public void handleMetadata(MultiValueTreeMap<String, String> hsAttName2Value) throws Exception {

                // Objects without an id carry no entity and are skipped.
                String id = hsAttName2Value.getFirst("$[0].id");
                if (id == null) {
                    return;
                }

                Collection<String> colAliases = hsAttName2Value.remove("$[0].aliases.en[0].value");
                Collection<String> colLabels = hsAttName2Value.remove("$[0].labels.en.value");

                // Labels come first and aliases are appended after them, so the first element is
                // the label whenever one exists; the second pass relies on this order when it
                // picks the first name as the entity label. Example: label "Berlin" plus alias
                // "Berlin, Germany" is stored as ["Berlin", "Berlin, Germany"].
                Collection<String> names = colLabels==null ? colAliases : colLabels;

                if (colAliases!=null && colLabels!=null) {
                    names.addAll(colAliases);
                }

                // An item with neither an English label nor an English alias gets no entry, and
                // the second pass will skip it too.
                if (names == null) {
                    return;
                }

                hsId2Names.put(id, names);

                iBox.setValue(iBox.getValue() + 1);
                // Progress is logged every 10,000 stored items, counting only items that got
                // names.
                if (iBox.getValue() % 10000 == 0) {
                    Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
                }
            }
        });



                // Logs the final count, which includes the items after the last multiple of
                // 10,000.
                Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");

        StopWatch.stopAndLogDistance(lStartTime, Level.INFO);
        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("finished");
    }

    /**
     * Second pass: must get a fresh stream over the same dump and needs db opened by
     * createNamedEntityDBHelper. Every item that had names in the first pass becomes one index
     * entry; afterwards the recognizer is closed and db is closed, which deletes the temporary
     * map.
     */
    public static void createNamedEntityDB
        (String strNamedEntityDBPath, InputStream jsonInputStream,
         String strStopwords4Indexing, String strHighFrqTerms4Disambiguation, byte[] baOpenNLPPosModel,
         String strPosTags4Entities, String strEntityTypes4HighFrqTerms) throws Exception {
                
        final long lStartTime = System.currentTimeMillis();
        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Named entity data path: "+strNamedEntityDBPath);

        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("copy file contents to disk");
        new File(strNamedEntityDBPath).mkdirs();
        // The five inputs are written into the output directory before the recognizer is built on
        // that same directory.
        FileUtils.string2File(strStopwords4Indexing, strNamedEntityDBPath+"/stopwords4Indexing.txt");
        FileUtils.string2File(strHighFrqTerms4Disambiguation, strNamedEntityDBPath+"/highFrqTerms4Disambiguation.txt");
        FileUtils.bytes2File(baOpenNLPPosModel, strNamedEntityDBPath+"/openNLPPosModel.bin");
        FileUtils.string2File(strPosTags4Entities, strNamedEntityDBPath+"/posTags4Entities.txt");
        FileUtils.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath+"/entityTypes4HighFrqTerms.txt");
                
        final NamedEntityRecognizer entityRecognizer = new NamedEntityRecognizer(strNamedEntityDBPath);

        //////////////////////////////////////////////    read entities

        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("\nstart loading named entity types (reading and writing)");
        final ValueBox<Integer> iBox = new ValueBox<Integer>(0);

        // Returns the map filled in the first pass; in this pass it is only read.
        final Map<String, Collection<String>> hsId2Names = db.getTreeMap("id2names");


        // Opens the writing phase that spans all addEntity2Index calls below and ends with
        // stopWriting after the parse.
        entityRecognizer.startWriting(true);

        // The claim paths read in this pass are nested deeper than the label and alias paths of
        // the first pass, which uses a hop limit of 3.
        new JsonObjectParser().setShowHandledMetadata(false).setSkipValuesBeyondExtractPathHops(5)
                .setAttPathsInsteadOfAttNames(true)
                .parse(jsonInputStream, new JsonObjectParser.JsonObjectHandler ()
                {
                    public void handleMetadata(MultiValueTreeMap<String, String> hsAttName2Value) throws Exception {

                        String id = hsAttName2Value.getFirst("$[0].id");
                        if (id == null) {
                            return;
                        }

                        // Items without names from the first pass are skipped, so only named items
                        // reach the index.
                        Collection<String> colNames = hsId2Names.get(id);
                        if (colNames == null) {
                            return;
                        }

                        Collection<String> colTypes = new LinkedList<String>();
                        LinkedList<String> l;
                        // The cast expects the multi-value map to hold its values in a LinkedList.
                        // removeFirst drains it and each numeric id gets the "Q" prefix used by
                        // item ids, e.g. numeric id 5 becomes "Q5", which matches the keys stored
                        // in the first pass.
                        if((l = (LinkedList<String>) hsAttName2Value.remove("$[0].claims.P31[0].mainsnak.datavalue.value.numeric-id")) != null) {
                            int size = l.size();
                            for (int i = 0; i<size; i++) {
                                colTypes.add("Q" + l.removeFirst());
                            }
                        }

                        // Only the first claim of P18 and the English description are read; remove
                        // takes the values out of the parsed map.
                        Collection<String> colImages = hsAttName2Value.remove("$[0].claims.P18[0].mainsnak.datavalue.value");
                        Collection<String> colDescriptions = hsAttName2Value.remove("$[0].descriptions.en.value");

                        MultiValueHashMap<String, String> hashMap = new MultiValueHashMap<String, String>();

                        Collection<String> colTypeNames = new LinkedList<String>();
                        // Type names are looked up in the same id-to-names map; a type id without
                        // names adds nothing here but stays in colTypes, which is passed to the
                        // index unchanged.
                        if (!colTypes.isEmpty()) {
                            Collection<String> n;
                            String strId;
                            for (Iterator<String> iterator = colTypes.iterator(); iterator.hasNext(); ) {
                                strId = iterator.next();
                                n = hsId2Names.get(strId);
                                if (n != null) {
                                    colTypeNames.addAll(n);
                                }
                            }
                        }

                        // colNames is never null here because of the check above; every name, the
                        // future label included, goes into the tokenized label field.
                        if (colNames!=null) {
                            for (Iterator<String> iterator = colNames.iterator(); iterator.hasNext(); ) {
                                String str = iterator.next();
                                hashMap.add("labelTokenized", str);
                            }
                        }
                        // All names of every type become typeName values, e.g. a type whose stored
                        // names are "human" and "person" adds two values.
                        if (!colTypeNames.isEmpty()) {
                            for (Iterator<String> iterator = colTypeNames.iterator(); iterator.hasNext(); ) {
                                String str = iterator.next();
                                hashMap.add("typeName", str);
                            }
                        }

                        // Each image value is stored as it appears in the claim.
                        if (colImages!=null) {
                            for (Iterator<String> iterator = colImages.iterator(); iterator.hasNext(); ) {
                                String str = iterator.next();
                                hashMap.add("image", str);
                            }
                        }

                        // The first name becomes the label and is removed from a copy, so the map
                        // keeps all names for the type names of other items. colNames then holds
                        // only the remaining names, which are passed on as synonyms.
                        colNames = new LinkedList<String>(colNames);
                        Iterator<String> itNames = colNames.iterator();
                        String strLabel = itNames.next();
                        itNames.remove();
                        // Items without an English description get an empty description; otherwise
                        // only its first value is used.
                        String strDescription = "";
                        if (colDescriptions!=null) {
                            strDescription = colDescriptions.iterator().next();
                        }

                        // The label goes in alone, the remaining names as synonyms, the "Q" type
                        // ids as types, and the extra fields labelTokenized, typeName and image in
                        // hashMap.
                        entityRecognizer.addEntity2Index(id, strLabel, colNames, strDescription, colTypes, hashMap);

                        iBox.setValue(iBox.getValue() + 1);
                        // Same 10,000-item progress logging as in the first pass, now counting
                        // indexed entities.
                        if (iBox.getValue() % 10000 == 0) {
                            Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
                        }
                    }
                });




        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("added "+StringUtils.beautifyNumber(iBox.getValue())+" entities");

        // The writing phase is closed before the recognizer itself, and db last, since the handler
        // reads the map until the parse ends.
        entityRecognizer.stopWriting();
        entityRecognizer.close();
        db.close();

        StopWatch.stopAndLogDistance(lStartTime, Level.INFO);
        Logger.getLogger(NamedEntityDataCreator.class.getName()).info("finished");
    }

    /**
     * Tries to guarantee that no bad synonyms are added.
     */
    protected static boolean isNiceSynonym(String strLabel, String strSynonym) {
        boolean bMultiLabel = strLabel.contains(" ");
        boolean bMultiSynonym = strSynonym.contains(" ");
        // Ratio of synonym length to label length, e.g. 3 / 13 = 0.23 for a 3-letter synonym of a
        // 13-letter label. An empty label has no space, so it always ends in the final true branch
        // whatever the ratio.
        boolean bSmallSynonym = (float)strSynonym.length() / strLabel.length() <= 0.4f;

        // Only a single-word synonym at most 40 percent as long as a multi-word label is tested
        // further; every other pair is accepted.
        if (bMultiLabel && !bMultiSynonym && bSmallSynonym) {
            // just take synonyms into account that might be an abbreviation
            if (strSynonym.length() < 3) {
                // Synonyms of one or two characters in this case are rejected outright.
                return false;
            }

            Boolean bSynonymIsAbbrevation = false;

            // Looks at characters 1 to 4 only, never the first one, and at most up to the
            // synonym's end. Example: "NYC" for label "New York City" has 'Y' at index 1 and is
            // accepted; "Nyc" has only lower-case letters there and is rejected; "N.Y" is accepted
            // because of the dot.
            for (int i=1;i<5 && strSynonym.length()>i;i++) {
                bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i)=='.';
            }

            if (bSynonymIsAbbrevation) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Entry point for files: opens the dump twice, because each pass consumes its stream to the
     * end, reads the five auxiliary files into memory and runs the two passes in the order the
     * shared db needs.
     */
    public static void createNamedEntityDB
            (String strNamedEntityDataPath,
             String strJsonInputFileName,
             String strStopwords4IndexingFileName,
             String strHighFrqTerms4DisambiguationFileName,
             String strOpenNLPPosModelFileName,
             String strPosTags4EntitiesFileName,
             String strEntityTypes4HighFrqTermsFileName) throws Exception {

            // Every input file name is required; the output path is not part of this check.
            if (strJsonInputFileName == null || strStopwords4IndexingFileName == null
                    || strHighFrqTerms4DisambiguationFileName == null || strOpenNLPPosModelFileName == null
                    || strPosTags4EntitiesFileName == null || strEntityTypes4HighFrqTermsFileName == null) {
                System.err.println("Error: You have to specify all input files");
                return;
            }

            Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Output file path: \n"+strNamedEntityDataPath);
            Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Input file path:\n" + strJsonInputFileName +
                    "\n" + strStopwords4IndexingFileName+ "\n"+strHighFrqTerms4DisambiguationFileName+"\n"+strOpenNLPPosModelFileName+
                    "\n"+strPosTags4EntitiesFileName+"\n"+strEntityTypes4HighFrqTermsFileName+"\n");
            Logger.getLogger(NamedEntityDataCreator.class.getName()).info("Current working path: "+new File(".").getAbsolutePath());

            InputStream jsonInputStream;
            InputStream jsonInputStream2;
            // A ".gz" suffix alone chooses GZIP decompression; any other name is read as plain
            // JSON.
            if (strJsonInputFileName.endsWith(".gz")) {
                jsonInputStream = new GZIPInputStream(new FileInputStream(strJsonInputFileName));
                jsonInputStream2 = new GZIPInputStream(new FileInputStream(strJsonInputFileName));
            } else {
                jsonInputStream = new FileInputStream(strJsonInputFileName);
                jsonInputStream2 = new FileInputStream(strJsonInputFileName);
            }
            // Text files are read whole into strings and the POS model into a byte array, in the
            // form the second pass writes them out again.
            String strStopwords4Indexing = FileUtils.file2String(strStopwords4IndexingFileName);
            String strHighFrqTerms4Disambiguation = FileUtils.file2String(strHighFrqTerms4DisambiguationFileName);
            byte[] baOpenNLPPosModel = FileUtils.getBytesFromFile(new File(strOpenNLPPosModelFileName));
            String strPosTags4Entities = FileUtils.file2String(strPosTags4EntitiesFileName);
            String strEntityTypes4HighFrqTerms = FileUtils.file2String(strEntityTypes4HighFrqTermsFileName);

            // The first pass has to finish before the second starts, since it opens db and fills
            // the id-to-names map the second pass reads.
            createNamedEntityDBHelper(strNamedEntityDataPath, jsonInputStream,
                    strStopwords4Indexing,strHighFrqTerms4Disambiguation,baOpenNLPPosModel,
                    strPosTags4Entities,strEntityTypes4HighFrqTerms);
            createNamedEntityDB(strNamedEntityDataPath, jsonInputStream2,
                    strStopwords4Indexing,strHighFrqTerms4Disambiguation,baOpenNLPPosModel,
                    strPosTags4Entities,strEntityTypes4HighFrqTerms);


    }

    
    
    
    /**
     * Turns flags into file names and calls the file-based createNamedEntityDB; a flag that is
     * missing leaves its name null, which that method rejects with an error message.
     */
    public static void main(String[] args) throws Exception {
        String strHelpText = "NamedEntityDataCreator4Json -o <outputDirPath> -i <inputFilePath>"+
                "-si <stopwords4IndexingFileName> -htd <highFrqTerms4DisambiguationFileName> " +
                "-pm <openNLPPosModelFileName> -pt <posTags4EntitiesFileName> -et <entityTypes4HighFrqTermsFileName>\n"
                +"Options:\n" +
                "  -h/--help: this text\n"+
                "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be '"+GlobalConstants.strAppBasePath
                    +"' plus the given, relative parameter path\n"+
                "  -i <inputFilePath> the file with the json entities to import"+
                "\n  -si <stopwords4IndexingFileName> the file with the stopwords that should be used for indexing"+
                "\n  -htd <highFrqTerms4DisambiguationFileName> the file with the terms (normally language-specific high frequent terms) that should be used for disambiguation"+
                "\n  -pm <openNLPPosModelFileName> the file with the trained openNLP pos model. Download at http://opennlp.sourceforge.net/models-1.5/"+
                "\n  -pt <posTags4EntitiesFileName> the file with the pos tags that indicates an entity (e.g. NE, NN for german language)"+
                "\n  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t"+
                "\n"+
                "\n"+
                "Example entity json file:\n"+
                    "\n"+
                "[\n"+
                "{\n"+
                "    \"id\":\"bla\",\n"+
                "    \"label\":\"Kanne\",\n"+
                "    \"synonyms\":[\"Teekanne\", \"Kaffeekanne\", \"Gie\u00dfkanne\", \"\u00d6lkanne\"],\n"+
                "    \"description\":\"Eine Kanne ist ein Gef\u00e4\u00df in dem in der Regel Fl\u00fcssigkeiten ausgegossen werden. In der Regel ist diese nicht zu verschlie\u00dfen, weshalb die Aufbewahrung darin nicht so g\u00fcnstig ist.\",\n"+
                "    \"material\":\"ein bleliebiges Material\",\n"+
                "    \"durchsichtig\": \"kommt drauf an\"\n"+
                "},\n" +
                "{\n" +
                "    \"id\":\"bla1\",\n"+
                "    \"label\":\"Fenster\",\n"+
                "    \"synonyms\":[\"Guckloch\"],\n"+
                "    \"description\":\"Ein Fenster ist in einer Wand zum raus - aber weniger zum reinschauen.\",\n"+
                "    \"material\":\"Glas\",\n"+
                "    \"durchsichtig\": \"immer\"\n"+
                "}\n"+
                "]\n\n";

        System.out.println("before if");
        // Seven flags with one value each make at most 14 arguments; with no arguments or more
        // than 14 nothing happens.
        if (args.length >= 1 && args.length <= 14) {
            String strNamedEntityDataOutputPath = null;
            String strJsonInputFileName = null;
            String strStopwords4IndexingFileName = null;
            String strHighFrqTerms4DisambiguationFileName = null;
            String strOpenNLPPosModelFileName = null;
            String strPosTags4EntitiesFileName = null;
            String strEntityTypes4HighFrqTermsFileName = null;

            System.out.println("before loop");
            for(int i = 0; i < args.length; i++) {

                // Help wins as soon as it is reached: the text is printed and nothing is built.
                if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                    System.out.println(strHelpText);
                    return;
                }

                if ("-o".equals(args[i])) {
                    // The flag needs a value after it: for two arguments with "-o" at index 1, 2 <
                    // 3 and the usage message is printed.
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a path for parameter '-o'"+strHelpText);
                        return;
                    }
                    strNamedEntityDataOutputPath = args[i+1];

                    // A relative output path is taken under GlobalConstants.strAppBasePath instead
                    // of the working directory, as the help text says.
                    if (!new File(strNamedEntityDataOutputPath).isAbsolute()) {
                        strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataOutputPath;
                    }

                } else if ("-i".equals(args[i])) {
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a file name for parameter '-i'"+strHelpText);
                        return;
                    }
                    strJsonInputFileName = args[i+1];
                    // Skips the value just consumed so it is not read as a flag; the same holds
                    // for the following branches.
                    i++;

                } else if ("-si".equals(args[i])) {
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a path for parameter '-si'"+strHelpText);
                        return;
                    }
                    strStopwords4IndexingFileName = args[i + 1];
                    i++;
                } else if ("-htd".equals(args[i])) {
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a path for parameter '-htd'"+strHelpText);
                        return;
                    }
                    strHighFrqTerms4DisambiguationFileName = args[i + 1];
                    i++;
                } else if ("-pm".equals(args[i])) {
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a path for parameter '-pm'"+strHelpText);
                        return;
                    }
                    strOpenNLPPosModelFileName = args[i + 1];
                    i++;
                } else if ("-pt".equals(args[i])) {
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a path for parameter '-pt'"+strHelpText);
                        return;
                    }
                    strPosTags4EntitiesFileName= args[i + 1];
                    i++;
                } else if ("-et".equals(args[i])) {
                    if(args.length < i+1+1) {
                        System.out.println("you must specify a path for parameter '-et'"+strHelpText);
                        return;
                    }
                    strEntityTypes4HighFrqTermsFileName = args[i + 1];
                    i++;
                }
            }

            // Unknown arguments were ignored by the loop, so only the recognized flags reach this
            // call.
            createNamedEntityDB(strNamedEntityDataOutputPath, strJsonInputFileName,
                    strStopwords4IndexingFileName, strHighFrqTerms4DisambiguationFileName, strOpenNLPPosModelFileName,
                    strPosTags4EntitiesFileName, strEntityTypes4HighFrqTermsFileName);
        }

    }
}
