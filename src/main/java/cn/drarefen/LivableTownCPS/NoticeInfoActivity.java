/*
 * Shows one notice. onCreate reads the notice id from the launching intent, shows a modal dialog
 * and starts a worker thread. That thread POSTs the DES-encrypted id to getnotice.php and stores
 * the UTF-8 JSON reply in result. Unless the user backed out of the dialog, it then signals
 * handler h. On the UI thread, h fills the title, time and optional project name, and loads the
 * notice body into the WebView from getnoticecontent.php using the plain id. The fields result and
 * alertFlag are shared between the worker thread and the handler.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class NoticeInfoActivity extends Activity{
	private static final int requestCode = 888;
	public TextView titleTV= null,create_timeTV = null,project_nameTV = null;
	public WebView webView = null;
	public LinearLayout luser = null;
	Dialog loadDialog;
	Dialog myDialog = null;
	/**
	 * Set to 1 when the back key dismisses myDialog; the worker thread checks it and skips posting
	 * the result.
	 */
	int alertFlag = 0;

	/**
	 * result is written by the worker thread in getNotice and read by handler h; it stays empty
	 * when the reply is not HTTP 200.
	 */
	String result = "",serverUrl = "", id = "", trad_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.noticeinfo);
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws.
		id = this.getIntent().getExtras().getString("id");
		
		serverUrl = (String) this.getResources().getText(R.string.url);
		titleTV = (TextView)findViewById(R.id.titietext);
		TextPaint tp = titleTV.getPaint();
		tp.setFakeBoldText(true); // 设置加粗
		create_timeTV = (TextView)findViewById(R.id.create_time);
		luser = (LinearLayout)findViewById(R.id.luser);
		project_nameTV = (TextView)findViewById(R.id.project_name);
		webView = (WebView)findViewById(R.id.content);
		// Fully transparent, so the layout behind the WebView shows through.
		webView.setBackgroundColor(Color.parseColor("#00000000"));
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		myDialog = new Dialog(NoticeInfoActivity.this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				// Returning false leaves the dialog's own back-key handling in place.
				return false;
			}
		});    
		myDialog.setContentView(R.layout.dialog);     
		myDialog.getWindow().setWindowAnimations(0);    
		alertFlag = 0;
		myDialog.show(); 
		
		Thread initThread = new Thread() {
			public void run() {
				Looper.prepare();
				getNotice(id);
				// 对话框未被返回键取消时才显示结果
				if (alertFlag == 0)
					h.sendEmptyMessage(0);
			}
		};
		initThread.start();
	}
	
	public void toback(View v){
		NoticeInfoActivity.this.finish();
	}
	/**
	 * Runs on the worker thread. The finally block dismisses myDialog whether the request succeeds
	 * or throws.
	 */
	public void getNotice(String url_id){ 
		URL url = null;
		try {
			url = new URL(serverUrl+"getnotice.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(url != null){
			HttpURLConnection urlConn=null;
			String para = "";
			OutputStream out=null;
			DataOutputStream printout=null;
			InputStream in=null;
			InputStreamReader isReaderUTF8;
			BufferedReader isBReaderUTF8;
			isReaderUTF8= null;
			isBReaderUTF8 = null;
			try {
				urlConn = (HttpURLConnection)url.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");// 请求方式
				urlConn.setUseCaches(false);// setDoOutput为true就是用户传输数据，POST请求不能使用缓存
				urlConn.setInstanceFollowRedirects(true);//本次连接重定向
				// 连接，从postUrl.openConnection至此的配置必须要在connect之前完成。
				urlConn.connect();
				out = urlConn.getOutputStream();
				printout=new DataOutputStream(out);
				// 使用Get请求setDoOutput默认就是false

				para = "notice_id="+ URLEncoder.encode(DESCoder.encrypt(url_id+""), "UTF-8");

				System.out.println(url+"?"+para);
				printout.writeBytes(para);
				printout.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 此处getInputStream会隐含的进行connect(即：如同调用上面的connect()方法，
					// 所以在开发中不调用上述的connect()也可以)。
					in = urlConn.getInputStream();
					// 将返回的输入流转换成字符串
					isReaderUTF8 = new InputStreamReader(in, "UTF-8");
					isBReaderUTF8 = new BufferedReader(isReaderUTF8);

					String inputLine;
					result = "";

					while ((inputLine = isBReaderUTF8.readLine()) != null) {
						// Lines are trimmed and joined with no separator, so the lines {"a": and
						// 1} become {"a":1}.
						result += inputLine.trim();
					}

					// A leading U+FEFF byte-order mark would make JSONObject reject the text, so
					// it is dropped.
					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				myDialog.dismiss();
				try {
					if (printout != null)
						printout.close();
					
					if (out != null)
						out.close();
					
					if (isBReaderUTF8 != null)
						isBReaderUTF8.close();
					
					if (isReaderUTF8 != null)
						isReaderUTF8.close();
					
					if (in != null)
						in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}

				urlConn.disconnect();
			}
		}	
	}
	
	/**
	 * The field is initialised while the activity is being built on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!"".equals(result)) {
					try {
						JSONObject jsonobj = new JSONObject(result);
						titleTV.setText(jsonobj.getString("notice_title"));
						create_timeTV.setText(jsonobj.getString("send_time"));
						// The project name row is shown only when pname is neither empty nor the
						// literal text "null"; otherwise luser keeps its layout visibility.
						if(!"".equals(jsonobj.getString("pname"))&&!"null".equals(jsonobj.getString("pname"))){
							project_nameTV.setText(jsonobj.getString("pname"));
							luser.setVisibility(View.VISIBLE);
						}
						// This second dialog covers WebView page loads. onPageStarted shows it and
						// onPageFinished dismisses it.
						loadDialog = new Dialog(NoticeInfoActivity.this, R.style.Transparent1);
						loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									loadDialog.dismiss();
								}
								return false;
							}
						});    
						loadDialog.setContentView(R.layout.dialog);     
						loadDialog.getWindow().setWindowAnimations(0);    
						
						webView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Links tapped inside the notice open in this same WebView.
								view.loadUrl(url); // 由本WebView加载这个Url
								return false;
							}
							
							@Override
							public void onReceivedError(WebView view, int errorCode,	String description, String failingUrl) {
								super.onReceivedError(view, errorCode, description, failingUrl);
								
								// When a page fails to load, a short network-failure message
								// replaces it.
								String errorHtml = "<html><body><h1>网络不给力</h1></body></html>";
								view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
								
							}
		
							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								super.onPageStarted(view, url, favicon);
								loadDialog.show();
							}
		
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								loadDialog.dismiss();
							}
						});
						// The content page takes the plain id in the query string, unlike the
						// encrypted POST in getNotice.
						webView.loadUrl(serverUrl+"getnoticecontent.php?id="+id);
					} catch (Exception e) {
						// A reply that is not JSON, or that lacks one of the keys read above, ends
						// up here and shows the failure toast.
						e.printStackTrace();
						Toast.makeText(NoticeInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT)
						.show();
					}
				} else {
					Toast.makeText(NoticeInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}
