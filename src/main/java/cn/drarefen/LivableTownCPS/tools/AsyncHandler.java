/*
 * Loads images from URLs and caches them by URL behind soft references. loadDrawable returns a
 * cached image at once if the collector has not cleared it. Otherwise it returns null and
 * downloads the image on a new thread. The thread stores the result in the cache, then posts it
 * through a Handler so that CallbackImp receives it on the calling thread.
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

public class AsyncHandler {
	private Map<String, SoftReference<Drawable>> imagesCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	
	private SoftReference<Drawable> softReference;
	
	public Drawable loadDrawable(final String imageUrl, final CallbackImp callbackImp){
		if(imagesCache.containsKey(imageUrl)){
			//从缓存中读取
			softReference = imagesCache.get(imageUrl);
			// A cleared reference means the collector reclaimed the image, so the code falls
			// through and downloads it again.
			if(softReference.get() != null){
				return softReference.get();
			}
		}
		// This Handler is built on the calling thread, so that thread needs a Looper, and it is
		// the one that runs the callback.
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
