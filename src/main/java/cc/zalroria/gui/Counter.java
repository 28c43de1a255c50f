/*
 * Shows a five-digit points counter in which each digit is a TextView whose background is a
 * digit-flip AnimationDrawable. setPoints jumps straight to a value without animation.
 * RotateNumbersTask then counts up by a gain, one point per step, on a background thread: it works
 * out carries there, hands each digit flip to the UI thread, and sleeps one flip length between
 * steps. previousDigits, stored least significant first, is the shared record of what is shown,
 * written by setPoints and advanced by the task.
 */
package cc.zalroria.gui;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.widget.TextView;

import cc.zalroria.R;
import cc.zalroria.activities.Main;

import java.util.ArrayList;
import java.util.Arrays;

public class Counter {
	/**
	 * One list per digit position, each holding ten flips indexed by starting digit: index d flips
	 * from d to d + 1, and index 9 flips back to 0.
	 */
	private ArrayList<ArrayList<AnimationDrawable>> animationLists = new ArrayList<ArrayList<AnimationDrawable>>();

	private int NUMBER_OF_COUNTER_DIGITS = 5;

	private TextView[] textViews = new TextView[NUMBER_OF_COUNTER_DIGITS];

	private int[] previousDigits = new int[NUMBER_OF_COUNTER_DIGITS];
	private int[] newDigits = new int[NUMBER_OF_COUNTER_DIGITS];
	private int startPoints = 0;
	private int animationDuration = 0;

	Resources res;

	public Counter(Resources resources, Main main) {
		res = resources;
		for (int i = 0; i < NUMBER_OF_COUNTER_DIGITS; i++) {
			ArrayList<AnimationDrawable> counterAnims = new ArrayList<AnimationDrawable>();
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_0_1));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_1_2));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_2_3));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_3_4));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_4_5));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_5_6));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_6_7));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_7_8));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_8_9));
			counterAnims.add((AnimationDrawable) res.getDrawable(R.drawable.animation_counter_9_0));
			animationLists.add(counterAnims);
		}
		// One rotation step lasts as long as a flip animation's frames.
		AnimationDrawable flip = animationLists.get(0).get(0);
		for (int f = 0; f < flip.getNumberOfFrames(); f++)
			animationDuration += flip.getDuration(f);
		// Index 0 is the least significant digit (textViewPoints5), matching the order in which
		// convertToDigits fills the arrays.
		textViews[4] = (TextView) main.findViewById(R.id.textViewPoints1);
		textViews[3] = (TextView) main.findViewById(R.id.textViewPoints2);
		textViews[2] = (TextView) main.findViewById(R.id.textViewPoints3);
		textViews[1] = (TextView) main.findViewById(R.id.textViewPoints4);
		textViews[0] = (TextView) main.findViewById(R.id.textViewPoints5);
	}

	/**
	 * For example, 1234 gives {4, 3, 2, 1, 0}, and each position shows the unstarted flip that
	 * begins at its digit. A zero or negative value leaves every digit at 0.
	 */
	public void setPoints(int _points) {
		convertToDigits(newDigits, _points);

		for (int i = 0; i < NUMBER_OF_COUNTER_DIGITS; i++) {
			TextView tv = textViews[i];
			ArrayList<AnimationDrawable> dlist = animationLists.get(i);
			tv.setBackgroundDrawable(dlist.get(newDigits[i]));
		}

		startPoints = _points;
		// A rotation goes on from the digits shown.
		System.arraycopy(newDigits, 0, previousDigits, 0, NUMBER_OF_COUNTER_DIGITS);
	}

	// Stores the digits least significant first, zeros above the highest
	private void convertToDigits(int[] _digits, int _points) {
		int number = _points;
		int index = 0;
		Arrays.fill(_digits, 0);
		while (number > 0) {
			_digits[index++] = number % 10;
			number = number / 10;
		}
	}

	public class RotateNumbersTask extends AsyncTask<Integer, Integer, Integer> {

		public RotateNumbersTask(int _gain) {
			gain = _gain;
		}

		int gain;

		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Example with previousDigits {9, 9, 0, 0, 0} and a gain of 1: position 0 flips from 9
			// and wraps to 0, position 1 flips from 9 and wraps to 0, and position 2 flips from 0
			// to 1, which gives 100. Each flip is published before its digit is incremented, so
			// the animation starts from the old digit.
			while (gain > 0) {
				gain--;
				for (int i = 0; i < NUMBER_OF_COUNTER_DIGITS; i++) {
					if (i == 0) {
						publishProgress(0, previousDigits[0]);
						previousDigits[0]++;
					}
					// carry over into the next digit; the top digit rolls over to 0 with no carry
					if (previousDigits[i] == 10) {
						previousDigits[i] = 0;
						if (i != NUMBER_OF_COUNTER_DIGITS - 1) {
							publishProgress(i + 1, previousDigits[i + 1]);
							previousDigits[i + 1]++;
						}
					}
				}

				try {
					// Waits one flip length so that a step's animations finish before the next
					// step starts; an interruption is only printed and the count goes on.
					Thread.sleep(animationDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			// Parameters: the digit position, and the digit its flip starts from.
			int digit = params[0];
			int startDigit = params[1];
			TextView t = textViews[digit];
			ArrayList<AnimationDrawable> dlist = animationLists.get(digit);
			AnimationDrawable anim = dlist.get(startDigit);
			// mutate keeps the started animation's state from being shared with other drawables of
			// the same resource.
			t.setBackgroundDrawable(anim.mutate());

			anim.start();
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

}
