/*
 * Holds an ordered list of sentences that can be sent through Java serialization or an Android
 * Parcel. getFirstSentence and getLastSentence return the object itself when it is a Sentence;
 * otherwise they descend into the first or last element, and they return null for an empty or null
 * list. add and addAll use getLastSentence to drop a trailing sentence with no renderers before
 * adding.
 */
package cc.zalroria.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Discourse implements Serializable, Parcelable
{
    private static final long serialVersionUID = 2L;

    private ArrayList<Sentence> discourseObjects = new ArrayList<Sentence>();

    public Discourse() {
    }

    /**
     * Reads back exactly the typed list written by writeToParcel, which is the only state carried.
     */
    public Discourse(Parcel in) {
        discourseObjects = new ArrayList<Sentence>();
        in.readTypedList(discourseObjects, Sentence.CREATOR);
    }

    public ArrayList<Sentence> getDiscourseObjects() {
        return discourseObjects;
    }

    public void setDiscourseObjects(ArrayList<Sentence> discourseObjects) {
        this.discourseObjects = discourseObjects;
    }

    public Sentence getLastSentence() {
        Sentence sentence;
        if (this instanceof Sentence) {
            sentence = (Sentence) this;
        } else if (!(discourseObjects == null || discourseObjects.isEmpty())) {
            Discourse lastDiscourse = discourseObjects.get(discourseObjects.size() - 1);
            sentence = lastDiscourse.getLastSentence();
        } else {
            sentence = null;
        }
        return sentence;
    }

    public Sentence getFirstSentence() {
        Sentence sentence;
        if (this instanceof Sentence) {
            sentence = (Sentence) this;
        } else if (!(discourseObjects == null || discourseObjects.isEmpty())) {
            Discourse lastDiscourse = discourseObjects.get(0);
            sentence = lastDiscourse.getFirstSentence();
        } else {
            sentence = null;
        }
        return sentence;

    }

    /**
     * Inserts at the given index without the trailing-sentence check that add performs.
     */
    public void add(int index, Sentence _discourse)
    {
        discourseObjects.add(index, _discourse);
    }

    public void add(Sentence _discourse)
    {
        // For example, with [A, B] where B has no renderers, add(C) gives [A, C].
        if(!discourseObjects.isEmpty() && getLastSentence().getRenderers().isEmpty())
        {
            discourseObjects.remove(discourseObjects.size()-1);
        }
        discourseObjects.add(_discourse);
    }

    public void addSentences(int index, ArrayList<Sentence> pretextSentences)
    {
        discourseObjects.addAll(index,pretextSentences);
    }

    /**
     * Unlike add, the new sentences go to the front: with [A, B] where B lacks renderers,
     * addAll([X, Y]) gives [X, Y, A].
     */
    public void addAll(ArrayList<Sentence> statementSentences)
    {
        if(!discourseObjects.isEmpty() && getLastSentence().getRenderers().isEmpty())
        {
            discourseObjects.remove(discourseObjects.size()-1);
        }
        discourseObjects.addAll(0,statementSentences);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(discourseObjects);
    }

    public static final Parcelable.Creator<Discourse> CREATOR = new Parcelable.Creator<Discourse>()
    {
        public Discourse createFromParcel(Parcel in)
        {
            return new Discourse(in);
        }

        public Discourse[] newArray(int size)
        {
            return new Discourse[size];
        }
    };
}
