/*
 * Static helpers over a Lucene index: term queries that fetch the single document expected for an
 * ID term or up to a limit of matches, a way to run text through an Analyzer into a capped list of
 * token strings, and a way to rebuild field types on a document read back from an index. Each
 * lookup wraps IOException in RuntimeException, so callers deal with no checked exceptions.
 * DynamicFieldType adds chainable setters over FieldType that return the same instance and end
 * with freezeSugar. TextWithTermVectorOffsetsField uses it to build text fields that keep term
 * vectors with offsets.
 */
package dfki.km.tweekreco.ner.util;

import de.dfki.inquisition.collections.TwoValuesBox;
import de.dfki.inquisition.lucene.FieldConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class LuceneUtilz {
	/**
	 * Returns all stored fields of the one document holding the term, null when none holds it, and
	 * throws IllegalStateException when several do.
	 */
	public static Document getUniqueDocWithTerm( Term idTerm2search, IndexSearcher indexSearcher ){
		
		try {
			
	    	// Asking for one hit is enough because totalHits still counts every match, so a
	    	// duplicated ID is caught below. For example, two documents with the term give
	    	// totalHits 2 and the exception, even though only one ScoreDoc comes back.
	    	TopDocs topDocs = indexSearcher.search( new TermQuery( idTerm2search ), 1 );
	    	if( topDocs.totalHits == 0 )
	    		return null;
	    	if( topDocs.totalHits > 1 )
	    		throw new IllegalStateException( "multiple document entries for ID term search" );
	    	int doc = topDocs.scoreDocs[0].doc;
	    	return indexSearcher.doc( doc );
		}
		catch( IOException e  ){
			throw new RuntimeException( e );
		}
	}
		
	public static List<String> analyzeText( final String strFieldName, final String strText, final Analyzer analyzer, final int iMaxResults ){
		try{
			LinkedList<String> llTokenStrings = new LinkedList<String>();
			// The token stream needs reset before incrementToken and end and close after the loop,
			// which is why the calls come in this order.
			TokenStream tokenstream = analyzer.tokenStream( strFieldName, strText );
			CharTermAttribute termAtt = tokenstream.addAttribute(CharTermAttribute.class);
			tokenstream.reset();
			    	    
		    // Stops at iMaxResults tokens or when the stream runs out, whichever comes first. With
		    // iMaxResults 3 and an analyzer yielding five tokens, only the first three are kept;
		    // with 0, the list is empty. termAtt is refilled on each step, so its text is copied
		    // out per token.
		    for( int i=0; i<iMaxResults && tokenstream.incrementToken(); i++ ) 
		    	llTokenStrings.add( termAtt.toString() );
		    
		    tokenstream.end();
		    tokenstream.close();
		    return llTokenStrings;
		}
		catch( Exception e ){
			throw new RuntimeException( e );
		}
	}

	/**
	 * The document with the term, loaded with fields2load, and its document number; null when no
	 * document has the term.
	 */
	public static TwoValuesBox<Document, Integer> getUniqueDocWithTerm( Term idTerm2search, IndexSearcher indexSearcher, Set<String> fields2load ){
		
		try {
			
	    	TopDocs topDocs = indexSearcher.search( new TermQuery( idTerm2search ), 1 );
	    	if( topDocs.totalHits == 0 )
	    		return null;
	    	if( topDocs.totalHits > 1 )
	    		throw new IllegalStateException( "multiple document entries for ID term search" );
	    	int doc = topDocs.scoreDocs[0].doc;
	    	// fields2load limits which stored fields are loaded, and the document number is
	    	// returned with them so the caller can refer to the hit itself.
	    	return new TwoValuesBox<Document, Integer>( indexSearcher.doc( doc, fields2load ), doc );
		}
		catch( IOException e  ){
			throw new RuntimeException( e );
		}
	}

	/**
	 * A document read back from an index holds its fields as stored-only fields. This gives each
	 * field with a text value the type that fieldConfig configures for it again, in place, so the
	 * document can be added to an index anew; other fields stay as they are.
	 */
	public static void reInsertStoredFieldTypes( Document doc, FieldConfig fieldConfig ){
		// Copying first keeps the fields after the document's own list is cleared, and re-adding
		// them in loop order keeps their original order.
		List<IndexableField> lFields = new ArrayList<IndexableField>( doc.getFields() );
		doc.getFields().clear();
		for( IndexableField field : lFields ){
			// Only fields with a string value and no numeric value are rebuilt through
			// fieldConfig; numeric and binary fields go back unchanged.
			if( field.numericValue() == null && field.stringValue() != null )
				doc.add( fieldConfig.createField( field.name(), field.stringValue() ) );
			else
				doc.add( field );
		}
	}

	public static List<Document> getDocsWithTerm( Term term2search, int iMaxResults, IndexSearcher indexSearcher, Set<String> fields2load ){		
		try {
			LinkedList<Document> llDocs = new LinkedList<Document>();
	    	// At most iMaxResults hits come back, in score order; the list is shorter when fewer
	    	// documents match and empty when none do.
	    	TopDocs topDocs = indexSearcher.search( new TermQuery( term2search ), iMaxResults );
	    	for( int i=0; i<topDocs.scoreDocs.length; i++ ){
		    	int doc = topDocs.scoreDocs[i].doc;
		    	llDocs.add( indexSearcher.doc( doc, fields2load ) );	    		
	    	}
	    	return llDocs;
	    }
		catch( IOException e  ){
			throw new RuntimeException( e );
		}
	}
	
	public static class TextWithTermVectorOffsetsField extends Field{
		public TextWithTermVectorOffsetsField( String name, String value ){
			// The stored text type is copied rather than changed, because the library constant is
			// frozen; the copy is frozen too before the field gets it.
			super( name, value, 
			       new LuceneUtilz.DynamicFieldType( TextField.TYPE_STORED ).
			    	   setStoreTermVectorsSugar( true ).
			    	   setStoreTermVectorOffsetsSugar( true ).
			    	   freezeSugar() );			
		}
		
		public TextWithTermVectorOffsetsField( String name, String value, Field.Store stored ){
			super( name, value, 
				       new LuceneUtilz.DynamicFieldType( stored==Field.Store.YES ? TextField.TYPE_STORED : TextField.TYPE_NOT_STORED ).
				    	   setStoreTermVectorsSugar( true ).
				    	   setStoreTermVectorOffsetsSugar( true ).
				    	   freezeSugar() );			
		}
	}
	
	public static class DynamicFieldType extends FieldType{
		/**
		 * Stored and indexed as one untokenized term, like a StringField.
		 */
		public static final DynamicFieldType keywordFieldType = new DynamicFieldType().setIndexedSugar( true ).setStoredSugar( true ).
			setTokenizedSugar( false ).setOmitNormsSugar( true ).setIndexOptionsSugar( FieldInfo.IndexOptions.DOCS_ONLY ).freezeSugar();

		public DynamicFieldType(){
			super();
		}
		
		public DynamicFieldType( FieldType ref ){
			super( ref );
		}
		
	    /**
	     * After this, the FieldType setters reject further changes, so every setter call must come
	     * before it.
	     */
	    public DynamicFieldType freezeSugar() {
	        super.freeze();
	        return this;
	    }

	    public DynamicFieldType setIndexedSugar( boolean value ){
	    	super.setIndexed( value );
	    	return this;
	    }

	    public DynamicFieldType setStoredSugar( boolean value ){
	    	super.setStored( value );
	    	return this;
	    }

	    public DynamicFieldType setTokenizedSugar( boolean value ){
	    	super.setTokenized( value );
	    	return this;
	    }

	    public DynamicFieldType setStoreTermVectorsSugar( boolean value ){
	    	super.setStoreTermVectors( value );
	    	return this;
	    }

	    public DynamicFieldType setStoreTermVectorOffsetsSugar( boolean value ){
	    	super.setStoreTermVectorOffsets( value );
	    	return this;
	    }

	    public DynamicFieldType setStoreTermVectorPositionsSugar( boolean value ){
	    	super.setStoreTermVectorPositions( value );
	    	return this;
	    }

	    public DynamicFieldType setStoreTermVectorPayloadsSugar( boolean value ){
	    	super.setStoreTermVectorPayloads( value );
	    	return this;
	    }

	    public DynamicFieldType setOmitNormsSugar( boolean value ){
	    	super.setOmitNorms( value );
	    	return this;
	    }

	    public DynamicFieldType setIndexOptionsSugar( FieldInfo.IndexOptions value ){
	    	super.setIndexOptions( value );
	    	return this;
	    }

	    public DynamicFieldType setNumericTypeSugar( FieldType.NumericType type ){
	    	super.setNumericType( type );
	    	return this;
	    }

	    public DynamicFieldType setNumericPrecisionStepSugar( int precisionStep ){
	    	super.setNumericPrecisionStep( precisionStep );
	    	return this;
	    }

	    public DynamicFieldType setDocValueTypeSugar( FieldInfo.DocValuesType type ){
	    	super.setDocValueType( type );
	    	return this;
	    }
	}

}
