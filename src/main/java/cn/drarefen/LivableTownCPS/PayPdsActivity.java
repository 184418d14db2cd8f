/*
 * Runs the payment screen for one order. onCreate reads the order fields from the launching Intent
 * and shows the stored account number. pay checks the typed password and turns it into a PIN
 * cipher through the native library. A worker thread then calls payweb, which POSTs every order
 * and account field, each DES-encrypted and URL-encoded, to the server and leaves the response in
 * the shared result field. The main-thread handler h reads result, shows the outcome, broadcasts
 * refresh intents and closes the screen, unless alertFlag shows the user backed out of the
 * progress dialog. onActivityResult starts the same upload from a cipher handed back by another
 * activity.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
import cn.drarefen.LivableTownCPS.tools.DESCoder;
import cn.drarefen.LivableTownCPS.tools.UnicodeUtil;
import cn.obsaria.KeyboardUtil;
import cn.obsaria.jniAPI;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PayPdsActivity extends Activity {
	
	EditText passwordET;
	String flag="-1";
	String url="";
	TextView acctTV;
	private boolean reload=false;
	Dialog myDialog = null;
	ListView lv =null;
	/**
	 * Stays 0 while the user waits. The back key on the progress dialog sets it to 1, which stops
	 * the worker thread from posting its message, so no outcome is shown and the screen stays
	 * open.
	 */
	int alertFlag = 0;
	int id=0;
	/**
	 * The worker thread writes the response body here and h reads it on the main thread. It is
	 * reset before each attempt, so an empty value means no HTTP 200 body arrived.
	 */
	String result="";
	Button cancel;
	boolean autologin = true;
	int order_id=0;
	String serial="";
	String prodid="";
	String prodna="";
	String ordertm = "";
	String tranam="";
	/**
	 * Holds the PIN cipher from the native library or from onActivityResult; payweb DES-encrypts
	 * it again before sending.
	 */
	String pwd = "";
	String payid="";
	private Context context;
	private Activity activity;
	
	/**
	 * onActivityResult matches request code 0; results for any other request code are ignored.
	 */
	private final int myRequestId = 0;
	private AsyncHandler handler = new AsyncHandler();
	/* 保存数据 */
	private void saveData(String key, String value) {
		// Uses the same private "user" preferences file that getData reads, and commit writes it
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("user",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/* 获取数据 */
	private String getData(String key) {
		SharedPreferences preferences = getSharedPreferences("user",
				MODE_PRIVATE);
		// A missing key yields an empty string, so absent profile fields are still sent, as
		// encrypted empty values, rather than failing.
		return preferences.getString(key, "");
	}
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.pay);
	        passwordET = (EditText) findViewById(R.id.password);
			// getExtras() is used directly, so the launching Intent must carry extras; order_id
			// becomes 0 when it is absent.
			order_id = getIntent().getExtras().getInt("order_id");
			payid = getIntent().getExtras().getString("payid");
			serial = getIntent().getExtras().getString("serial");
			prodid = getIntent().getExtras().getString("prodid");
			prodna = getIntent().getExtras().getString("prodna");
			ordertm = getIntent().getExtras().getString("ordertm");
			tranam = getIntent().getExtras().getString("tranam");
			acctTV = (TextView)findViewById(R.id.acct);
			// payweb appends "payorder.php" to this base text directly, with no separator added.
			url = (String) getResources().getText(R.string.url);
			acctTV.setText(getData("acct_no"));
			context = PayPdsActivity.this;
			activity = PayPdsActivity.this;
			// Together with the reflective setShowSoftInputOnFocus(false) call below, this keeps
			// the system keyboard hidden, so the password field takes input from the KeyboardUtil
			// keyboard opened on touch.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			try {
				// The method is looked up by reflection; any failure is only printed and setup
				// carries on.
				Class<? extends EditText> cls = passwordET.getClass(); 
				Method setShowSoftInputOnFocus; 
				setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class); 
				setShowSoftInputOnFocus.setAccessible(true); 
				setShowSoftInputOnFocus.invoke(passwordET, false); 
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			passwordET.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					new KeyboardUtil(activity, context, passwordET).showKeyboard();
					// Returning false lets the EditText still handle the touch itself.
					return false;
				}
			});
			InitView();
	    }
	    public void pay(View v) {
			// Accepted passwords are 4 to 12 characters long: "123" shows "too short", while
			// "1234" goes on to the license check.
			if (passwordET.getText().toString().length()==0) {
				Toast.makeText(PayPdsActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
			}else if(passwordET.getText().toString().length()<4){
				Toast.makeText(PayPdsActivity.this, "密码太短", Toast.LENGTH_LONG).show();
			}else if (passwordET.getText().toString().length()>12) {
				Toast.makeText(PayPdsActivity.this, "密码太长", Toast.LENGTH_LONG).show();
			} else {
				jniAPI jni = new jniAPI();
				// The native library must read its license from the "jni.lic" asset first; a
				// negative return stops the payment and shows the code in the toast.
				int ret = jni.HisuReadLicFromAssets(getAssets(), "jni.lic");
				if (0 > ret) {
					Toast.makeText(PayPdsActivity.this, "序列号验证失败[" + ret + "]", Toast.LENGTH_LONG).show();
				} else {
					String passwd = passwordET.getText().toString();
					String account = getData("acct_no");
					// The cipher is computed from both the typed password and the stored account
					// number.
					String cipherText = jni.HisuGetPinCipherOfSpecAccount(
							passwd, passwd.length(), account, account.length());
					pwd=cipherText;
						result = "";
						alertFlag = 0;
						// The dialog is shown before the thread starts and dismissed in payweb's
						// finally block, so it covers the whole network call.
						myDialog.show();
						Thread t= new Thread()
						{
							@Override
							public void run()
							{			
								// Prepares a Looper for this worker thread; loop() is never called
								// on it.
								Looper.prepare();
								payweb();
								// 网络通信部分结束
								if (alertFlag == 0) {
									h.sendEmptyMessage(0);
								}
							}
						};
						t.start();
				}
			}
		
		}
	    public void cancel(View v) {
	    	finish();
		}
	    	/**
	    	 * Builds the progress dialog used by both payment paths. onCreate calls it, and it
	    	 * must run before pay or onActivityResult calls myDialog.show().
	    	 */
	    	private void InitView() {
	    		myDialog = new Dialog(this, R.style.Transparent1);
	    	    myDialog.setOnKeyListener ( new  DialogInterface.OnKeyListener() {
	    	        @Override
	    	        public  boolean  onKey (DialogInterface dialog,  int  keyCode, KeyEvent event) {
	    	            if  (keyCode==KeyEvent.KEYCODE_BACK){
	    	            	myDialog.dismiss();
	    	            	alertFlag = 1;
	    	            } 
	    	            // Returning false keeps the default back handling after the dialog is
	    	            // dismissed and the flag is set.
	    	            return  false ;
	    	        }
	    	    });
	    	    myDialog.setContentView(R.layout.dialog);
	    	    // With animations off, the dialog appears and disappears at once.
	    	    myDialog.getWindow().setWindowAnimations(0);
		}
		/**
		 * Created as a field while the activity is being built on the main thread, so
		 * handleMessage runs on the UI thread and can show toasts and call finish.
		 */
		Handler h = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					System.out.println("result======"+result+"<<<<<");
					if(!"".equals(result)){
						try {
							System.out.println("rrrrrrrresult======"+UnicodeUtil.decodeUnicode(result));
							JSONObject jsonobj = new JSONObject(result);
							// A success value of "1" refreshes both order info and the order list.
							// A value of "-1" shows the balance message for code "0016" and the
							// server's msg for any other code, then refreshes only order info. Any
							// other value, JSON that can't be parsed, or an empty result shows a
							// generic failure.
							if("1".equals(jsonobj.getString("success"))){
								Toast.makeText(PayPdsActivity.this, "支付成功！", Toast.LENGTH_LONG).show();
							      Intent intent1 = new Intent("refreshorderinfo");
							      sendBroadcast(intent1);
							      Intent intent = new Intent("refreshorderlist");
							      sendBroadcast(intent);
							}else if ("-1".equals(jsonobj.getString("success"))) {
								if ("0016".equals(jsonobj.getString("code")) ) {
									Toast.makeText(PayPdsActivity.this, "余额不足！！", Toast.LENGTH_LONG).show();
								}else {
									Toast.makeText(PayPdsActivity.this, jsonobj.getString("msg"), Toast.LENGTH_LONG).show();
								}
							      Intent intent1 = new Intent("refreshorderinfo");
							      sendBroadcast(intent1);
							}else {
								Toast.makeText(PayPdsActivity.this, "支付失败！！", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PayPdsActivity.this, "支付失败！！", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(PayPdsActivity.this, "支付失败！！", Toast.LENGTH_LONG).show();
					}
					
					// The screen closes after every case 0 outcome; execution then falls into
					// default and breaks.
					finish();
				default:
					break;
				}
			}
		};
		protected void payweb(){
			reload = true;
			URL targetUrl = null;
			try {		
				targetUrl = new URL(url + "payorder.php");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			HttpURLConnection urlConn = null;
			OutputStream out = null;
			DataOutputStream data = null;
			InputStream input = null;
			InputStreamReader inputReader = null;
			BufferedReader reader = null;
			if(null==url){
				
			}else{
				try {
						urlConn = (HttpURLConnection) targetUrl.openConnection();
						urlConn.setDoInput(true);// 可以读取内容
						urlConn.setDoOutput(true);// 可以写入内容
						// Connecting and reading each wait up to 30000 ms.
						urlConn.setConnectTimeout(30000);// 30s，连接超时
						urlConn.setReadTimeout(30000);// 读取数据的超时时间
						urlConn.setRequestMethod("POST");
						urlConn.setUseCaches(false);
						urlConn.setInstanceFollowRedirects(true);
						urlConn.connect();
						out = urlConn.getOutputStream();
						data = new DataOutputStream(out);
						// Each value is DES-encrypted and then URL-encoded as UTF-8, so characters
						// such as &, = and + cannot break the form body. The stored "name" is sent
						// as both ownna and ownacctna.
						String para = "ownid=" + URLEncoder.encode(DESCoder.encrypt(getData("id")), "UTF-8")
								+ "&phone=" + URLEncoder.encode(DESCoder.encrypt(getData("mobile")),"UTF-8")
								+ "&ownna=" + URLEncoder.encode(DESCoder.encrypt(getData("name")), "UTF-8") 
								+ "&community=" + URLEncoder.encode(DESCoder.encrypt(getData("project_name")), "UTF-8") 
								+ "&comid=" + URLEncoder.encode(DESCoder.encrypt(getData("company_id")), "UTF-8") 
								+ "&comna=" + URLEncoder.encode(DESCoder.encrypt(getData("company_name")), "UTF-8")
								+ "&ownacct=" + URLEncoder.encode(DESCoder.encrypt((getData("acct_no"))), "UTF-8")
								+ "&ownacctna=" + URLEncoder.encode(DESCoder.encrypt(getData("name")), "UTF-8")
								+ "&pwd=" + URLEncoder.encode(DESCoder.encrypt(pwd), "UTF-8")
								+ "&com_acct=" + URLEncoder.encode(DESCoder.encrypt((getData("com_acct"))), "UTF-8")
								+ "&comacctna=" + URLEncoder.encode(DESCoder.encrypt(getData("com_acct_name")), "UTF-8") 
								+ "&prodid="+URLEncoder.encode(DESCoder.encrypt(prodid), "UTF-8") + "&prodna="+URLEncoder.encode(DESCoder.encrypt(prodna), "UTF-8") 
								+ "&ordertm="+URLEncoder.encode(DESCoder.encrypt(ordertm), "UTF-8") + "&tranam="+URLEncoder.encode(DESCoder.encrypt(tranam), "UTF-8")+ "&serial="+URLEncoder.encode(DESCoder.encrypt(serial), "UTF-8")
								+ "&order_id="+URLEncoder.encode(DESCoder.encrypt(order_id+""), "UTF-8")
								+ "&orderid="+URLEncoder.encode(DESCoder.encrypt(payid), "UTF-8");
								System.out.println("ownacct="+getData("acct_no")+" ownacctna="+getData("name"));
								System.out.println(targetUrl);
						// writeBytes keeps only the low byte of each char, which loses nothing
						// here because URLEncoder output is ASCII.
						data.writeBytes(para);
						data.flush();
						 // The body is read only for HTTP 200; any other status leaves result
						 // empty, which h reports as a failure.
						 if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								input = urlConn.getInputStream();
								inputReader = new InputStreamReader(input, "UTF-8");
								reader = new BufferedReader(inputReader);
								String inputLine = null;
								result = "";
								while (((inputLine = reader.readLine()) != null)) {
									// Lines are trimmed and joined with no separator, so the JSON
									// ends up on one line.
									result += inputLine.trim();
								}
								// Removes a leading byte order mark so the text starts at the JSON
								// itself.
								if ((result!=null)&&(result.startsWith("\ufeff"))) {
									result=result.substring(1);
								}
						 }
					} catch (Exception e) {
						e.printStackTrace();
					
					} finally {
						// Runs on the worker thread after success or failure, before h handles the
						// message.
						myDialog.dismiss();
						try {
							reload = false;
							if(null!=data)
								data.close();
							if(null!=out)
								out.close();
							if (null!=reader)
								reader.close();
							if (null!=inputReader)
								inputReader.close();
							if (null!=input)
								input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						urlConn.disconnect();
					}
				}
		}
	    public void toback(View v){
	    	finish();
	    }
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	switch (requestCode) {
	    		// A cipher returned under "cipherText" replaces the locally computed one, and the
	    		// same dialog, thread and payweb path as pay runs.
	    		case myRequestId:
	    			switch (resultCode) {
	    				//操作正确发出数据
	    				case Activity.RESULT_OK:
	    					//获取返回的数据
	    					Bundle bundle = data.getExtras();
	    					String account = bundle.getString("account");
	    					String cipherText = bundle.getString("cipherText");
	    					System.out.println("账号 = [" + account + "]");
	    					pwd=cipherText;
	    						result = "";
	    						alertFlag = 0;
	    						myDialog.show();
	    						Thread t= new Thread()
	    						{
	    							@Override
	    							public void run()
	    							{			
	    								Looper.prepare();
	    								payweb();
	    								// 网络通信部分结束
	    								if (alertFlag == 0) {
	    									h.sendEmptyMessage(0);
	    								}
	    							}
	    						};
	    						t.start();
	    					break;
	    				//操作错误默认返回码
	    				default:
	    					System.out.println("未知返回码 = [" + resultCode + "]");
	    					break;
	    			}
	    			break;
	    	}
	    }
}
