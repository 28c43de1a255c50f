package cc.zalroria.gui.imagefetch;

import android.widget.TextView;

/**
 * What an image download needs to re-render its bubble: the image source, the bubble's HTML and
 * the TextView that shows it.
 */
public class ImageDownloadData {

	private String imageSource;
	private String message;
	private TextView textView;

	public ImageDownloadData(String _imageSource, String _message, TextView _textView) {
		imageSource = _imageSource;
		message = _message;
		textView = _textView;
	}

	public String getImageSource() {
		return imageSource;
	}

	public String getMessage() {
		return message;
	}

	public TextView getTextView() {
		return textView;
	}
}
