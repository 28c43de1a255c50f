/*
 * Shows the answer choices of a Main screen as tappable bubbles in two horizontal rows, plus at
 * most one free-text input bubble kept in the second row. addChoices rebuilds everything,
 * insertChoices replaces only the choices of one type and puts the new ones at the front, and
 * removeChoices takes out tagged bubbles by type. len1 and len2 are rough character-width tallies
 * of the two rows; every add, insert and remove keeps them in step, and the placement rule reads
 * them to balance the rows. Tapping a bubble sends its text and trigger to Main.doOkAction as a
 * user Sentence, and bubble images load in the background through the application's imageCache.
 */
package cc.zalroria.gui.ChoicesPanel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.zalroria.R;
import cc.zalroria.activities.Main;
import cc.zalroria.android.CCApplication;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.AnswerChoice.ChoiceType;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;
import cc.zalroria.utils.CCUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class ChoicesPanel {

	private String LOG_TAG = getClass().getCanonicalName();
	/**
	 * Estimated widths of row 1 and row 2 in characters: each choice adds its name length plus
	 * CHOICE_MARGIN_ADDITION, and removeAllChoices resets both to zero.
	 */
	private int len1, len2;
	private int TEXTBOX_DEFAULT_LEN = 6;
	private int TEXTBOX_OK_BUTTON_ADDITION = 7;
	private int CHOICE_MARGIN_ADDITION = 3;
	/**
	 * Row 1 takes every choice while its tally is below this limit; after that each choice goes to
	 * whichever row is shorter, with ties going to row 1.
	 */
	private int LENGTH_LIMIT = 20;

	public LinearLayout linearLayoutAnswerChoices1;
	public LinearLayout linearLayoutAnswerChoices2;

	private Main context;
	public ImageView imageViewOk;
	public ImageView imageViewMic;
	public EditText editTextAnswer;
	public LinearLayout outsideChoiceHolder;
	View textEditHolder;
	/**
	 * One fade-in from transparent to opaque, shared by all bubbles; the constructor sets it to
	 * 800 ms with a linear interpolator.
	 */
	Animation animationFlash = new AlphaAnimation(0.0f, 1.0f);

	/**
	 * Main's content view must already be set, because both rows and the outer holder are looked
	 * up by id here.
	 */
	public ChoicesPanel(final Main _context) {
		context = _context;
		linearLayoutAnswerChoices1 = (LinearLayout) _context.findViewById(R.id.linearLayoutAnswerChoices1);
		linearLayoutAnswerChoices2 = (LinearLayout) _context.findViewById(R.id.linearLayoutAnswerChoices2);

		// The text bubble is inflated once with no parent and reused; its getParent later tells
		// addChoices whether it is already in a row.
		textEditHolder = LayoutInflater.from(_context).inflate(R.layout.text_bubble, null);
		imageViewOk = (ImageView) textEditHolder.findViewById(R.id.imageViewOK);
		imageViewMic = (ImageView) textEditHolder.findViewById(R.id.imageViewMic);
		editTextAnswer = ((EditText) textEditHolder.findViewById(R.id.editTextAnswer));

		outsideChoiceHolder = (LinearLayout) _context.findViewById(R.id.linearLayoutOuterAnswerChoices);

		animationFlash.setDuration(800);
		animationFlash.setInterpolator(new LinearInterpolator());
	}

	/**
	 * Clearing row 2 also detaches the text bubble, which lets the next addChoices attach it
	 * again.
	 */
	public void removeAllChoices() {
		linearLayoutAnswerChoices1.removeAllViews();
		linearLayoutAnswerChoices2.removeAllViews();
		len1 = 0;
		len2 = 0;
	}

	public void setEnterTextEnabled(boolean b) {

		if (b) {

			editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT);
			editTextAnswer.setEnabled(true);
			// The OK icon appears only when the field already holds text; disabling hides it and
			// disables the mic, but leaves the mic visible.
			if (!editTextAnswer.getText().toString().equals(""))
				imageViewOk.setVisibility(View.VISIBLE);
			imageViewMic.setVisibility(View.VISIBLE);
			imageViewMic.setEnabled(true);
			imageViewMic.setVisibility(View.VISIBLE);

		} else {
			editTextAnswer.setInputType(InputType.TYPE_NULL);
			editTextAnswer.setEnabled(false);
			imageViewOk.setVisibility(View.INVISIBLE);
			imageViewMic.setEnabled(false);
		}
	}

	/**
	 * Clears both rows and places each choice in list order, so the text bubble, when present,
	 * sits in row 2 ahead of later choices.
	 */
	public void addChoices(ArrayList<AnswerChoice> _choices) {
		removeAllChoices();

		for (AnswerChoice c : _choices) {
			if (ChoiceType.FREE_TEXT_CHOICE.equals(c.getType())) {
				// A parent at this point means the bubble was already added earlier in this same
				// pass, so any second free-text choice is logged and skipped.
				if (textEditHolder.getParent() != null) {
					Log.e(LOG_TAG, "Tried to add another textEdit choice to the choices list. It is being ignored");
					continue;
				}
				setEnterTextEnabled(true);
				editTextAnswer.clearFocus();
				linearLayoutAnswerChoices2.addView(textEditHolder);
				String hint = editTextAnswer.getHint().toString();

				// The OK icon's tag carries the trigger for a typed answer; a null or empty key
				// clears it.
				if (c.getTriggerKey() != null && !c.getTriggerKey().equals("")) {
					Trigger t = new Trigger(c.getTriggerKey(), c.getTriggerValue());
					imageViewOk.setTag(t);
				} else
					imageViewOk.setTag(null);

				// len2 is set outright from the text box width. For example, a nine-character hint
				// gives 9 + 7 + 3 = 19, and an empty hint gives 6 + 7 + 3 = 16.
				if (hint.equals("") == true) {
					len2 = TEXTBOX_DEFAULT_LEN + TEXTBOX_OK_BUTTON_ADDITION + CHOICE_MARGIN_ADDITION;
				} else
					len2 = editTextAnswer.getHint().toString().length() + TEXTBOX_OK_BUTTON_ADDITION + CHOICE_MARGIN_ADDITION;

			} else {
				View rowView = LayoutInflater.from(context).inflate(R.layout.bubble_choice, null);
				TextView listTextView = (TextView) rowView.findViewById(R.id.textViewBubbleChoice);
				LinearLayout bubbleLinearLayout = (LinearLayout) rowView.findViewById(R.id.bubbleLinearLayout);
				if (c.getImageUrl() != null && !c.getImageUrl().equals("")) {
					ImageView choiceImage = (ImageView) rowView.findViewById(R.id.bubbleImage);
					new ImageGetterAsyncTask(context, choiceImage).execute(c.getImageUrl());
					choiceImage.setVisibility(View.VISIBLE);
				}
				listTextView.setText(c.getName());

				setCorrectBubble(bubbleLinearLayout, c);
				// Example with 10-character names and an empty hint (len2 = 16): the first goes to
				// row 1 (len1 = 13), the second also (26); the third goes to row 2 because 26 > 16
				// (len2 = 29); the fourth goes to row 1 because 26 <= 29.
				if (len1 < LENGTH_LIMIT) {
					linearLayoutAnswerChoices1.addView(rowView);
					len1 += c.getName().length() + CHOICE_MARGIN_ADDITION;
				} else {
					if (len1 <= len2) {
						linearLayoutAnswerChoices1.addView(rowView);
						len1 += c.getName().length() + CHOICE_MARGIN_ADDITION;
					} else {
						linearLayoutAnswerChoices2.addView(rowView);
						len2 += c.getName().length() + CHOICE_MARGIN_ADDITION;
					}
				}
				bubbleLinearLayout.startAnimation(animationFlash);
				// The listener keeps the choice so that its trigger travels with the answer;
				// this.new binds it to this panel for access to context.
				bubbleLinearLayout.setOnClickListener(this.new choiceClickListener(c));
			}
		}
	}

	/**
	 * Checks auto, mic and user types in that order, then the system flag; a choice matching none
	 * of them keeps the layout's default background.
	 */
	public void setCorrectBubble(LinearLayout imgv, AnswerChoice _choice) {
		if (ChoiceType.AUTO_CHOICE.equals(_choice.getType()))
			imgv.setBackgroundDrawable(imgv.getResources().getDrawable(R.drawable.bubble_choice_auto_selector));
		else if (ChoiceType.MIC_CHOICE.equals(_choice.getType()))
			imgv.setBackgroundDrawable(imgv.getResources().getDrawable(R.drawable.bubble_choice_mic_selector));
		else if (ChoiceType.USERS_CHOICE.equals(_choice.getType()))
			imgv.setBackgroundDrawable(imgv.getResources().getDrawable(R.drawable.bubble_choice_user));
		else if (_choice.isSystemChoice())
			imgv.setBackgroundDrawable(imgv.getResources().getDrawable(R.drawable.bubble_choice_system_selector));
	}

	/**
	 * Each new bubble is inserted at the front, so the list is reversed on screen: inserting A
	 * then B into row 1 shows B, A. Each row view is tagged with its choice so that removeChoices
	 * can find it later.
	 */
	public void insertChoices(ArrayList<AnswerChoice> _choices, ChoiceType _type) {
		removeChoices(_type);
		for (AnswerChoice c : _choices) {

			View rowView = LayoutInflater.from(context).inflate(R.layout.bubble_choice, null);
			TextView listTextView = (TextView) rowView.findViewById(R.id.textViewBubbleChoice);
			LinearLayout bubbleLinearLayout = (LinearLayout) rowView.findViewById(R.id.bubbleLinearLayout);

			listTextView.setText(c.getName());

			if (c.getImageUrl() != null && !c.getImageUrl().equals("")) {
				ImageView choiceImage = (ImageView) rowView.findViewById(R.id.bubbleImage);
				new ImageGetterAsyncTask(context, choiceImage).execute(c.getImageUrl());
				choiceImage.setVisibility(View.VISIBLE);
			}

			setCorrectBubble(bubbleLinearLayout, c);
			rowView.setTag(c);
			if (len1 < LENGTH_LIMIT) {
				linearLayoutAnswerChoices1.addView(rowView, 0);
				len1 += c.getName().length() + CHOICE_MARGIN_ADDITION;
			} else {
				if (len1 <= len2) {
					linearLayoutAnswerChoices1.addView(rowView, 0);
					len1 += c.getName().length() + CHOICE_MARGIN_ADDITION;
				} else {
					// In a non-empty row 2 the bubble goes in at index 1, so the row's current
					// first child, such as the text bubble, stays in front.
					int index = 0;
					if (linearLayoutAnswerChoices2.getChildCount() > 0)
						index = 1;
					linearLayoutAnswerChoices2.addView(rowView, index);
					len2 += c.getName().length() + CHOICE_MARGIN_ADDITION;
				}
			}
			bubbleLinearLayout.startAnimation(animationFlash);
			bubbleLinearLayout.setOnClickListener(this.new choiceClickListener(c));
		}
	}

	/**
	 * Removes bubbles whose tag is an AnswerChoice of _type, or every tagged bubble when _type is
	 * null. Untagged views are skipped, namely the text bubble and bubbles from addChoices. Each
	 * row's matches are collected first and removed afterwards, because removing during the index
	 * loop would shift later children.
	 */
	public void removeChoices(ChoiceType _type) {
		int childCount = linearLayoutAnswerChoices1.getChildCount();

		ArrayList<View> viewsToRemove = new ArrayList<View>();

		for (int i = 0; i < childCount; i++) {
			View childView = linearLayoutAnswerChoices1.getChildAt(i);
			if (childView.getTag() == null)
				continue;

			AnswerChoice choiceinTag = (AnswerChoice) childView.getTag();
			ChoiceType choiceTypeInTag = choiceinTag.getType();
			if (_type == null || childView.getTag() == null || choiceTypeInTag.equals(_type))
				viewsToRemove.add(childView);
		}
		for (View view : viewsToRemove) {
			linearLayoutAnswerChoices1.removeView(view);
			AnswerChoice c = (AnswerChoice) view.getTag();
			// Subtracts exactly what insertChoices added for this choice.
			len1 -= c.getName().length() + CHOICE_MARGIN_ADDITION;
		}

		childCount = linearLayoutAnswerChoices2.getChildCount();

		viewsToRemove = new ArrayList<View>();

		for (int i = 0; i < childCount; i++) {
			View childView = linearLayoutAnswerChoices2.getChildAt(i);
			if (childView.getTag() == null)
				continue;

			AnswerChoice choiceinTag = (AnswerChoice) childView.getTag();
			ChoiceType choiceTypeInTag = choiceinTag.getType();

			if (_type == null || childView.getTag() == null || choiceTypeInTag.equals(_type))
				viewsToRemove.add(childView);
		}

		for (View view : viewsToRemove) {
			linearLayoutAnswerChoices2.removeView(view);
			AnswerChoice c = (AnswerChoice) view.getTag();
			len2 -= c.getName().length() + CHOICE_MARGIN_ADDITION;
		}

	}

	/**
	 * Sends the text shown in the tapped bubble, which was set from the choice's name, together
	 * with the choice's trigger.
	 */
	public class choiceClickListener implements View.OnClickListener {

		AnswerChoice c;

		public choiceClickListener(AnswerChoice _choice) {
			c = _choice;
		}

		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v.findViewById(R.id.textViewBubbleChoice);
			Sentence s = Sentence.makeUserSentence(tv.getText().toString());
			s.addTrigger(c.getTrigger());
			context.doOkAction(s);
		}
	}

	/**
	 * Loads one bubble image off the UI thread. The URL string is the key into the
	 * application-wide imageCache, and a successful fetch is stored there for later bubbles.
	 */
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		ImageView imageView;
		Context c;

		public ImageGetterAsyncTask(Context _c, ImageView _imageView) {
			imageView = _imageView;
			c = _c;
		}

		protected Drawable doInBackground(String... params) {
			String source = params[0];
			Drawable d = null;
			CCApplication ccapp = (CCApplication) c.getApplicationContext();
			if (ccapp != null)
				d = ccapp.imageCache.get(source);
			if (d == null) {
				d = fetchDrawable(source);
				if (d != null) {
					ccapp.imageCache.put(source, d);
				}
			}
			return d;
		}

		protected void onPostExecute(Drawable result) {
			// A null result leaves the image view as it was.
			if (result != null)
				imageView.setImageDrawable(result);
		}

		/**
		 * Any exception from fetching or decoding gives null, so nothing is cached and the view is
		 * not changed.
		 */
		public Drawable fetchDrawable(String urlString) {
			Drawable drawable = null;
			try {
				InputStream is = CCUtils.fetch(urlString);
				drawable = Drawable.createFromStream(is, "src");
			} catch (Exception e) {
			}
			return drawable;
		}
	}

}
