/*
 * A LinearLayout whose first child is expected to be a Gallery, and which detects taps on links in
 * the Gallery's text cards itself, inside onInterceptTouchEvent. A down event records the start
 * point, and movement beyond 10 pixels on either axis or a cancel stops the gesture from counting
 * as a tap. On release it finds the TextView under the raw screen point, turns that point into a
 * text offset and opens any URLSpan there with an ACTION_VIEW intent. It always returns the
 * superclass result, so event delivery to the children is left as it is.
 */
package cc.zalroria.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GalleryLinearLayout extends LinearLayout {
	private String LOG_TAG = getClass().getCanonicalName();
	private final float SCROLL_THRESHOLD = 10;
	private float mDownX;
	private float mDownY;
	/**
	 * True from a down event until a cancel or enough movement; read on the up event.
	 */
	private boolean isOnClick;

	Context context;

	public GalleryLinearLayout(Context context) {
		super(context);
		this.context = context;
	}

	public GalleryLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = ev.getX();
			mDownY = ev.getY();
			isOnClick = true;
			break;
		}
		// A cancelled gesture is no tap.
		case MotionEvent.ACTION_CANCEL:
			isOnClick = false;
			break;
		case MotionEvent.ACTION_UP:
			if (isOnClick) {
				Log.i(LOG_TAG, "onClick calculated in the GalleryLinearLayout");
				// Raw coordinates are used because getLocationOnScreen below reports screen
				// coordinates.
				float x = ev.getRawX();
				float y = ev.getRawY();
				onClick(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isOnClick) {
				// Example: a down at (100, 50) followed by a move to (108, 62) gives dy = 12 > 10,
				// so the gesture is not a tap.
				if (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD) {
					Log.i(LOG_TAG, "movement detected");
					isOnClick = false;
				}
			}
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Does nothing unless the first child is a Gallery and the point falls on one of its TextView
	 * children.
	 */
	private void onClick(float x, float y) {
		if (getChildCount() == 0)
			return;
		View v = getChildAt(0);
		if (v instanceof Gallery) {
			TextView clickedTv = null;
			int[] location = new int[2];
			Gallery gallery = (Gallery) v;
			int childCount = gallery.getChildCount();
			for (int i = 0; i < childCount; i++) {
				v = gallery.getChildAt(i);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					tv.getLocationOnScreen(location);
					int width = tv.getWidth();
					int height = tv.getHeight();
					// Edges count as inside; the first card containing the point wins.
					if (location[0] <= x && x <= location[0] + width && location[1] <= y && y <= location[1] + height) {
						Log.i("Test", "Card " + tv.getText() + " is pointed");
						clickedTv = tv;
						break;
					}
				}
			}
			if (clickedTv == null)
				return;
			// location still holds the matched card's screen position, because the loop breaks on
			// it.
			int clickedX = (int) x - location[0];
			int clickedY = (int) y - location[1];
			Layout layout = clickedTv.getLayout();
			if (layout != null) {
				int line = layout.getLineForVertical(clickedY);
				int offset = layout.getOffsetForHorizontal(line, clickedX);
				Log.v("index", "" + offset);
				// The text is read as a SpannedString so that its URLSpans can be queried at the
				// offset.
				SpannedString s = (SpannedString) clickedTv.getText();
				URLSpan[] spans = s.getSpans(offset, offset, URLSpan.class);
				if (spans.length > 0) { // only do when clicked on link
					// Of the URLSpans at the tapped offset, the last one returned is opened.
					URLSpan clickedLink = spans[spans.length - 1];
					String url = clickedLink.getURL();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			}
		}
	}
}
