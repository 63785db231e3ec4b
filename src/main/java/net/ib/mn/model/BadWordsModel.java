/*
 * Holds a word with its type and exc array, in public fields that getters also return.
 */
package net.ib.mn.model;

public class BadWordsModel {
    public String type;
    public Object[] exc;
    public String word;

    public String getType() {
        return this.type;
    }
    public Object[] getExc() {
        return this.exc;
    }
    public String getWord() {
        return this.word;
    }
}
