/*
 * Supplies gallery items, one TextView per sentence, from a list the adapter owns and fills
 * through add, addAll and clearSentences. Each view shows its sentence as HTML, with a green
 * bubble background for suggestions.
 */
package cc.zalroria.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.zalroria.R;
import cc.zalroria.types.Sentence;

import java.util.ArrayList;

public class GalleryTextAdapter extends BaseAdapter {
// Fields
	/** Content of the gallery holding all text answers */
	private ArrayList<Sentence> sentences = new ArrayList<Sentence>();
	/** Context **/
	private Context context;
	
	public GalleryTextAdapter(Context _context) {
		context = _context;
	}
	
	@Override
	public int getCount() {
		return sentences.size();
	}

	@Override
	public Sentence getItem(int index) {
		return sentences.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Inflates a new TextView on every call and does not reuse convertView. Passing parent with
	 * attachToRoot false gives the view the parent's layout params without adding it.
	 */
	public View getView(int index, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        TextView tv = (TextView) inflater.inflate(R.layout.gallery_text_view, parent, false);
        final Sentence s = sentences.get(index);
        
        if (s.getTypeByIntent().equals(Sentence.SentenceTypeByIntent.SUGGESTION)) {
        	tv.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.bubble_activity_green));
        }
        // getColor returns an ARGB int, so the substring drops the two alpha digits: 0xFF336699
        // becomes ff336699, then #336699. This needs a nonzero top alpha digit, so that the hex
        // string has eight characters.
        String emptyTextColor = "#"+Integer.toHexString(context.getResources().getColor(R.color.emptyTerm)).substring(2,8);
        
        tv.setText(Html.fromHtml(sentences.get(index).toHtml(emptyTextColor)));
        return tv;
    }

	public void addAll(ArrayList<Sentence> _sentences) {
		sentences.addAll(_sentences);
	}
	
	public void add(Sentence _sentence) {
		sentences.add(_sentence);
	}
	
	public void clearSentences() {
		sentences.clear();
	}
	
}
