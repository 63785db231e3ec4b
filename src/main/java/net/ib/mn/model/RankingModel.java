/*
 * Pairs a rank number with an IdolModel. Both are fixed at construction, while the section fields
 * stay publicly mutable.
 */
package net.ib.mn.model;

import java.io.Serializable;

/**
 * Java serialization also writes mIdol, so it succeeds only if the referenced IdolModel is
 * serializable.
 */
public class RankingModel implements Serializable{
    private static final long serialVersionUID = 1L;
    private int mRanking;
    private IdolModel mIdol;
    public boolean isSection;
    public long sectionMaxVote;

    public RankingModel(int ranking, IdolModel idol){
        mRanking = ranking;
        mIdol = idol;
    }

    public int getRanking(){
        return mRanking;
    }

    public IdolModel getIdol(){
        return mIdol;
    }
}
