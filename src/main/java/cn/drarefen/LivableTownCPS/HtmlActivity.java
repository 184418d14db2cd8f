/*
 * Shows an HTML page bundled in the app's assets in a WebView with JavaScript enabled, taking the
 * asset path and header title from the launching intent's "url" and "title" extras.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class HtmlActivity extends Activity
{		
    public WebView webView; 
    
    public TextView titleView ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html);
        webView = (WebView)findViewById(R.id.WebView);
        titleView= (TextView)findViewById(R.id.title);
        // The launching intent must carry extras; without them, getExtras() is null and this line
        // throws.
        titleView.setText(this.getIntent().getExtras().getString("title"));
        webView.getSettings().setJavaScriptEnabled(true);         
        try{
        webView.loadUrl("file:///android_asset/"+this.getIntent().getExtras().getString("url")); 
        }catch(Exception ex){
        ex.printStackTrace();
        }
    }

	public void toback(View v) {
		finish();
	}
    
}
