/*
 * Shows a splash screen, then routes the user either straight to the login screen or, when the
 * stored "autologin" preference is "1", through a background auto-login request first. A worker
 * thread posts form fields to the server, each DES-encrypted with DESCoder and then URL-encoded,
 * and stores the reply text in the shared result field. It then signals the main-thread Handler h
 * by message code. The handler parses the JSON reply, copies the owner's fields into the "user"
 * SharedPreferences and opens MainTabActivity, or falls back to LoginActivity. Network failures
 * raise a dialog that ends the process.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

public class Splash extends Activity {
	/**
	 * Delay in milliseconds before each screen change, used by every postDelayed call in the
	 * handler.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Raw reply body, written by the worker thread in login and read by message 0 on the main
	 * thread; "" means no usable reply arrived.
	 */
	String result = "";
	String url = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Base server address from resources; login appends "autologin.php" directly to it.
		url = (String) getResources().getText(R.string.url);
		// Only the exact string "1" starts auto-login; a missing key reads as "" and leads to the
		// login screen after the delay.
		if("1".equals(getData("autologin"))) {
			toLogin();
		} else {
			//直接跳转
			h.sendEmptyMessage(2);
		}
	}
	
	/**
	 * 保存数据
	 * @param key
	 * @param value
	 */
	private void saveData(String key, String value) {
		SharedPreferences preferences = getSharedPreferences(
				"user", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so later getData calls in this activity see the new value.
		editor.commit();
	}
	
	/**
	 * 获取本地数据
	 * @param key
	 * @return
	 */
	private String getData(String key) {
		SharedPreferences settings = getSharedPreferences(
				"user", MODE_PRIVATE);
		// Missing keys return "" rather than null, so callers can compare with "1" or encrypt the
		// value without a null check.
		return settings.getString(key, "");
	}
	
	/**
	 * 自动登录
	 */
	public void toLogin() {
		// The network call runs off the main thread. Message 0 is sent after login returns whether
		// it succeeded or not, so case 0 must cope with an empty result.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				//登录
				login(getData("mobile"), getData("vcode"));
				h.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * 登录
	 * @param username
	 * @param vcode
	 */
	protected void login(String username, String vcode) {
		URL targetUrl = null;
		try {
			targetUrl = new URL(url + "autologin.php");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		BufferedReader reader = null;
		InputStreamReader isr = null;
		InputStream is = null;
		OutputStream out = null;
		DataOutputStream dos = null;
		if (url != null) {
			try {
				// 初始化对象
				urlConn = (HttpURLConnection) targetUrl.openConnection();
				// 设置输入可用
				urlConn.setDoInput(true);
				// 设置输出可用
				urlConn.setDoOutput(true);
				// 设置连接超时限制(30秒)
				urlConn.setConnectTimeout(30 * 1000);
				// 设置读取超时限制(30秒)
				urlConn.setReadTimeout(30 * 1000);
				// 设置传入参数的格式:请求参数应该是 name1=value1&name2=value2 的形式
				urlConn.setRequestMethod("POST");
				// 设置缓存不可用
				urlConn.setUseCaches(false);
				// 设置自动重定向
				urlConn.setInstanceFollowRedirects(true);
				// 连接
				urlConn.connect();
				// 打开输出流
				out = urlConn.getOutputStream();
				dos = new DataOutputStream(out);
				// 每个参数分别加密并编码
				String parm = "username=" + URLEncoder.encode(DESCoder.encrypt(username), "UTF-8") + "&vcode=" + URLEncoder.encode(DESCoder.encrypt(vcode), "UTF-8");
				parm += "&userid=" + URLEncoder.encode(DESCoder.encrypt(getData("push_userId")), "UTF-8") + "&channelid=" + URLEncoder.encode(DESCoder.encrypt(getData("push_channelId")), "UTF-8");
				parm += "&project_id=" + URLEncoder.encode(DESCoder.encrypt(getData("project_id")), "UTF-8");
				System.out.println(url + "login.php");
				dos.writeBytes(parm);
				dos.flush();
				// 调用HttpURLConnection对象的getResponseCode()方法
				// 获取请求的相应状态码
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 此处getInputStream会隐含的进行connect(即:如同调用上面的connect()方法,所以在开发中不调用
					// connect()也可以)
					is = urlConn.getInputStream();
					isr = new InputStreamReader(is,"utf-8");
					reader = new BufferedReader(isr);
					result = "";
					String inputLine;
					while ((inputLine = reader.readLine()) != null) {
						// Lines are trimmed and joined with no separator, which keeps a JSON body
						// intact but drops line breaks.
						result += inputLine.trim();
					}
					// Strips a leading byte order mark that would otherwise make the JSON parser
					// fail.
					if(result != null && result.startsWith("\ufeff")) {
						result = result.substring("\ufeff".length());
					}
				} else {
					h.sendEmptyMessage(6);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, including a timeout after the 30-second limits, also raises the
				// network error dialog.
				h.sendEmptyMessage(6);
			} finally {
				try {
					if (dos != null)
						dos.close();
					if (out != null)
						out.close();
					if (reader != null)
						reader.close();
					if (isr != null)
						isr.close();
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
	}
	
	/**
	 * Built in a field initializer, so it is bound to the main thread. Codes: 0 evaluates the
	 * login reply, 1 and 2 open the main or login screen after the delay, 6 shows the network
	 * error dialog.
	 */
	Handler h = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//直接跳转
				new Handler().postDelayed(new Runnable() { 
				    public void run() { 
		                Intent mainIntent = new Intent(Splash.this,MainTabActivity.class); 
		                Splash.this.startActivity(mainIntent); 
		                Splash.this.finish(); 
				    } 
				}, SPLASH_DISPLAY_LENGHT); 
				break;
			case 2:
				//直接跳转
				new Handler().postDelayed(new Runnable() { 
				    public void run() { 
		                Intent mainIntent = new Intent(Splash.this,LoginActivity.class); 
		                Splash.this.startActivity(mainIntent); 
		                Splash.this.finish(); 
				    } 
				}, SPLASH_DISPLAY_LENGHT); 
				break;
			case 6:
				// Not cancelable, so the user must press the button, which ends the whole process
				// with System.exit(0).
				new AlertDialog.Builder(Splash.this).setTitle("提示").setMessage("网络异常！")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											System.exit(0);
										} catch (Exception ex) {
										}
									}
								}).show();
				break;
			case 0:
				//判断是否登录成功
				try {
					// Expects a "success" string and, on success, an "owner" object; any missing
					// key throws JSONException and lands in the catch below.
					JSONObject jsonobj = new JSONObject(result);
					String success = jsonobj.getString("success");
					if ("1".equals(success)) {
						JSONObject owner = jsonobj.getJSONObject("owner");
						// Overwrites the locally stored profile, including vcode, so the next
						// auto-login sends the values the server returned.
						saveData("id", owner.getString("id"));
						saveData("mobile", owner.getString("mobile"));
						saveData("name", owner.getString("name"));
						saveData("card_no", owner.getString("card_no"));
						saveData("acct_id", owner.getString("acct_id"));
						saveData("acct_no", owner.getString("acct_no"));
						saveData("project_id", owner.getString("project_id"));
						saveData("project_name", owner.getString("project_name"));
						saveData("company_id", owner.getString("company_id"));
						saveData("company_name", owner.getString("company_name"));
						saveData("vcode", owner.getString("vcode"));
						saveData("img", owner.getString("img"));
						//直接跳转
						new Handler().postDelayed(new Runnable() { 
						    public void run() { 
				                Intent mainIntent = new Intent(Splash.this,MainTabActivity.class); 
				                Splash.this.startActivity(mainIntent); 
				                Splash.this.finish(); 
						    } 
						}, SPLASH_DISPLAY_LENGHT); 
						
					} else {
						// On a rejected login, shows the error toast, then opens the login screen
						// after the same delay.
						result = "";
						Toast.makeText(Splash.this, "帐号或密码错误", Toast.LENGTH_SHORT).show();
						new Handler().postDelayed(new Runnable() { 
						    public void run() { 
				                Intent mainIntent = new Intent(Splash.this,LoginActivity.class); 
				                Splash.this.startActivity(mainIntent); 
				                Splash.this.finish(); 
						    } 
						}, SPLASH_DISPLAY_LENGHT); 
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					//应答无法解析时转到登录页(网络异常已由对话框提示)
					if (!"".equals(result)) {
						h.sendEmptyMessage(2);
					}
				}
				break;
			default: {
				
			}
			}

		}
	};
}
