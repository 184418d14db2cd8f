/*
 * Runs one electricity-bill payment screen: the user types a PIN on a custom keyboard, and a
 * native library checks a license and turns the PIN into a cipher tied to the stored account
 * number. The encrypted form is then POSTed on a worker thread, while a modal dialog is shown. The
 * reply lands in the shared field result, and the main-thread Handler h parses it, reports success
 * or the server's message, and closes the screen. The dialog's back key sets alertFlag, which
 * stops the worker from handing the reply to h.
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

public class PayActivity_dianfei extends Activity {
	String flag = "-1";
	String url = "";
	Dialog myDialog = null;
	private Activity activity;
	private Context context;
	private boolean reload = false;
	ListView lv = null;
	/**
	 * 0 while waiting; set to 1 when the back key dismisses the progress dialog, so the worker
	 * thread does not post the reply.
	 */
	int alertFlag = 0;
	int id = 0;
	/**
	 * Written by the worker thread in payweb and read on the main thread in h; it stays empty when
	 * the request fails or the status is not 200.
	 */
	String result = "";
	boolean autologin = true;
	EditText passwordET;
	int order_id = 0;
	private final int myRequestId = 0;
	TextView acctTV;
	Button cancel;
	/**
	 * Holds the PIN cipher from the native library, never the plain PIN; payweb reads it.
	 */
	String pwd = "";
	private AsyncHandler handler = new AsyncHandler() ;
	/**
	 * These order fields come from the launching intent's extras and are sent to the server
	 * unchanged, apart from encryption.
	 */
	String cons_no="";
	String fcbpdt="";
	String fcbpsq="";
	String rcv_amt="";
	String consna="";
	String orgno="";
	/**
	 * Appended to the base URL from resources to form the endpoint.
	 */
	String payName="payelec.php";
	/**
	 * Broadcast action sent after a successful payment.
	 */
	String refreshAction="refreshdianfei";
	
	private void saveData(String name, String value) {
		SharedPreferences preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when the key has never been saved.
	 */
	private String getData(String name) {
		SharedPreferences preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		return preferences.getString(name, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_dianfei);
		passwordET = (EditText) findViewById(R.id.password);
		// getExtras() must not be null here; every field below also reads from it.
		order_id = getIntent().getExtras().getInt("order_id");
		acctTV = (TextView) findViewById(R.id.acct);
		url = (String)this.getResources().getText(R.string.url);
		acctTV.setText(getData("acct_no"));
		cons_no=getIntent().getExtras().getString("cons_no");
		fcbpdt=getIntent().getExtras().getString("fcbpdt");
		fcbpsq=getIntent().getExtras().getString("fcbpsq");
		rcv_amt=getIntent().getExtras().getString("rcv_amt");
		consna=getIntent().getExtras().getString("consna");
		orgno=getIntent().getExtras().getString("orgno");
	    context = this;
	    activity = this;
	    this.getWindow().setSoftInputMode(  
	    		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        try {   
            // Keep the system keyboard from showing on focus; a custom keyboard is used instead
            Method setShowSoftInputOnFocus = passwordET.getClass().getMethod(   
                    "setShowSoftInputOnFocus", new Class[]{Boolean.TYPE});   
            setShowSoftInputOnFocus.setAccessible(true);   
            setShowSoftInputOnFocus.invoke(passwordET, new Object[]{new Boolean(false)});   
        } catch ( Exception e ){   
            // If the method cannot be found or called, the error is only printed and setup carries
            // on.
            e.printStackTrace();   
        }   
        passwordET.setOnTouchListener(new View.OnTouchListener() {   

            @Override  
            public boolean onTouch(View v, MotionEvent event) {   
                // A new KeyboardUtil is built on every touch; returning false lets the EditText
                // still handle the touch itself.
                KeyboardUtil keyboardUtil = new KeyboardUtil(activity, context, passwordET);   
                keyboardUtil.showKeyboard();   

                return false;   
            }   
        });
		// Must run before pay(), which calls myDialog.show() and would fail on a null dialog.
		InitView();
	}
	
	public void pay(View v){
		// The PIN must be 4 to 12 characters long; for example, 3 characters gives the "too short"
		// message and nothing is sent.
		if(passwordET.getText().toString().length()==0){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
		}else if(passwordET.getText().toString().length()<4){
			Toast.makeText(this, "密码太短", Toast.LENGTH_LONG).show();
		}else if(passwordET.getText().toString().length()>12){
			Toast.makeText(this, "密码太长", Toast.LENGTH_LONG).show();
		}else{
			jniAPI jni = new jniAPI();  
			// A negative return stops the payment, and the code is shown in the toast.
			int ret = jni.HisuReadLicFromAssets(getAssets(),"jni.lic");
			if(ret<0){
				Toast.makeText(this, "序列号验证失败["+ret+"]", 1).show();
			}else{
				String passwd = passwordET.getText().toString();
				String account = getData("acct_no");
				 
				// The cipher depends on both the PIN and the account number, so the same PIN gives
				// a different cipher for another account.
				String cipherText =  jni.HisuGetPinCipherOfSpecAccount(passwd, passwd.length(), account, account.length());
				pwd = cipherText;
				
				// Reset so that a reply or cancel from an earlier attempt cannot affect this one.
				result = "";
				alertFlag = 0;
				myDialog.show();
				new Thread() {
					@Override
					public void run() {
						// Gives the worker thread its own Looper; h is still bound to the main
						// thread because it was created with the activity.
						Looper.prepare();
						payweb();
						// Skipped when the user backed out of the dialog, so no result toast
						// appears and the activity is not finished by h.
						if (alertFlag == 0) {
							h.sendEmptyMessage(myRequestId);
						}
					}
				}.start();
			}
		}
	}
	
	
	public void cancel(View v){
		this.finish();
	}
	
	private void InitView() {
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The back key cancels waiting but not the request; returning false still lets the
				// dialog's default handling run.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	
	
	  /**
	   * Builds a form body in which each value is DES-encrypted and then URL-encoded, POSTs it,
	   * and gathers the reply into result; any exception is only printed, so result then stays
	   * empty and h later fails to parse it.
	   */
	  protected void payweb(){  
		  HttpURLConnection urlConn = null;
	   	  OutputStream out = null;
	   	  DataOutputStream dataout = null;
	   	  InputStream input = null;
	   	  InputStreamReader isr = null;
	   	  BufferedReader reader = null;
	   	  URL url1 = null;
	   	  try {
	   	   url1 = new URL(url+payName);   
	   	  } catch (MalformedURLException e1) {
	   	   e1.printStackTrace();
	   	  }
	   	  if (url != null) {
	   			try {
	   				urlConn = (HttpURLConnection) url1.openConnection();
	   				urlConn.setDoInput(true);
	   				urlConn.setDoOutput(true);
	   				// Connecting and reading may each wait up to 30 seconds.
	   				urlConn.setConnectTimeout(30000);
	   				urlConn.setReadTimeout(30000);
	   				urlConn.setRequestMethod("POST");
	   				urlConn.setUseCaches(false);
	   				urlConn.setInstanceFollowRedirects(true);
	   				urlConn.connect();
	   				out = urlConn.getOutputStream();
	   				dataout = new DataOutputStream(out);
	   				// Both ownerna and acctna send the stored "name"; bank_pay_mode is always the
	   				// same fixed value.
	   				String param = "ownerid="+URLEncoder.encode(DESCoder.encrypt(getData("id")),"UTF-8")+
			 				"&ownerna="+URLEncoder.encode(DESCoder.encrypt(getData("name")),"UTF-8")+
			 					"&comid="+URLEncoder.encode(DESCoder.encrypt(getData("company_id")),"UTF-8")+
			 						"&comna="+URLEncoder.encode(DESCoder.encrypt(getData("company_name")),"UTF-8")+
			 							"&acctono="+URLEncoder.encode(DESCoder.encrypt(getData("acct_no")),"UTF-8")+
			 								"&acctna="+URLEncoder.encode(DESCoder.encrypt(getData("name")),"UTF-8")+
			 									"&tranpw="+URLEncoder.encode(DESCoder.encrypt(pwd),"UTF-8")+
			 										"&cons_no="+URLEncoder.encode(DESCoder.encrypt(cons_no),"UTF-8")+
			 											"&consna="+URLEncoder.encode(DESCoder.encrypt(consna),"UTF-8")+
			 												"&bank_pay_mode="+URLEncoder.encode(DESCoder.encrypt("09"),"UTF-8")+
			 													"&rcv_amt="+URLEncoder.encode(DESCoder.encrypt(rcv_amt),"UTF-8")+
			 														"&fcbpdt="+URLEncoder.encode(DESCoder.encrypt(fcbpdt),"UTF-8")+
			 															"&fcbpsq="+URLEncoder.encode(DESCoder.encrypt(fcbpsq),"UTF-8")+
			 																"&orgno="+URLEncoder.encode(DESCoder.encrypt(orgno),"UTF-8");
	   				System.out.println("comna = "+getData("company_name"));
	   				System.out.println("acctono = "+getData("acct_no"));
	   				System.out.println("acctna = "+getData("name"));
	   				System.out.println("cons_no = "+cons_no);
	   				System.out.println("fcbpdt = "+fcbpdt);
	   				System.out.println("fcbpsq = "+fcbpsq);
	   				// writeBytes keeps only the low byte of each char, which does not alter this
	   				// text because URL-encoded text is ASCII.
	   				dataout.writeBytes(param);
	   				dataout.flush();
	   				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	   					input = urlConn.getInputStream();
	   					isr = new InputStreamReader(input,"UTF-8");
	   					reader = new BufferedReader(isr);
	   					String inputLine = "";
	   					result = "";
	   					// Each line is trimmed and the lines are joined with no separator, so a
	   					// reply split over lines becomes one string.
	   					while ((inputLine = reader.readLine()) != null) {
	   						result += inputLine.trim();
	   					}
	   					
	   					// A leading byte-order mark would make the JSON parser reject the reply.
	   					if (result != null && result.startsWith("\ufeff")) {
	   			    		//去除字符串中的bom信息  
	   			            result = result.substring(1); 
	   			    	}
	   				}
	   			} catch (Exception e) {
	   				e.printStackTrace();
	   			}finally {
	   				// Runs on success and failure alike, so the dialog always closes once the
	   				// request ends.
	   				myDialog.dismiss();
	   				try {
	   					if (dataout != null) {
	   						dataout.close();
	   					}
	   					if (out != null) {
	   						out.close();
	   					}
	   					if(reader != null){
	   						reader.close();
	   					}
	   					if(isr != null){
	   						isr.close();
	   					}
	   					if (input != null) {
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
	   * Created on the main thread, so replies are handled there. It expects JSON whose "result"
	   * field is pipe-separated: a first part of "0000" means success and triggers the refresh
	   * broadcast; otherwise the second part is shown. Parse errors show a generic failure toast.
	   */
	  Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case myRequestId:
					try {			
						System.out.println("testresult:"+UnicodeUtil.decodeUnicode(result));
						JSONObject o = new JSONObject(result);
						
						// The pipe is escaped because split takes a regex; for example,
						// "0000|done" gives ["0000", "done"].
						String[] strs = o.getString("result").split("\\|");
						
						if (strs.length > 0){
							if("0000".equals(strs[0])){
								Toast.makeText(PayActivity_dianfei.this, "支付成功！", Toast.LENGTH_LONG).show();
								Intent intent = new Intent(refreshAction);
								PayActivity_dianfei.this.sendBroadcast(intent);
							}else{
								Toast.makeText(PayActivity_dianfei.this, strs[1], Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(PayActivity_dianfei.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
					}
					// The screen closes whether the payment succeeded or failed.
					PayActivity_dianfei.this.finish();
					break;				
				}
			}
		};
		
		public void toback(View v ){
			this.finish();
		}
}
