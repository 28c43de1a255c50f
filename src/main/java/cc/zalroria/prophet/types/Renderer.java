/*
 * Describes how one piece of text is shown: as a fixed string, a date, an editable string, or a
 * pick from a list of CycTerms with a selected index. It can also be tied to a CycTerm and flagged
 * as a link. toString turns the current state into display text and uses a run of underscores for
 * slots not yet filled. The Parcel constructor reads fields in writeToParcel's order, and
 * selectedRenderer is -1 when nothing is picked.
 */
package cc.zalroria.prophet.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Renderer implements Serializable, Parcelable {
	
	private static final long serialVersionUID = 1L;
	
	public enum RendererType {
		STRING_RENDERER("STRING_RENDERER"), OPEN_SELECT_RENDERER(
				"OPEN_SELECT_RENDERER"), MODIFIABLE_STRING_RENDERER(
				"MODIFIABLE_STRING_RENDERER"), DATE_RENDERER("DATE_RENDERER");

		String cycRenderType;

		RendererType(String cycType) {
			cycRenderType = cycType;
		}

		/**
		 * Accepts either the plain tag or a colon-prefixed, hyphenated form. For example,
		 * ":OPEN-SELECT-RENDERER" loses its leading colon and has its hyphens turned into
		 * underscores, becoming OPEN_SELECT_RENDERER. Unknown or null input prints a warning and
		 * returns null.
		 */
		public static RendererType findByAbbr(String abbr) {
			if (abbr != null && abbr.startsWith(":")) {
				abbr = abbr.replaceFirst(":", "").replaceAll("-", "_");
			}
			for (RendererType type : values()) {
				if (type.cycRenderType.equals(abbr))
					return type;
			}
			System.out.println("WARN: Unhandled abbr for renderer - abbr:"
					+ abbr);
			return null;
		}

		public String toString() {
			return cycRenderType;
		}
	}

	private RendererType type;
	private String rendererString;
    private String argPos;
	private String constraintString;
	/**
	 * Holds the choices for OPEN_SELECT_RENDERER; selectedRenderer indexes into this list.
	 */
	private ArrayList<CycTerm> selectionRenderers;
	private int selectedRenderer;
	private CycTerm cycTerm = null;
   private boolean isLink;

	public static final Parcelable.Creator<Renderer> CREATOR = new Parcelable.Creator<Renderer>() {
		public Renderer createFromParcel(Parcel in) {
			return new Renderer(in);
		}

		public Renderer[] newArray(int size) {
			return new Renderer[size];
		}

	};

	public Renderer() {
		selectedRenderer = -1;
      rendererString ="";
		type = RendererType.STRING_RENDERER;
	}
	
	/**
	 * Stores the number as decimal text, so 1000 becomes "1000".
	 */
	public Renderer(long date) {
		selectedRenderer = -1;
		type = RendererType.DATE_RENDERER;
		rendererString = "" + date;
	}

	public Renderer(Parcel in) {
      selectedRenderer = -1;
		type = RendererType.findByAbbr(in.readString());
		rendererString = in.readString();
		argPos = in.readString();
		constraintString = in.readString();
		selectionRenderers = new ArrayList<CycTerm>();
		// Fills the list just created; this pairs with writeTypedList in writeToParcel.
		in.readTypedList(selectionRenderers, CycTerm.CREATOR);
		selectedRenderer = in.readInt();
		cycTerm = in.readParcelable(CycTerm.class.getClassLoader());
      isLink = in.readInt() == 1;
	}

	/**
	 * Takes the term's name as its text and sets isLink. The (String, CycTerm) constructor below
	 * leaves isLink false.
	 */
	public Renderer(CycTerm _term) {
		rendererString = _term.getTermNameString();
		type = RendererType.STRING_RENDERER;
		selectedRenderer = -1;
		cycTerm = _term;
      isLink = true;
	}

	public Renderer(String string) {
		rendererString = string;
		type = RendererType.STRING_RENDERER;
		selectedRenderer = -1;
	}

	public Renderer(String name, CycTerm _term) {
		rendererString = name;
		cycTerm = _term;
		type = RendererType.STRING_RENDERER;
		selectedRenderer = -1;
	}

	public void setType(RendererType rType) {
		type = rType;
	}

	public RendererType getType() {
		return type;
	}

	public void setRendererString(String rendererString) {
		this.rendererString = rendererString;
	}

	public String getRendererString() {
		return rendererString;
	}

	public void setArgPos(String _argPos) {
		argPos = _argPos;
	}

	public String getArgPos() {
		return argPos;
	}
	
	/**
	 * Parses only the single character at index 1 as a digit, so "x3" gives 3 and "x12" gives 1. A
	 * null argPos, one shorter than two characters, or a non-digit there throws.
	 */
	public int getIntPos() {
		return Integer.parseInt(argPos.substring(1, 2));
	}

	public void setConstraintString(String constraintString) {
		this.constraintString = constraintString;
	}

	public String getConstraintString() {
		return constraintString;
	}

	/**
	 * OPEN_SELECT shows the selected term's name, underscores for a placeholder, or an empty
	 * string when nothing is selected or the list is empty. MODIFIABLE_STRING shows underscores
	 * when its text is null or empty. Other types show rendererString, which concatenation turns
	 * into "null" when it is null.
	 */
	public String toString() {
		String stringRepresentation = "";
		if (getType() == RendererType.OPEN_SELECT_RENDERER) {
			if (selectionRenderers != null && selectionRenderers.size() > 0 && selectedRenderer != -1) {
				CycTerm term = selectionRenderers.get(getSelectedRenderer());
				if (term.getTermHLID().equals(CycTerm.NEW_VALUE) || term.getTermNameString().equals("Choose a value"))
					stringRepresentation += "_______";
				else
					stringRepresentation += term.getTermNameString();
			}
		} else if (getType() == RendererType.MODIFIABLE_STRING_RENDERER) {
			if (getRendererString() != null && getRendererString().length() > 0)
				stringRepresentation += getRendererString();
			else
				stringRepresentation += "_______";
		} else {
			stringRepresentation += getRendererString();
		}

		return stringRepresentation;
	}

	public void setSelectionRenderers(ArrayList<CycTerm> selectionRenderers) {
		this.selectionRenderers = selectionRenderers;
	}

	public ArrayList<CycTerm> getSelectionRenderers() {
		return selectionRenderers;
	}

	public int getSelectedRenderer() {
		return selectedRenderer;
	}

	public void setSelectedRenderer(int selectedRenderer) {
		this.selectedRenderer = selectedRenderer;
	}

	/**
	 * Returns the index of the last term whose name equals input, because later matches overwrite
	 * earlier ones. It returns -1 when there is no match or no list, and input must be non-null.
	 */
	public int getSelectionRendererIndex(String input) {
		int result = -1;

		if (selectionRenderers != null) {
			for (int i = 0; i < selectionRenderers.size(); i++) {

				if (input.equals(selectionRenderers.get(i).getTermNameString()))
					result = i;
			}
		}
		return result;
	}

	public static ArrayList<Renderer> createPlainTextRenderer(String string) {
		ArrayList<Renderer> result = new ArrayList<Renderer>();
		result.add(new Renderer(string));
		return result;
	}
	
	/**
	 * Copies the text and selection, sharing the other renderer's list object rather than copying
	 * it. Type, argPos, constraint, term and link flag stay unchanged.
	 */
	public void update(Renderer _newRenderer) {
		setRendererString(_newRenderer.getRendererString());
		setSelectionRenderers(_newRenderer.getSelectionRenderers());
		setSelectedRenderer(_newRenderer.getSelectedRenderer());
	}

	/**
	 * Needs a list and a selection; with selectedRenderer at -1, get throws
	 * IndexOutOfBoundsException.
	 */
	public CycTerm getSelectedCycTerm() {
		return selectionRenderers.get(selectedRenderer);
	}

	public void setCycTerm(CycTerm _term) {
		cycTerm = _term;
	}

	public CycTerm getCycTerm() {
		return cycTerm;
	}
	
	/**
	 * Keeps the terms whose isValid is true, in order, in a new list. selectionRenderers must be
	 * non-null.
	 */
	public ArrayList<CycTerm> getValidSelectionRenderers() {
		ArrayList<CycTerm> result = new ArrayList<CycTerm>();
		for (CycTerm selRenderer : selectionRenderers) {
			if (selRenderer.isValid())
				result.add(selRenderer);
		}
	   return result;
	}
	
	/**
	 * Same as Renderer(CycTerm), but lets the caller set or clear the link flag.
	 */
	public Renderer(CycTerm term, boolean link){
	   this(term);
	   this.isLink = link;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written as its tag, which findByAbbr maps back on reading; type must be
		// non-null here.
		dest.writeString(type.toString());
		dest.writeString(rendererString);
		dest.writeString(argPos);
		dest.writeString(constraintString);
		dest.writeTypedList(selectionRenderers);
		dest.writeInt(selectedRenderer);
		dest.writeParcelable(cycTerm, flags);
      dest.writeInt(isLink ? 1 : 0);
	}

	public boolean hasTerm() {
		return cycTerm != null;
	}

   public void setLink(boolean _isLink) {
      this.isLink = _isLink;
   }
   
   public boolean isLink(){
      return this.isLink;
   }
}
