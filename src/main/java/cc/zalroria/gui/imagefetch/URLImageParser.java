/*
 * Supplies images for Html.fromHtml from the application's imageCache, which is keyed by image
 * source, and downloads any missing image in the background. A cache miss returns null, so the
 * first render lacks that image. When the download ends, the task stores the drawable and sets the
 * stored message again on the same TextView through CacheGetter, which only reads the cache. The
 * message passed in must therefore be the HTML that was rendered.
 */
package cc.zalroria.gui.imagefetch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;

import cc.zalroria.android.CCApplication;
import cc.zalroria.utils.CCUtils;

import java.io.InputStream;

public class URLImageParser implements Html.ImageGetter {
	Context c;
	TextView container;
	String message;
	
	/***
	 * Construct the URLImageParser which will execute AsyncTask and refresh the container
	 * @param t
	 * @param _message
	 * @param c
	 */
	public URLImageParser(TextView t, String _message, Context c) {
		this.c = c;
		this.container = t;
		this.message = _message;
	}
	
	/**
	 * Each miss starts its own task, so a source rendered again before its download ends is
	 * fetched again.
	 */
	public Drawable getDrawable(String source) {
		
		ImageDownloadData imageDownloadData = new ImageDownloadData(source, message, container);
		Drawable drawable = null;
		
		// Checking, if image is not in cache
		if (!((CCApplication) c.getApplicationContext()).imageCache.containsKey(source)) {
			
			// Load image
			ImageGetterAsyncTask asyncTask = new
					ImageGetterAsyncTask( imageDownloadData, c);
			  	
			asyncTask.execute(source);
			drawable = null;
					
		} else {
			
			drawable = ((CCApplication) c.getApplicationContext()).imageCache.get(source);	
		}
		
		return drawable;
		
	}
	
	/***
	 * Re-use old images
	 */
	class CacheGetter implements Html.ImageGetter {
		
		Context c;
		
		public CacheGetter(Context _c) {
			this.c=_c;
		}

		/**
		 * Never starts a download, so the re-render cannot trigger new fetches; uncached sources
		 * stay null.
		 */
		public Drawable getDrawable(String source) {
			return !((CCApplication) c.getApplicationContext()).imageCache.containsKey(source) ? null : ((CCApplication) c.getApplicationContext()).imageCache.get(source);
		}
		
	}
	
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		 
		ImageDownloadData imgDownloadData;
		Context c;
		DisplayMetrics displayMetrics;
	 
		public ImageGetterAsyncTask(ImageDownloadData _d, Context _c) {
			this.imgDownloadData = _d;
			this.c = _c;
			displayMetrics = c.getResources().getDisplayMetrics();
		}
	 
		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			Drawable d = fetchDrawable(source);
			if (d == null) {
				d = null;
			} else {
				// Mission icons become 35 dp squares, for example 70 px at density 2.
				if(source.contains("mission_icon")) {
					int s = dpToPx(35);
		        	d.setBounds(0, 0, s, s);
		        	
				} else if (source.contains("curiouscatvenuemedia")) {
					// Venue media take a third of the screen width less 44 dp, with the height
					// scaled to keep the aspect ratio. At 1080 px and density 3 that is (1080 -
					// 132) / 3 = 316 px. The top bound of -24 shifts the image up 24 px.
					int newWidth = displayMetrics.widthPixels - dpToPx(44);
					newWidth = newWidth / 3;
					double scaleFactor = (double) newWidth / (double) d.getIntrinsicWidth();
					d.setBounds(0, -24, newWidth, (int) (d.getIntrinsicHeight() * scaleFactor) );

				} else {
					// Other images span the screen width less 10 dp and keep their aspect ratio.
					int newWidth = displayMetrics.widthPixels - dpToPx(10);
					double scaleFactor = (double) newWidth / (double) d.getIntrinsicWidth();
					d.setBounds(0, 0, newWidth, (int) (d.getIntrinsicHeight() * scaleFactor) );
				}
			}
	 
			return d;
		}
	 
		@Override
		protected void onPostExecute(Drawable result) {
			
			if (result != null) {
			
				// When two tasks fetch the same source, the first stored drawable is kept.
				if (!((CCApplication) c.getApplicationContext()).imageCache.containsKey(imgDownloadData.getImageSource())) {
					((CCApplication) c.getApplicationContext()).imageCache.put(imgDownloadData.getImageSource(), result);
				}
				
				// re-render the text so that fromHtml() picks up
				// the cached Drawable
				TextView textView = imgDownloadData.getTextView();
				String message = imgDownloadData.getMessage();
				
				textView.setText(Html.fromHtml(message, new CacheGetter(c), null));
			}
	 
	    }
		
		public Drawable fetchDrawable(String urlString) {
		    try {
		    	 InputStream is = CCUtils.fetch(urlString);
		         Drawable drawable = Drawable.createFromStream(is, "src");
		         return drawable;
		    } catch (Exception e) {
		         return null;
		    }            
		}
		
		private int dpToPx(double dp) {
		    // Adding 0.5 rounds to the nearest pixel: 35 dp at density 1.5 is 52.5, plus 0.5 gives
		    // 53 px.
		    return (int) (dp * displayMetrics.density + 0.5);
		}

		private int pxToDp(int px) {
		    return (int) (px / displayMetrics.density + 0.5);
		}
    }

}
