package dfki.km.tweekreco.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.util.Version;

/**
 * Tokenizes with StandardTokenizer, then folds case and accents with ICU and removes stop words.
 * By default it also joins all tokens into one keyword, so a whole label indexes and matches as a
 * single term.
 */
public final class NamedEntityAnalyzer extends StopwordAnalyzerBase
{
   /**
    * Default maximum allowed token length
    */
   public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

   /**
    * This value is also re-applied on every setReader, so a later change reaches components that
    * are already cached.
    */
   protected int m_iMaxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;

   /**
    * Set maximum allowed token length of the tokenizer.
    */
   public void setMaxTokenLength(int length)
   {
      m_iMaxTokenLength = length;
   }

   /**
    * @see #setMaxTokenLength
    */
   public int getMaxTokenLength()
   {
      return m_iMaxTokenLength;
   }

   /**
    * The default stop word set, which is empty and unmodifiable.
    */
   public static CharArraySet STOP_WORDS_SET;

   /**
    * Builds an analyzer with the given stop words.
    * 
    * @param matchVersion
    *           Lucene version to match
    * @param stopWords
    *           stop words
    */
   public NamedEntityAnalyzer(Version matchVersion, CharArraySet stopWords)
   {
      super(matchVersion, stopWords);
   }

   /**
    * Builds an analyzer with the default stop words (
    * {@link #STOP_WORDS_SET}).
    * 
    * @param matchVersion
    *           Lucene version to match
    */
   public NamedEntityAnalyzer(Version matchVersion)
   {
      this(matchVersion, STOP_WORDS_SET);
   }

   static
   {
      // The default stop set is empty, so by default nothing is removed.
      final List<String> stopWords = Arrays.asList();
      final CharArraySet stopSet = new CharArraySet(Version.LUCENE_CURRENT, stopWords, false);
      STOP_WORDS_SET = CharArraySet.unmodifiableSet(stopSet);
   }

   /**
    * When true, the whole input becomes one term. For example, "Die fabelhafte Welt" becomes "die
    * fabelhafte welt".
    */
   protected boolean m_bAllTokens2FatKeyword = true;

   public boolean allTokens2FatKeyword()
   {
      return m_bAllTokens2FatKeyword;
   }

   public NamedEntityAnalyzer setAllTokens2FatKeyword(boolean allTokens2FatKeyword)
   {
      m_bAllTokens2FatKeyword = allTokens2FatKeyword;
      return this;
   }

   /**
    * Creates
    * {@link org.apache.lucene.analysis.Analyzer.TokenStreamComponents}
    * used to tokenize all the text in the provided {@link Reader}.
    * 
    * @return {@link org.apache.lucene.analysis.Analyzer.TokenStreamComponents}
    *         built from an {@link StandardTokenizer} filtered with
    *         {@link StandardFilter}, {@link ICUFoldingFilter},
    *         {@link StopFilter} and optionally {@link AllToKeywordFilter}
    */
   @Override
   protected Analyzer.TokenStreamComponents createComponents(final String fieldName, final Reader reader)
   {
      final StandardTokenizer tokenizer = new StandardTokenizer(reader);
      tokenizer.setMaxTokenLength(m_iMaxTokenLength);
      TokenStream tokenStreamFilter = new StandardFilter(tokenizer);
      TokenStream filter = new ICUFoldingFilter(tokenStreamFilter);
      // StopFilter runs after folding, so stop words must be given in folded form to match,
      // because the set is case sensitive.
      if (stopwords != null)
         filter = new StopFilter(filter, stopwords);

      if (m_bAllTokens2FatKeyword)
         filter = new AllToKeywordFilter(filter);

      return new Analyzer.TokenStreamComponents(tokenizer, filter)
         {
            @Override
            protected void setReader(final Reader reader2) throws IOException
            {
               // Components are reused across calls, so the current maximum length is set again
               // before each new reader.
               tokenizer.setMaxTokenLength(m_iMaxTokenLength);
               super.setReader(reader2);
            }
         };
   }

   /**
    * Joins all tokens of the input stream into one single, space separated token.
    */
   public static class AllToKeywordFilter extends TokenFilter
   {

      private CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
      private PositionIncrementAttribute posAtt = addAttribute(PositionIncrementAttribute.class);

      public AllToKeywordFilter(TokenStream in)
      {
         super(in);
      }

      @Override
      public boolean incrementToken() throws IOException
      {
         // The first call consumes the whole input stream. The next call finds the input exhausted
         // and returns false.
         StringBuilder strbTokensAsKeyword = new StringBuilder();

         while (input.incrementToken())
         {
            // Empty terms are skipped so they add no double spaces.
            if (termAtt.length() == 0)
            {
               clearAttributes();
               continue;
            }

            // Tokens with position increment 0, stacked on the previous position, are dropped,
            // which keeps one form per position.
            if (posAtt.getPositionIncrement() != 0)
            {
               final String value = termAtt.toString();
               strbTokensAsKeyword.append(value).append(' ');
            }

            clearAttributes();
         }
         // Empty input, or input made only of empty or stacked tokens, emits no token at all.
         if (strbTokensAsKeyword.length() > 0)
         {
            // For example, "die fabelhafte welt " becomes "die fabelhafte welt".
            strbTokensAsKeyword = strbTokensAsKeyword.deleteCharAt(strbTokensAsKeyword.length() - 1); // remove
                                                                                                      // trailing
                                                                                                      // space

            termAtt.setEmpty().append(strbTokensAsKeyword);
            return true;
         }
         else
         {
            return false;
         }
      }

      @Override
      public void reset() throws IOException
      {
         input.reset();
      }
   }

}
