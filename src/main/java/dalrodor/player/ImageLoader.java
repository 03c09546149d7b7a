/*
 * Loads station logos by file name, either returning a scaled copy at once from a shared cache or
 * fetching the image on a background thread and passing it to a callback on the caller's thread.
 * fetchLogo tries three hosts in turn and stops at the first one that yields a decoded bitmap. The
 * cache and the last constructed instance are static, so every loader shares them.
 */
package dalrodor.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class ImageLoader{
	
	private static ImageLoader instance;
	/**
	 * Soft references let the system reclaim cached bitmaps under memory pressure, so a key can
	 * still be present with its bitmap gone.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * The handler in loadBitmap holds this static instance weakly, so callbacks run only while the
	 * most recently constructed loader is still reachable.
	 */
	ImageLoader() {
		instance = this;
	}
	
	interface ImageCallback {
		public abstract void onBitmapLoaded(Bitmap bitmap, String fileName);
	}
	
	/*get the logo*/
	
	private static Bitmap getLogo(String imgPath) {
		return fetchLogo(imgPath);
	}

	// tries each logo host in turn until a bitmap is decoded
	private static Bitmap fetchLogo(String imgPath) {
		// Stays null if every host fails, times out or returns data that cannot be decoded, since
		// each attempt swallows its exceptions.
		Bitmap ret = null;
		try {
			String retPath = "http://file.streamhost.example/logo/radio/" + imgPath;
			URL url = new URL(retPath);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			con.setDoInput(true);
			con.connect();
			InputStream urlis = con.getInputStream();			
			ret = BitmapFactory.decodeStream(urlis);			
		}catch(Exception ex) {
			
		}

		// The second host is tried only when the first produced no bitmap.
		if(ret==null) {
			try {
				String retPath = "http://data2.streamhost.example/logo/radio/" + imgPath;
				URL url = new URL(retPath);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(2000);
				con.setReadTimeout(2000);
				con.setDoInput(true);
				con.connect();
				InputStream urlis = con.getInputStream();							
				ret = BitmapFactory.decodeStream(urlis);			
				
			}catch(Exception ex) {
				
			}
		}
		
		if(ret==null) {
			try {				
				String retPath = "http://backup.streamhost.example/logo/radio/" + imgPath;
				URL url = new URL(retPath);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(2000);
				con.setReadTimeout(2000);
				con.setDoInput(true);
				con.connect();
				InputStream urlis = con.getInputStream();
				ret = BitmapFactory.decodeStream(urlis);
				
			}catch(Exception ex) {
				
			}
		}

		return ret;
	}
	
	/**
	 * Returns a scaled bitmap on a cache hit. Otherwise it returns null and starts a fetch. If
	 * that fetch fails, the callback is never called.
	 */
	Bitmap loadBitmap(final String fileName, final ImageCallback imageCallback, final int width, final int height) {
		
		try {
			if(cache != null) {
				if(cache.containsKey(fileName)) {
					SoftReference<Bitmap> softRef = cache.get(fileName);
					Bitmap bitmap = softRef != null ? softRef.get() : null;
					if(bitmap != null) {
						// The cached bitmap was already scaled to the first request's size. Each
						// hit rescales it, so a hit at 64x64 after a 32x32 fetch upscales it.
						return Bitmap.createScaledBitmap(bitmap, width, height, true);
					}		
				}
			}
			
			class CallbackHandler extends Handler {
				
				private WeakReference<ImageLoader> imageLoader;
				
				CallbackHandler(ImageLoader imageLoader) {
					this.imageLoader = new WeakReference<ImageLoader>(imageLoader);
				}				
				
				@Override
				public void handleMessage(Message message) {
					ImageLoader loader = imageLoader.get();
					if(loader != null) {						
						imageCallback.onBitmapLoaded((Bitmap)message.obj, fileName);
					}
				}
			}
			
			// A Handler built without a Looper binds to the calling thread's Looper, so the
			// callback runs on that thread.
			final Handler handler = new CallbackHandler (this.instance);
			Thread thread = new Thread() {
									
				@Override
				public void run() {
					try {
		
						// An interrupt during this pause ends the thread without fetching
						// anything.
						Thread.sleep(100);					
						Bitmap bitmap = getLogo(fileName);
						if( bitmap != null) {	
							Bitmap temp = Bitmap.createScaledBitmap(bitmap, width, height, true); 
							cache.put(fileName, new SoftReference<Bitmap>(temp));
	        
							Message message = handler.obtainMessage(0, temp);
							handler.sendMessage(message);
						}
					} catch (InterruptedException ex) {
		            
					}
	            
				}	        
	    	};  	    	    	
		 	thread.start();
		}catch(Exception ex) {}

		// Null means the bitmap will arrive through the callback, or not at all.
		return null;
	}
}
