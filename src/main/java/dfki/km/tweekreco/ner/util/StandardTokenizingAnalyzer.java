package dfki.km.tweekreco.ner.util;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Analyzer built from a {@link StandardTokenizer} and a {@link StandardFilter}, optionally followed by an
 * {@link ICUFoldingFilter} for lowercasing and simple normalization.
 */
public final class StandardTokenizingAnalyzer  extends Analyzer
{
    /** Default maximum allowed token length */
    public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

    protected int m_iMaxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;

    protected Version matchVersion = null;

    protected boolean bToLowerCaseAndSimpleNormalization = false;

    public boolean toLowerCaseAndSimpleNormalization() {
        return bToLowerCaseAndSimpleNormalization;
    }

    public void setbToLowerCaseAndSimpleNormalization(boolean bToLowerCaseAndSimpleNormalization) {
        this.bToLowerCaseAndSimpleNormalization = bToLowerCaseAndSimpleNormalization;
    }

    /** 
     * Creates a new analyzer without lowercasing and normalization.
     * @param matchVersion Lucene version to match
     */
    public StandardTokenizingAnalyzer(Version matchVersion) {
      super();
      this.matchVersion = matchVersion;
    }

    /**
     * The flag decides whether ICU folding is added for all token streams created afterwards.
     */
    public StandardTokenizingAnalyzer(boolean bToLowerCaseAndSimpleNormalization, Version matchVersion) {
        super();
        this.matchVersion = matchVersion;
        this.bToLowerCaseAndSimpleNormalization = bToLowerCaseAndSimpleNormalization;
    }

    /**
     * Set maximum allowed token length. This setting takes effect for token streams
     * that are created or get a new reader afterwards.
     */
    public void setMaxTokenLength(int length) {
      m_iMaxTokenLength = length;
    }

    /**
     * @see #setMaxTokenLength
     */
    public int getMaxTokenLength() {
      return m_iMaxTokenLength;
    }
    
    @Override
    protected TokenStreamComponents createComponents(String fieldName, final Reader reader) {
      // matchVersion is passed to both the tokenizer and StandardFilter. With the one-argument
      // constructor it is the given version, and it is never defaulted here.
      final StandardTokenizer tokenizer = new StandardTokenizer(matchVersion, reader);
      tokenizer.setMaxTokenLength(m_iMaxTokenLength);
      TokenStream tokenStreamFilter = new StandardFilter(matchVersion, tokenizer);
      // Folding runs after StandardFilter and only when the flag was set before the components
      // were created. Components that already exist keep their chain.
      if (bToLowerCaseAndSimpleNormalization){
          tokenStreamFilter = new ICUFoldingFilter(tokenStreamFilter);
      }

      return new TokenStreamComponents(tokenizer, tokenStreamFilter) {
        @Override
        protected void setReader(final Reader reader) throws IOException {
          // Reapplies the current length on every reset, so setMaxTokenLength also affects reused
          // token streams and not only new ones.
          tokenizer.setMaxTokenLength(StandardTokenizingAnalyzer.this.m_iMaxTokenLength);
          super.setReader(reader);
        }
      };
    }
}
