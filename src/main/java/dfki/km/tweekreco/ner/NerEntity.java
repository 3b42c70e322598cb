/*
 * Holds an entity found by recognition: the Entity data plus a match score, the text that produced
 * the match and its textTriggerTermPOS value. Instances order by falling score, and ties are
 * broken by id.
 */
package dfki.km.tweekreco.ner;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class NerEntity extends Entity implements  Serializable, Comparable<NerEntity>
{
	private static final long	serialVersionUID	= 1334795226689152608L;
	
	/**
	 * Stays 0 for the no-argument and id constructors, which places those entities after any with
	 * a positive score.
	 */
	public float 				score = 0f;
	public String 				textTrigger; 
	public String				textTriggerTermPOS;

	public NerEntity()
    {
    }

    public NerEntity(String id)
    {
	    super(id);
    }

	public NerEntity(Entity templateEntity, String textTrigger, float score)
    {
		// textTriggerTermPOS stays null here; only the copy constructor below sets it.
		super (templateEntity.id, templateEntity.label, templateEntity.synonyms, templateEntity.types);
		this.textTrigger = textTrigger;
		this.score = score;
    }

	public NerEntity(NerEntity templateEntity)
    {
		super (templateEntity.id, templateEntity.label, templateEntity.synonyms, templateEntity.types);
		this.textTrigger = templateEntity.textTrigger;
		this.textTriggerTermPOS = templateEntity.textTriggerTermPOS;
		this.score = templateEntity.score;
    }

	public NerEntity (String id, String label, Collection<String> synonyms, Collection<String> types, String textTrigger, float score)
	{
		super(id, label, synonyms, types);
		this.textTrigger = textTrigger;
		this.score = score;
	}	

    @Override
    public String toString()
    {
	    return label + "(" + synonyms + ") - " + id + "(" + Arrays.asList(types) + ", from '" + textTrigger + "'(" + textTriggerTermPOS + "), score " + score + ")";
    }

	@Override
    public int compareTo(NerEntity o)
    {
		// Equal entities (same id) compare as 0; unequal ones with the same score are ordered by
		// id, so a sorted set keeps both.
		if (this.equals(o))
			return 0;
	    // The arguments are swapped so higher scores sort first: a score of 0.9 comes before 0.5.
	    int iScoreOrder = Float.compare(o.score, score);
	    return iScoreOrder != 0 ? iScoreOrder : id.compareTo(o.id);
    }
}
