/*
 * Shows one activity's details and lets the user sign up for it. On creation it loads the HTML
 * body into a WebView, then a worker thread POSTs the activity id and the stored user id to the
 * server, and the handler turns the JSON reply into the title, the times and either the sign-up
 * button or the signed-up label. Tapping the button POSTs to the sign-up script, and a success
 * starts the same detail fetch again. The `result` field carries each reply from the worker thread
 * to the handler, and `alertFlag` lets Back on the progress dialog stop a reply from being
 * applied.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ActivitiesInfoActivity extends Activity {
	public TextView titleTV=null;
	public TextView start_timeTV=null;
	public TextView end_timeTV=null;
	public WebView webView=null;
	public LinearLayout luser=null;
	public TextView project_nameTV=null;
	Dialog myDialog=null;
	/**
	 * 0 lets a finished worker thread post its message; Back on myDialog sets it to 1, so the
	 * request still runs but its reply is never handed to the handler.
	 */
	int alertFlag=0;
	/**
	 * Written on the worker thread and read in the handler; it is reset to "" only when the server
	 * answers 200, so a failed or non-200 request leaves the previous reply in place.
	 */
	String result="";
	String serverUrl="";
	String id = "";
	String trad_id = "";
	Button toupiao=null;
	TextView yibaoming =null;
	Dialog loadDialog = null;
	private static final int requestCode=888;
	/**
	 * Created when the activity is constructed, so handleMessage runs on the main thread, where
	 * the views may be touched.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A state of "1" shows the sign-up button and "-1" shows the signed-up label; any
			// other state leaves both views as they were. A missing key makes getString throw,
			// which falls into the failure toast.
			case 0://成功获取
				myDialog.dismiss();
				if(!"".equals(result)){
					try {
						JSONObject jsonobj=new JSONObject(result);
						titleTV.setText(jsonobj.getString("title"));
						start_timeTV.setText(jsonobj.getString("starttime"));
						end_timeTV.setText(jsonobj.getString("endtime"));
						if("1".equals(jsonobj.getString("state"))){
							toupiao.setVisibility(View.VISIBLE);
							yibaoming.setVisibility(View.GONE);
						}else if("-1".equals(jsonobj.getString("state"))){
							yibaoming.setVisibility(View.VISIBLE);
							toupiao.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ActivitiesInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ActivitiesInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				break;
			// myDialog is not dismissed here because baoming() already dismisses it in its finally
			// block; an empty reply shows nothing.
			case 1://报名
				if(!"".equals(result)){
					try {
						JSONObject jsonobj=new JSONObject(result);
						if("1".equals(jsonobj.getString("success"))){
							Toast.makeText(ActivitiesInfoActivity.this, "报名成功!", Toast.LENGTH_SHORT).show();
							// After a successful sign-up the details are fetched again so the
							// state flips to the signed-up label; message 0 then runs the same
							// path as the first load.
							new Thread(){
								public void run(){
									Looper.prepare();
									getActivities();
									if(alertFlag == 0){
										messageHandler.sendEmptyMessage(0);
									}
								}
							}.start();
						}else{
							Toast.makeText(ActivitiesInfoActivity.this, jsonobj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ActivitiesInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Clears alertFlag before showing the dialog, so an earlier Back press cannot suppress this
	 * reply; the request runs off the main thread.
	 */
	public void baoming(View v){
		alertFlag = 0;
		myDialog.show();
		new Thread(){
			public void run(){
				Looper.prepare();
				baoming();
				if(alertFlag == 0){
					messageHandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitiesinfo);
		// The starting Intent must carry an "id" extra; with no extras at all getExtras() returns
		// null and this line throws.
		id=getIntent().getExtras().getString("id");
		// Script names are appended directly to this base, so the string resource has to end with
		// the path separator.
		serverUrl = (String) getResources().getText(R.string.url);
		titleTV=(TextView)findViewById(R.id.titietext);
		start_timeTV=(TextView)findViewById(R.id.start_time);
		end_timeTV=(TextView)findViewById(R.id.end_time);
		toupiao=(Button)findViewById(R.id.toupiao);
		yibaoming =(TextView)findViewById(R.id.yibaoming);
		webView = (WebView) findViewById(R.id.content);
		// Fully transparent, so the layout's own background shows behind the page.
		webView.setBackgroundColor(Color.parseColor("#00000000"));
		project_nameTV=(TextView)findViewById(R.id.project_name);
		project_nameTV.setText(getData("project_name"));
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		loadDialog = new Dialog(this,R.style.Transparent1);
		// Returning false leaves the Back key unconsumed after the overlay is closed.
		loadDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					loadDialog.dismiss();
				}
				return false;
			}
		});
		loadDialog.setContentView(R.layout.dialog);
		loadDialog.getWindow().setWindowAnimations(0);
		webView.setWebViewClient(new WebViewClient() { 
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				//系统自带的网页浏览器是可以打开新浏览窗口的，
				//所有当有链接时（也就是点击网页到其它网页时），会触发这个方法
				//因此，要在这个方法里，写上要执行的代码
				view.loadUrl(url);// 所有的连接的响应在webView中进行
				return false;
	        }
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page with a short local message; the null base URL means it
				// has no origin.
				String errorHtml = "<html><body><h1>网络不给力</h1></body></html>";
                view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown on every page start and hidden in onPageFinished, so each link followed in
				// the view shows the overlay again.
				loadDialog.show();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadDialog.dismiss();
			}
		});
		webView.loadUrl(serverUrl+"getactivitiescontent.php?id="+id);
		myDialog=new Dialog(this,R.style.Transparent1);
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Besides closing the dialog, this marks any pending request as abandoned through
				// alertFlag.
				if(keyCode==KeyEvent.KEYCODE_BACK){
					myDialog.dismiss();
					alertFlag=1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);//设置窗口弹出动画为空
		alertFlag = 0;
		myDialog.show();
		new Thread(){
			public void run(){
				Looper.prepare();
				getActivities();
				if(alertFlag == 0){
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}
	public void toback(View v){
		finish();
	}
	/**
	 * 报名
	 */
	public void baoming(){
		// Posts the activity id and user id to the sign-up script and stores the reply text in
		// result; any exception is only printed, so the caller learns of failure only through
		// result.
		URL url = null;
		try {
			url = new URL(serverUrl+"baoming.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(url!=null){
			HttpURLConnection urlConn = null;
			OutputStream out = null ;
			DataOutputStream data = null;				
			InputStream input = null;
			InputStreamReader inputReader = null;
			BufferedReader reader = null;
			try {
				urlConn= (HttpURLConnection)url.openConnection(); //打开URL
				urlConn.setDoInput(true); //可以读入
				urlConn.setDoOutput(true); //可以写出
				urlConn.setConnectTimeout(30*1000); //设置超时时间
				urlConn.setReadTimeout(30*1000);
				urlConn.setRequestMethod("POST"); //设置发送方式为POST
				urlConn.setUseCaches(false); //POST方式不能使用缓存
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect(); //建立连接
				out = urlConn.getOutputStream(); //拿到URL的Output流，用于发送字节
				data = new DataOutputStream(out);
				
				// Each value passes through DESCoder.encrypt and is then URL-encoded as UTF-8; the
				// "" + prefix turns a null id into the text "null", and getData yields "" for a
				// user who is not stored.
				String para = "id="+URLEncoder.encode(DESCoder.encrypt(""+id),"UTF-8");
				para+="&user_id="+URLEncoder.encode(DESCoder.encrypt(""+getData("id")),"UTF-8");
				System.out.println(url+"?"+para);
				// writeBytes keeps only the low byte of each char, which is enough here because
				// URL encoding yields ASCII only.
				data.writeBytes(para); //写入内容
				data.flush(); //发送内容
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { //连接建立获取反馈200
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input,"UTF-8"); //转换输入流
					reader = new BufferedReader(inputReader); //建立缓存
					result = "";
					String line = null;
					while ((line = reader.readLine())!=null) { //读出内容
						// Lines are trimmed and joined with no separator, e.g. the lines "{" and "
						// \"success\":\"1\"}" become {"success":"1"}.
						result += line.trim();
					}
					// Drops a leading byte-order mark, which would otherwise make the JSONObject
					// parse fail.
					if(result!=null&&result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{//关闭，释放资源
				// Runs whether the request worked or not, so the spinner never outlives this call.
				myDialog.dismiss();
				try {
					if(data!=null){
						data.close();
					}
					if(out!=null){
						out.close();
					}
					if(reader!=null){
						reader.close();
					}
					if(inputReader!=null){
						inputReader.close();
					}
					if(input!=null){
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
	}
	/**
	 * 获取活动信息
	 */
	public void getActivities(){
		// Same request shape as baoming(), but it asks for the activity's details and leaves
		// myDialog open, since handler case 0 dismisses it.
		URL url = null;
		try {
			url = new URL(serverUrl+"getactivities.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(url!=null){
			HttpURLConnection urlConn = null;
			OutputStream out = null ;
			DataOutputStream data = null;				
			InputStream input = null;
			InputStreamReader inputReader = null;
			BufferedReader reader = null;
			try {
				urlConn= (HttpURLConnection)url.openConnection(); //打开URL
				urlConn.setDoInput(true); //可以读入
				urlConn.setDoOutput(true); //可以写出
				urlConn.setConnectTimeout(30*1000); //设置超时时间
				urlConn.setReadTimeout(30*1000);
				urlConn.setRequestMethod("POST"); //设置发送方式为POST
				urlConn.setUseCaches(false); //POST方式不能使用缓存
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect(); //建立连接
				out = urlConn.getOutputStream(); //拿到URL的Output流，用于发送字节
				data = new DataOutputStream(out);
				
				String para = "id="+URLEncoder.encode(DESCoder.encrypt(""+id),"UTF-8");
				para+="&user_id="+URLEncoder.encode(DESCoder.encrypt(""+getData("id")),"UTF-8");
				System.out.println(url+"?"+para);
				data.writeBytes(para); //写入内容
				data.flush(); //发送内容
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { //连接建立获取反馈200
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input,"UTF-8"); //转换输入流
					reader = new BufferedReader(inputReader); //建立缓存
					result = "";
					String line = null;
					while ((line = reader.readLine())!=null) { //读出内容
						result += line.trim();
					}
					if(result!=null&&result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{//关闭，释放资源
				try {
					if(data!=null){
						data.close();
					}
					if(out!=null){
						out.close();
					}
					if(reader!=null){
						reader.close();
					}
					if(inputReader!=null){
						inputReader.close();
					}
					if(input!=null){
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
	}
	/**
	 * Reads from the "user" preferences file and returns "" when the key is absent; this class
	 * reads "project_name" and "id" from it.
	 */
	private String getData(String key){
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(key,"");
	}
}
