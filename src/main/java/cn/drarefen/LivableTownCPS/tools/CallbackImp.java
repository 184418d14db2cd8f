/*
 * Shows a downloaded image in an ImageView. When w is nonzero, it first sizes the view to the
 * screen width less 24 pixels and scales the height to keep the image's aspect ratio.
 */
package cn.drarefen.LivableTownCPS.tools;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CallbackImp implements AsyncHandler.ImageCallback{
	private ImageView imageView = null;
	DisplayMetrics metric = null;
	int w = 1;
	
	public CallbackImp(ImageView iw,DisplayMetrics outMetrics,int w){
		this.imageView = iw;
		this.metric = outMetrics;
		this.w = w;
	}
	
	public void imageLoader(Drawable imageDrawable) {
		if(imageDrawable != null && imageView != null){
			if(this.w != 0){
				int pwidth = metric.widthPixels - 24;
				// Example: a 1080-pixel-wide screen gives pwidth 1056, and a 400x300 image then
				// gets height 1056*300/400 = 792.
				int pheight = (pwidth * (imageDrawable.getMinimumHeight())) / imageDrawable.getMinimumWidth();
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				
				lp.width = pwidth;
				lp.height = pheight;
				
				imageView.setLayoutParams(lp);
			}
			imageView.setImageDrawable(imageDrawable);
		}
	}
}
