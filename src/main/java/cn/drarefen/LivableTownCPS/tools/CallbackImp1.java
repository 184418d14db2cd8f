/*
 * Callback that puts a downloaded image into its ImageView and stretches it with FIT_XY to the
 * view's bounds; a null image or view changes nothing.
 */
package cn.drarefen.LivableTownCPS.tools;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class CallbackImp1 implements AsyncHandler.ImageCallback{
	private ImageView imageView = null;
	DisplayMetrics metric = null;
	int w = 1;
	
	public CallbackImp1(ImageView iw,DisplayMetrics outMetrics,int w){
		this.imageView = iw;
		this.metric = outMetrics;
		this.w = w;
	}
	
	public void imageLoader(Drawable imageDrawable) {
		if(imageDrawable != null && imageView != null){
			imageView.setImageDrawable(imageDrawable);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
}
