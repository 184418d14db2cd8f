/*
 * Shows details for one item whose id arrives as an intent extra. A WebView loads that item's HTML
 * content from the server. Meanwhile a worker thread posts the encrypted item id and the stored
 * user id to a second endpoint and leaves the raw reply in the shared field result. A handler
 * message on the main thread then parses that reply as JSON to fill the title and join-time views.
 * The back key on the waiting dialog sets alertFlag, which stops the worker from posting that
 * message.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.DESCoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AijiayuanInfoActivity extends Activity{
	
	
	private static final int requestCode = 888;
	public TextView titleTV = null;
	public TextView join_timeTV = null;
	public TextView end_timeTV = null;
	public WebView webView = null;
	public LinearLayout luser = null;
	public TextView project_nameTV = null;
	Dialog myDialog = null;
	Dialog loadDialog;
	/**
	 * Set to 0 when the waiting dialog opens and to 1 when the user backs out of it; the worker
	 * thread checks it after the request returns.
	 */
	int alertFlag = 0;
	/**
	 * Written by the worker thread and read by the handler on the main thread; an empty string
	 * means no usable reply arrived.
	 */
	String result = "";
	String serverUrl = "";
	String id = "";
	String trad_id = "";
	Button toupiao = null;
	TextView yibaoming = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aijiayuaninfo);
		
		Bundle bundle = getIntent().getExtras();
		// The page URL and the worker's request both read this field, so it must be set before
		// either starts.
		id = bundle.getString("id");
		serverUrl = (String) getResources().getText(R.string.url);
		
		titleTV = ((TextView)findViewById(R.id.titietext));
		join_timeTV = ((TextView)findViewById(R.id.join_time));
		
		project_nameTV = ((TextView)findViewById(R.id.project_name));
		project_nameTV.setText(getData("project_name"));
		
		webView = (WebView) findViewById(R.id.content);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setBackgroundColor(Color.parseColor("#00000000"));
		loadDialog = new Dialog(AijiayuanInfoActivity.this,
				R.style.Transparent1);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back dismisses the loading dialog, and returning false still lets the key go on
				// to normal handling.
				if (keyCode == event.KEYCODE_BACK) { // 监控返回键
					loadDialog.dismiss();
				}
				return false;
			}
		});
		loadDialog.setContentView(R.layout.dialog);
		loadDialog.getWindow().setWindowAnimations(0);
		//render HTML   
		webView.setWebViewClient(new WebViewClient(){  
		    // Loads every followed link inside this same WebView rather than handing it to another
		    // app.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);  
		        return false;  
		    }
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        // On a load error, the failed page is replaced by a small inline HTML page.
		        String errorHtml = "<html><body><h1>网络不给力</h1></body></html>";
		        view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        super.onPageStarted(view, url, favicon);
		        // Each page start shows the loading dialog and each finish dismisses it, so
		        // redirects may show and dismiss it more than once.
		        loadDialog.show();
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        loadDialog.dismiss();
		    }
		});
		//加载需要显示的网页   
		webView.loadUrl(serverUrl+"getaijiayuancontent.php?id="+id);

		// 提示框
		myDialog =  new Dialog(AijiayuanInfoActivity.this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == event.KEYCODE_BACK) { // 监控返回键
					myDialog.dismiss();
					// Tells the worker thread not to send message 0 once the user has left the
					// dialog.
					alertFlag = 1;
				}
				return false;

			}
		});
		myDialog.setContentView(R.layout.dialog);// 自定义对话框布局
		myDialog.getWindow().setWindowAnimations(0);
		alertFlag = 0;
		myDialog.show();
		
		new Thread(){
    		@Override
    		public void run() {
    			// The field handler was created on the main thread, so messages it receives are
    			// still handled there.
    			Looper.prepare();
   				getAijiayuan();
   				// Skipped when the user pressed back on the waiting dialog, so no views are filled
   				// and no toast is shown.
   				if(alertFlag == 0){
   					handler.sendEmptyMessage(0);
   				}
    		};
    	}.start();
		
	}
	
    public void toback(View v){
		this.finish();
	}
    /**
     * Sends the item id and user_id as a form body, each DES-encrypted and then URL-encoded. On
     * HTTP 200 the reply lines go into result. On any other status or an exception, result keeps
     * its earlier value, which starts as "", and the handler then shows the failure toast.
     */
    public void getAijiayuan() {
		URL infoUrl = null;
		try {
			infoUrl = new URL(serverUrl+"getaijiayuan.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (infoUrl != null) {
			HttpURLConnection httpConnection = null;
			OutputStream os = null;
			DataOutputStream ds = null;
			InputStream is = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				httpConnection = (HttpURLConnection) infoUrl.openConnection();
				httpConnection.setDoInput(true); 
				httpConnection.setDoOutput(true);
				httpConnection.setConnectTimeout(30000);
				httpConnection.setReadTimeout(30000);
				httpConnection.setRequestMethod("POST");
				httpConnection.setUseCaches(false);
				httpConnection.setInstanceFollowRedirects(true);
				httpConnection.connect();
				os = httpConnection.getOutputStream();
				ds = new DataOutputStream(os);
				String para = "id=" + URLEncoder.encode(DESCoder.encrypt(id+""),"UTF-8"); // 待发送数据
				// getData returns "" when no user id is stored, so an empty value is encrypted and
				// sent.
				para += "&user_id=" + URLEncoder.encode(DESCoder.encrypt(getData("id")+""),"UTF-8");
				System.out.println(infoUrl + "?" + para);
				ds.writeBytes(para);
				ds.flush();
				if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
					is = httpConnection.getInputStream();
					isr = new InputStreamReader(is,"UTF-8");
					br = new BufferedReader(isr);
					result = "";
					String line;
					while ((line = br.readLine()) != null) {
						// Lines are trimmed and joined with no separator. This suits a JSON reply
						// but drops line breaks.
						result += line.trim();
					}
					// Removes a leading U+FEFF byte order mark, which would otherwise make the
					// JSON parse fail.
					if(result!=null && result.startsWith("\ufeff")){
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (ds != null) ds.close();
					if (os != null) os.close();
					if (br != null) br.close();
					if (isr != null) isr.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpConnection.disconnect();
			}
		}
	}
	/**
	 * In case 0, the waiting dialog closes and the views are filled from the keys "title" and
	 * "jointime". A malformed reply or a missing key throws and shows the same failure toast as an
	 * empty reply.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonobj;
			switch (msg.what) {
			case 0:
				myDialog.dismiss();
				if(!"".equals(result)){//数据组装
					try {
						jsonobj = new JSONObject(result);
						titleTV.setText(jsonobj.getString("title"));
						join_timeTV.setText(jsonobj.getString("jointime"));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(AijiayuanInfoActivity.this,"信息获取失败!",Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(AijiayuanInfoActivity.this,"信息获取失败!",Toast.LENGTH_SHORT).show();
				}
				
				break;
			case 1:
				if (!"".equals(result)) {
					try {
						jsonobj = new JSONObject(result);
						if("1".equals(jsonobj.getString("success"))){
						}
					} catch (Exception e) {
						
					}
				}
				break;
			}

		}
	};
	
	private String getData(String key){
		// Reads the app-private "user" preferences and returns "" when the key is absent.
		SharedPreferences sp = getSharedPreferences("user",  MODE_PRIVATE);
		return sp.getString(key,"");
	}

}
