/*
 * Holds one term: its CycL form, a display name, an id, and flags for valid and initially
 * selected. It travels through Java serialization and Android Parcels, with writeToParcel and the
 * Parcel constructor handling fields in the same order. It also offers a test for selection
 * placeholders, an HTML anchor built from the id and name, and a Renderer that wraps the term.
 */
package cc.zalroria.prophet.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.URLEncoder;

public class CycTerm implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	private String termCycL;
	private String termNameString;
	private String termHLID;
	private boolean initiallySelected;
	private boolean valid;
	
	public final static String NEW_VALUE = "newValue";
	
	/**
	 * True for placeholder entries, meaning the id equals NEW_VALUE or the name is exactly "Choose
	 * a value"; Renderer.toString makes the same check and shows blanks for them. The id must be
	 * non-null, and so must the name whenever the id is not NEW_VALUE.
	 */
	public boolean isOptionForSelection() {
		return getTermHLID().equals(NEW_VALUE) || getTermNameString().equals("Choose a value");
	}

	public static final Parcelable.Creator<CycTerm> CREATOR = new Parcelable.Creator<CycTerm>() {
		public CycTerm createFromParcel(Parcel in) {
			return new CycTerm(in);
		}

		public CycTerm[] newArray(int size) {
			return new CycTerm[size];
		}

	};

	/**
	 * Fields are read in writeToParcel's order. valid and initiallySelected are stored as ints,
	 * where 1 means true and anything else means false.
	 */
	public CycTerm(Parcel in) {
		termCycL = in.readString();
		termNameString = in.readString();
		termHLID = in.readString();
      valid = in.readInt() == 1;
      initiallySelected = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public CycTerm(String _cyclTerm, String _cyclString, String _cyclId, boolean _valid) {
		setTermCycL(_cyclTerm);
		setTermNameString(_cyclString);
		setTermHLID(_cyclId);
		setValid(_valid);
	}
	
	public CycTerm(String _cyclTerm, String _cyclString, String _cyclId,
			boolean _valid, boolean initiallySelected) {
		setTermCycL(_cyclTerm);
		setTermNameString(_cyclString);
		setTermHLID(_cyclId);
		setValid(_valid);
		setInitiallySelected(initiallySelected);
	}
	
	/**
	 * Sets only the id, leaving the CycL form and name null and both flags false.
	 */
	public CycTerm(String _cycTermHLID) {
		termHLID = _cycTermHLID;
	}

	public void setTermCycL(String _termCycL) {
		termCycL = _termCycL;
	}

	public String getCyclTerm() {
		return termCycL;
	}

	public void setTermNameString(String _termNameString) {
		termNameString = _termNameString;
	}

	public String getTermNameString() {
		return termNameString;
	}

	public void setTermHLID(String cyclId) {
		termHLID = cyclId;
	}

	public String getTermHLID() {
		return termHLID;
	}

	public String toString() {
		return termNameString;
	}

	public String toLink() {
		return "<a href=eu.cc://getFollowUps/"
				+ termHLID
				+ "/"
				+ URLEncoder.encode(termNameString)
				+ ">" + termNameString + "</a>";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(termCycL);
		dest.writeString(termNameString);
		dest.writeString(termHLID);
      dest.writeInt(valid ? 1 : 0);
      dest.writeInt(initiallySelected ? 1 : 0);
	}

   public void setValid(boolean valid) {
      this.valid = valid;
   }

   public boolean isValid() {
      return this.valid;
   }

   public boolean isInitiallySelected() {
      return initiallySelected;
   }

   public void setInitiallySelected(boolean initiallySelected) {
      this.initiallySelected = initiallySelected;
   }
   
   /**
    * Goes through Renderer(CycTerm), which shows this term's name and marks the renderer as a
    * link.
    */
   public Renderer createRenderer(){
      return new Renderer(this);
   }
}
