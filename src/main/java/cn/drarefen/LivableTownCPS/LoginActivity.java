/*
 * Drives a phone-number login screen: the user enters an 11-character number and a 6-character
 * password, can ask the server to send that password, and can toggle whether the login is
 * remembered. Each button press checks the input, shows a blocking dialog and starts a worker
 * thread that POSTs encrypted fields to a path under the base url resource, leaving the response
 * text in the shared result field. The worker then posts message 0 (login) or 1 (password request)
 * to the handler h, which reads result on the thread that created the activity. alertFlag links
 * the dialog and the worker: pressing back dismisses the dialog and stops that message from being
 * posted. A successful login stores the returned account fields in the "user" preferences and
 * opens MainTabActivity.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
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

public class LoginActivity extends Activity {
	private Activity activity;
	Button cancel;
	RadioGroup rp = null;
	LinearLayout line2;
	EditText usernameET;
	String flag = "-1";
	String url = "";
	Dialog myDialog = null;
	private boolean reload = false;
	ListView lv = null;
	/**
	 * Set to 0 before each request; the dialog's back key sets it to 1, and the worker then posts
	 * nothing, so h never handles that request's result.
	 */
	int alertFlag = 0;
	int id = 0;
	/**
	 * Response body of the latest request, written by the worker thread and read by h; it is
	 * cleared before each request, so a failed or non-200 call leaves it empty.
	 */
	String result = "";


    ImageView autoimg=null;
    ImageView usernameimg=null;
    ImageView pwdimg=null;

    /**
     * Starts true; autologin(View) flips it, and a successful login stores it under the
     * "autologin" key as "1" or "0".
     */
    boolean autologin = true;

    EditText keyET = null;


    /**
     * Every key goes to the private "user" preferences file; commit() writes synchronously before
     * returning.
     */
    private void saveData(String key,String value){
        SharedPreferences preferences = this.getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * Returns "" for a missing key, so push ids that were never stored are sent as the encrypted
     * empty string.
     */
    private String getData(String key){
        SharedPreferences preferences = this.getSharedPreferences("user", MODE_PRIVATE);
        return  preferences.getString(key,"");
    }


    /*
	 * 创建快捷方式
	 */
    // 创建桌面快捷方式
    public void createDeskShortCut() {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 是否可以有多个快捷方式的副本，参数如果是true就可以生成多个快捷方式，如果是false就不会重复添加
        shortcutIntent.putExtra("duplicate", false);
        // 设置快捷方式的标题
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // 设置快捷方式的图标
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.main_icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // 设置快捷方式对应的应用程序
        Intent intent = new Intent(getApplicationContext(), Splash.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sendBroadcast(shortcutIntent);
        // Build.VERSION.SDK holds the API level as a string, so the confirmation toast appears
        // only on level 10; appContext is set in onCreate, so this must run after onCreate.
        if (Build.VERSION.SDK.equals("10")) {
            Toast.makeText(appContext, "已创建" + appContext.getResources().getString(R.string.app_name) + "快捷方式。", Toast.LENGTH_LONG).show();
        }
    }

    private Context appContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);

        appContext = getApplicationContext();

        appContext.getSharedPreferences("shortcut", MODE_PRIVATE);
		
		usernameET = (EditText) this.findViewById(R.id.username);
        keyET = (EditText) this.findViewById(R.id.key);
        autoimg  =(ImageView)this.findViewById(R.id.autologin);
        usernameimg = (ImageView)this.findViewById(R.id.usernameimg);
        pwdimg = (ImageView)this.findViewById(R.id.pwdimg);

        usernameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus){
                    usernameimg.setImageResource(R.drawable.login_user_focus);
                }else{
                    usernameimg.setImageResource(R.drawable.login_user);
                }
            }
        });

        keyET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus){
                    pwdimg.setImageResource(R.drawable.login_password_focus);
                }else{
                    pwdimg.setImageResource(R.drawable.login_password);
                }
            }
        });



		// Base address that "login.php" and "getkey.php" are appended to directly, so it needs its
		// own trailing separator.
		url = (String)this.getResources().getText(R.string.url);
		
		
		// Builds the progress dialog that toLogin and getkey show before starting their worker
		// threads.
		InitView();
	}


    /**
     * Click handler that flips the remember-login flag and swaps the checkbox image to match the
     * new value.
     */
    public void autologin(View v){
        if(autologin) {
            autologin = false;
            autoimg.setImageDrawable( getResources().getDrawable(R.drawable.account_merge_backup_unchecked));
        }else{
            autologin = true;
            autoimg.setImageDrawable( getResources().getDrawable(R.drawable.account_merge_backup_checked));
        }
    }

	private void InitView() {
		myDialog = new Dialog(this,R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Returning false lets the back key continue to its default handling after the
                // dialog is dismissed and the pending result is suppressed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    myDialog.dismiss();
                    alertFlag = 1;
                }
                return false;
            }
        });
		myDialog.setContentView(R.layout.dialog);
		Window window = myDialog.getWindow();
		// Zero disables the window animations, so the dialog appears and vanishes at once.
		window.setWindowAnimations(0);	
	}


	public void toLogin(View v){
        // Only lengths are checked, not the characters: "abcdefghijk" passes as a number and any
        // six characters pass as a password.
        if(this.usernameET.getText().toString().length()!=11){
            Toast.makeText(this,"请填写11位手机号码",Toast.LENGTH_SHORT).show();
            return;
        }else  if(this.keyET.getText().toString().length()!=6 ){
            Toast.makeText(this,"请填写6位登录密码",Toast.LENGTH_SHORT).show();
            return;
        }

        // Clearing result and alertFlag here keeps a previous request's answer or a previous back
        // press from affecting this request.
        result = "";
        alertFlag = 0;
        myDialog.show();
		new Thread(){
        	public void run(){
        		Looper.prepare();

                login(usernameET.getText().toString(),keyET.getText().toString());
        		if(alertFlag==0){
                    h.sendEmptyMessage(0);
        		}
        	}
        }.start();
	}


    public void getkey(View v){
        result = "";
        if(this.usernameET.getText().toString().length()!=11){
            Toast.makeText(this,"请填写11位手机号码",Toast.LENGTH_SHORT).show();
            return;
        }
        alertFlag = 0;
        myDialog.show();
        new Thread(){
            public void run(){
                Looper.prepare();
                getWebkey();
                if(alertFlag==0){
                    h.sendEmptyMessage(1);
                }
            }
        }.start();
    }

	Handler h = new Handler(){
	    @Override
	    public void handleMessage(Message msg){
	    	// Runs on the thread that created the activity, so Toasts and startActivity can be
	    	// called from here once the worker has filled result.
	    	switch(msg.what){
	    	case 0:
				try{
                    System.out.println("result==:"+result+"<<<<");

					// An empty result makes the JSONObject constructor throw, which reaches the
					// catch and shows the generic login-failure toast.
					JSONObject jsonobj = new JSONObject(result);
					String success = jsonobj.getString("success");
					if("1".equals(success)){
						JSONObject objvalue = jsonobj.getJSONObject("owner");
                        // getString throws when a key is absent; the fields saved before that key
                        // stay stored and the failure toast is shown.
                        saveData("id",objvalue.getString("id"));
                        saveData("mobile",objvalue.getString("mobile"));
                        saveData("name",objvalue.getString("name"));
                        saveData("card_no",objvalue.getString("card_no"));
                        saveData("acct_id",objvalue.getString("acct_id"));
                        saveData("acct_no",objvalue.getString("acct_no"));
                        saveData("project_id",objvalue.getString("project_id"));
                        saveData("project_name",objvalue.getString("project_name"));
                        saveData("company_id",objvalue.getString("company_id"));
                        saveData("company_name",objvalue.getString("company_name"));
                        saveData("img",objvalue.getString("img"));
                        saveData("vcode",objvalue.getString("vcode"));
                        if(autologin){
                            saveData("autologin","1");
                        }else{
                            saveData("autologin","0");
                        }

						Intent intent = new Intent(LoginActivity.this, MainTabActivity.class);
						startActivity(intent);
						// Finishing removes the login screen, so back from MainTabActivity does
						// not return here.
						finish();
					} else {
                        result = "";
	                 	Toast.makeText(LoginActivity.this, jsonobj.getString("msg"), Toast.LENGTH_SHORT).show();
	                 	
					}
				} catch (Exception e) {
					e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				} 
				 
	    		break;
            case 1:
                System.out.println("result22==:"+result+"<<<<");

                // The reply is '#'-separated and only the first field is used: "0#..." means the
                // password was sent, "1#..." means retry after a minute. An empty result splits to
                // [""] and gets the failure toast; a result of only '#' characters splits to an
                // empty array and takes the else branch.
                String[] strs =  result.split("#");
                if(strs.length>0) {
                    if ("0".equals(strs[0])) {
                        Toast.makeText(LoginActivity.this, "登录密码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                    } else if ("1".equals(strs[0])) {
                        Toast.makeText(LoginActivity.this, "请在一分钟后重新获取密码", Toast.LENGTH_SHORT).show();
                    } else {
                        System.out.println("错误这个值是："+">"+strs[0]+"<");
                        Toast.makeText(LoginActivity.this, "密码发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(LoginActivity.this, "密码发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                break;
	    	}
	    }
	};

	/**
	 * Runs on the worker thread: posts the encrypted credentials and push ids to login.php and
	 * leaves the trimmed, concatenated response in result for message 0.
	 */
	protected void login(String username,String key){
		reload = true;
		URL myurl = null;
		try {
			myurl = new URL(url+"login.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		OutputStream os = null;
		DataOutputStream dos = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		if (url != null) {
			try {
				conn = (HttpURLConnection) myurl.openConnection();

				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Both timeouts are 30 seconds, so a silent server holds the dialog open for up to
				// 30 s per phase before the catch runs.
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				conn.connect();
				os = conn.getOutputStream();


				dos = new DataOutputStream(os);
				// Each value is passed through DESCoder.encrypt and then URL-encoded, so
				// characters such as '+', '/' and '=' cannot break the form fields.
				String para ="username="+URLEncoder.encode(DESCoder.encrypt(username), "UTF-8")+"&vcode="+URLEncoder.encode(DESCoder.encrypt(key), "UTF-8")+
                        "&userid="+ URLEncoder.encode(DESCoder.encrypt(getData("push_userId")), "UTF-8")+
                        "&channelid="+ URLEncoder.encode(DESCoder.encrypt(getData("push_channelId")), "UTF-8");

				System.out.println(url+"login.php");
				// After URL encoding the body is plain ASCII, so writeBytes, which writes one byte
				// per char, loses nothing.
				dos.writeBytes(para);
				dos.flush();

				// Any other status leaves result as the empty string set in toLogin, which the
				// handler then reports as a failed login.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					isr = new InputStreamReader(is, "UTF-8");
					br = new BufferedReader(isr);

					result = "";
					String s = "";
					// Lines are trimmed and joined with no separator, so a reply of "{" then "
					// \"success\":\"1\"" then "}" becomes one JSON string with the indentation
					// removed.
					while ((s = br.readLine()) != null) {
						result += s.trim();
					}
					// strip a leading UTF-8 byte order mark
					if (result != null) {
						if (result.startsWith("\uFEFF")) {
							result = result.substring(1);
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether the request succeeded or threw, so the dialog is always dismissed
				// before the worker posts its message.
				myDialog.dismiss();
				
				try {
					reload = false;
					if (dos != null)
						dos.close();
					if (os != null) {
						os.close();
					}
					if (br != null)
						br.close();
					if (isr != null) {
						isr.close();
					}
					if (is != null) {
						is.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
			}
		}
	}




    /**
     * Same request flow as login, but it posts only the encrypted phone number to getkey.php and
     * leaves the '#'-separated reply in result for message 1.
     */
    protected void getWebkey() {
        reload = true;
        URL myurl = null;
        try {
            myurl = new URL(url+"getkey.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        OutputStream os = null;
        DataOutputStream dos = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        if (url != null) {
            try {
                conn = (HttpURLConnection) myurl.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                os = conn.getOutputStream();


                dos = new DataOutputStream(os);


                // Reads the phone number straight from the field rather than taking a parameter,
                // so it sends whatever text is in the field at this moment.
                String para = "mobile="+URLEncoder.encode(DESCoder.encrypt(usernameET.getText().toString()), "UTF-8");

                System.out.println(myurl+"?"+para);
                dos.writeBytes(para);
                dos.flush();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    isr = new InputStreamReader(is, "UTF-8");
                    br = new BufferedReader(isr);

                    // Reset before reading, so a partial earlier value never mixes with this
                    // reply; a non-200 status leaves result as the empty string set in getkey.
                    result = "";
                    String s = "";
                    while ((s = br.readLine()) != null) {
                        result += s.trim();
                    }
                    // strip a leading UTF-8 byte order mark
                    if (result != null) {
                        if (result.startsWith("\uFEFF")) {
                            result = result.substring(1);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // As in login, the dialog is dismissed here on success or failure before getkey's
                // thread decides whether to post message 1.
                myDialog.dismiss();

                try {
                    reload = false;
                    if (dos != null)
                        dos.close();
                    if (os != null) {
                        os.close();
                    }
                    if (br != null)
                        br.close();
                    if (isr != null) {
                        isr.close();
                    }
                    if (is != null) {
                        is.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
            }
        }
    }

}
