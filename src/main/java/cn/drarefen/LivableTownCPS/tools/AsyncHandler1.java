/*
 * Loads images from URLs and keeps them in a per-instance cache of soft references, keyed by URL.
 * A still-held cached image comes back directly. Otherwise the method returns null at once, and a
 * worker thread downloads, caches and posts the image to a Handler. That Handler passes it to
 * CallbackImp1 on the thread that called loadDrawable.
 */
package cn.drarefen.LivableTownCPS.tools;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncHandler1 {
	private Map<String, SoftReference<Drawable>> imagesCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	
	private SoftReference<Drawable> softReference;
	
	public Drawable loadDrawable(final String imageUrl, final CallbackImp1 callbackImp){
		if(imagesCache.containsKey(imageUrl)){
			//从缓存中读取
			softReference = imagesCache.get(imageUrl);
			// A soft reference can be emptied under memory pressure, and an emptied entry leads to
			// a fresh download.
			if(softReference.get() != null){
				return softReference.get();
			}
		}
		// The Handler binds to the caller's Looper, so call loadDrawable from a Looper thread such
		// as the UI thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callbackImp.imageLoader((Drawable) msg.obj);
			}
		};
		
		//建立新一个用于从网上取图片的线程
		new Thread(){
			@Override
			public void run() {
				super.run();
				Drawable imageDrawable = null;
				try (InputStream in = new URL(imageUrl).openStream()) {
					imageDrawable = Drawable.createFromStream(in, "src");
					//加入缓存
					imagesCache.put(imageUrl, new SoftReference<Drawable>(imageDrawable));
					//发送消息
					Message msg = handler.obtainMessage(0,imageDrawable);
					handler.sendMessage(msg);
				}
				catch (FileNotFoundException e) {
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		return null;
	}
	
	public interface ImageCallback{
		public void imageLoader(Drawable imageDrawable);
	}
}
