/*
 * Changes the logged-in user's password: the form takes the old password and the new one twice,
 * submit checks them locally, and a worker thread posts them to setpassword.php. onCreate adds
 * focus listeners that swap each field's lock icon and, through InitView, builds the waiting
 * dialog that submit shows. setpassword fills the shared result field with the trimmed server
 * reply and dismisses the dialog in its finally block. Unless the user cancelled with the back
 * key, the worker then posts message 0 to h, which chooses on the main thread between success,
 * wrong old password and general failure. On success the stored login details are wiped and
 * LoginActivity is opened.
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
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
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

public class SetPasswordActivity extends Activity {

	Button cancel;
	EditText passwordET,newpasswordET,renewpasswordET;
	String flag="-1";
	String url="";
	Dialog myDialog = null;
	private boolean reload = false;
	ListView lv = null;
	/**
	 * Set to 1 when the back key dismisses the waiting dialog; the worker then skips posting
	 * message 0, so a cancelled change shows no toast.
	 */
	int alertFlag = 0;
	int id = 0;
	/**
	 * Reply text shared between the worker thread, which writes it, and h, which reads it; it
	 * stays empty when the request throws or the status is not 200.
	 */
	String result = "";
	boolean autologin = true;
	ImageView pimg = null;
	ImageView pimg1 = null;
	ImageView pimg2 = null;
	private AsyncHandler handler = new AsyncHandler();

	private void saveData(String key, String value) {

		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Reads from the same private "user" preferences file that saveData writes; a missing key
	 * yields an empty string.
	 */
	private String getData(String key) {
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpassword);
        passwordET=(EditText)findViewById(R.id.password);
        newpasswordET=(EditText)findViewById(R.id.newpassword);
        renewpasswordET=(EditText)findViewById(R.id.renewpassword);
        pimg = (ImageView) findViewById(R.id.pimg);
		pimg1 = (ImageView) findViewById(R.id.pimg1);
		pimg2 = (ImageView) findViewById(R.id.pimg2);
		// Each of the three fields has its own icon, shown in the focus style while that field has
		// focus and in the plain style otherwise.
		passwordET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					pimg.setImageResource(R.drawable.login_password_focus);
				}else{
					pimg.setImageResource(R.drawable.login_password);
				}
				
			}
		});
		newpasswordET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					pimg1.setImageResource(R.drawable.login_password_focus);
				}else{
					pimg1.setImageResource(R.drawable.login_password);
				}
				
			}
		});
		renewpasswordET.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					pimg2.setImageResource(R.drawable.login_password_focus);
				}else{
					pimg2.setImageResource(R.drawable.login_password);
				}
				
			}
		});
        
		url=(String)getResources().getText(R.string.url);
		
		// Builds myDialog; this must happen in onCreate because submit calls myDialog.show()
		// directly.
		InitView();		
	}
	
    public void submit(View v){
    	
    	// Checks run in order and stop at the first failure: empty old password, empty new
    	// password, then a mismatch between the two new entries. An empty confirmation field is
    	// caught by the mismatch check, since the new password is known to be non-empty by then.
    	if("".equals(passwordET.getText().toString())){
			Toast.makeText(this, "原始密码不能为空", Toast.LENGTH_LONG).show();
		} else if("".equals(newpasswordET.getText().toString())){
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_LONG).show();
		}else if(!newpasswordET.getText().toString().equals(renewpasswordET.getText().toString())) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_LONG).show();
		}else{
			// Clearing result and alertFlag first keeps an earlier reply or cancel from affecting
			// this request.
			result = "";
			alertFlag = 0;
			myDialog.show();
			new Thread(){
				public void run() {
					Looper.prepare();
					setpassword();
					if(alertFlag==0) {
						h.sendEmptyMessage(0); 
				    }
				}
			}.start();		
		}
		
    }
    
    public void reset(View v){
    	
    	passwordET.setText("");
    	newpasswordET.setText("");
    	renewpasswordET.setText("");
    }    
	
	private void InitView()
	{
		myDialog=new Dialog(this, R.style.Transparent1);
		// The back key closes the dialog and marks the request as cancelled; returning false
		// leaves the key event to normal handling.
		myDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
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
	
    Handler h=new Handler() {
    	@Override
	   	public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 0:
	        	try {
	        		System.out.println("result:" + result);
		        	// The test for 1 runs first, so any reply containing a 1 is taken as success
		        	// before -2 is checked. A reply of "-2" has no 1 and reaches the
		        	// wrong-old-password branch, and an empty result falls through to the general
		        	// failure toast.
		        	if (result.indexOf("1") > -1) {
		        		Toast.makeText(SetPasswordActivity.this, "密码修改成功，请重新登录",Toast.LENGTH_LONG).show();
		        		// Success clears every stored login field and sets autologin to "0", so
		        		// LoginActivity starts without saved credentials.
		        		saveData("id", "");
						saveData("user_id", "");
						saveData("mobile", "");
						saveData("pwd", "");
						saveData("name", "");
						saveData("card_no", "");
						saveData("acct", "");
						saveData("user_name", "");
						saveData("autologin", "0");
		        		Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                		startActivity(intent);
		        		finish();
		        	} else if (result.indexOf("-2") > -1) {
		        		Toast.makeText(SetPasswordActivity.this, "原始密码输入有误",Toast.LENGTH_LONG).show();
		        	} else {
		        		Toast.makeText(SetPasswordActivity.this, "密码修改失败", Toast.LENGTH_LONG).show();
		        	}
				} catch (Exception e) {
					e.printStackTrace();					
				}
	        	break;
	        }
	    }
    };
    
    protected void setpassword() {
		reload = true;

		URL url1 = null;
		try {
			url1 = new URL(url + "setpassword.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;

		if (url != null) {
			try {

				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true); // 传递参给服务器器必写这句话
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// Each value is DES-encrypted first and then URL-encoded in UTF-8, so the
				// encrypted text travels as a single form field; owner_id comes from the stored
				// "id" key.
				String para = "owner_id="
						+ URLEncoder.encode(DESCoder.encrypt("" + this.getData("id")),
								"UTF-8") + "&password="
								+ URLEncoder.encode(DESCoder.encrypt(passwordET.getText().toString()),
										"UTF-8") + "&newpassword="
										+ URLEncoder.encode(DESCoder.encrypt(newpasswordET.getText().toString()),
												"UTF-8");

				// the parameters carry the passwords and are not logged
				System.out.println(url + "setpassword.php");
				data.writeBytes(para);
				data.flush();

				// Only a 200 reply is read; any other status leaves result empty, which h reports
				// as a general failure.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					// Lines are trimmed and joined with no separator, so a reply split over lines
					// "-" and "2" still reads as "-2".
					while (true) {
						String readLine = reader.readLine();
						if (readLine == null) {
							break;
						} else {
							result += readLine.trim();
						}
					}
					// 去除返回数据中的BOM符
					if (result != null && result.startsWith("\uFEFF")) {

						result = result.substring(1);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			finally {
				// Runs whether the request succeeded or threw, so the waiting dialog closes before
				// h is told to show the result.
				myDialog.dismiss();
				try {
					reload = false;
					if (data != null) {
						data.close();
					}
					if (out != null) {
						out.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (inputReader != null) {
						inputReader.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Called after the streams are closed, releasing the connection once both body and
				// reply are finished.
				urlConn.disconnect();
			}
		}
	}
	
	public void toback(View v){
		finish();
	}
}
