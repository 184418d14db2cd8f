/*
 * Pays one order from the owner's community property card. The order fields arrive as intent
 * extras in onCreate, and the password is typed on a custom keyboard. pay checks the password,
 * gets a cipher of it from a native library, and starts a worker thread that runs payweb, which
 * posts the order and the stored profile values to the server. The worker stores the reply in
 * result, and resultHandler turns it into toasts and refresh broadcasts on the main thread before
 * closing the screen. onActivityResult takes an account and cipher from an earlier result and runs
 * the same worker path, sharing the fields pwd, result and alertFlag with pay.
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

public class PayPdsPkfActivity extends Activity{
	
	TextView acctTV;
	EditText passwordET;
	Button cancel;
	String flag="-1";
	String url="";
	Dialog myDialog=null;
	private boolean reload=false;
	
	ListView listView=null;
	int alertFlag=0;//对话框退出标志,1退出不处理结果，0正常处理
	int id=0;
	 String result="";//运行结果
	 
	 boolean autologin=true;//是否自动登录
	 
	 private Activity activity;
		private Context context;
		
		String order_id="";
		String  serial="";
        String prodid="";
        String prodna="";
        String ordertm="";
        String tranam="";
        String pwd="";
        String payid="";
        /**
         * This is a compile-time constant because onActivityResult uses it as a case label; a
         * result with any other request code is ignored.
         */
        private final int myRequestId = 0;
		private AsyncHandler handler = new AsyncHandler();
	
	
	private void saveData(String key,String value){  

		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putString(key, value); 
		editor.commit();

	} 

	/**
	 * Returns "" when the key has never been stored, so callers test for the empty string rather
	 * than null.
	 */
	private String getData(String key){ 

		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE); 
		return preferences.getString(key, ""); 
	 
	} 


	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		 passwordET=(EditText)findViewById(R.id.password);
		 
		 // The launching intent must carry extras, or getExtras() returns null and this line
		 // throws; a key that is absent yields null, which payweb later encrypts.
		 order_id=getIntent().getExtras().getString("order_id");
		 payid=getIntent().getExtras().getString("payid");
		 serial=getIntent().getExtras().getString("serial");
		 prodid=getIntent().getExtras().getString("prodid");
		 prodna=getIntent().getExtras().getString("prodna");
		 ordertm=getIntent().getExtras().getString("ordertm");
		 tranam=getIntent().getExtras().getString("tranam");
		 
		 acctTV=(TextView)findViewById(R.id.acct);
		 // Holds the server base address; payweb appends the script name directly, so this value
		 // has to end with a separator.
		 url=(String) getResources().getText(R.string.url);
		 acctTV.setText(getData("acct_no"));
		 context = this;
			activity = this;
			
			//预防虚拟软键盘和输入框密码键盘弹出冲突
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// Reflection switches off the system soft keyboard for this field so that only the
			// custom keypad appears; any failure is logged and the field still accepts input.
			try {
			    Class<? extends EditText> cls = passwordET.getClass();
			    Method setShowSoftInputOnFocus;
			    setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
			    setShowSoftInputOnFocus.setAccessible(true);
			    setShowSoftInputOnFocus.invoke(passwordET, false);
			} catch (SecurityException e) {
					e.printStackTrace();
			} catch (NoSuchMethodException e) {
					e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			
			passwordET.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A new keypad helper is built on every touch, and returning false lets the
					// EditText still take focus and place its cursor.
					new KeyboardUtil(activity, context, passwordET).showKeyboard();
					return false;
				}
			});
		 
		 // This must run before pay or onActivityResult, because both show myDialog without a null
		 // check.
		 InitView();
	}
	
	
	/**
	 * Bound from the layout. The card account stored under acct_no must exist before the password
	 * is checked.
	 */
	public void pay(View v){
			String account=getData("acct_no");
			if(account==null || account.equals("")){
				Toast.makeText(this, "请先绑定社区物业卡",Toast.LENGTH_LONG).show();
				return;
			}
		// The accepted length is 4 to 12 characters inclusive; for example, "123" is rejected as
		// too short and a 13-character entry as too long.
		if(passwordET.getText().toString().length()==0){
			Toast.makeText(this, "密码不能为空",Toast.LENGTH_LONG).show();
		}
		else if(passwordET.getText().toString().length()<4){
			Toast.makeText(this, "密码太短",Toast.LENGTH_LONG).show();
		}else if(passwordET.getText().toString().length()>12){
			Toast.makeText(this, "密码太长",Toast.LENGTH_LONG).show();
		}else{
			
			
			
			jniAPI jni = new jniAPI();
			// The licence file is read before any cipher is requested; a negative return code is
			// shown to the user and nothing is sent.
			int ret = jni.HisuReadLicFromAssets(getAssets(), "jni.lic");
			if (ret < 0) {
				Toast.makeText(this, "序列号验证失败[" + ret + "]",Toast.LENGTH_LONG).show();
			}else{
				//密码获取密文，jni接口传递数据
				String passwd=passwordET.getText().toString();
				// The cipher is computed from both the password and the account number, so the
				// same password gives a cipher tied to this card.
				String cipherText = jni.HisuGetPinCipherOfSpecAccount(passwd, passwd.length(),account, account.length());
			    //调用支付接口
				pwd=cipherText;
				// Resetting these before the thread starts stops a reply from an earlier attempt
				// being reused, and stops an earlier back-press from suppressing this result.
				result="";
				alertFlag=0;
				myDialog.show();
				// The network call runs off the main thread; the worker only signals resultHandler
				// and does not touch the views itself.
				new Thread() {
					public void run() {
						Looper.prepare();
						payweb();
						// If the user pressed back on the progress dialog, alertFlag is 1 and the
						// reply is dropped, although the request has still been sent.
						if (alertFlag == 0) {
							resultHandler.sendEmptyMessage(0);
						}
					}
				}.start();
			}
		}

			
	}
		
    public void cancel(View v){
		
		finish();
	}

		
		private void InitView() {
	        myDialog=new Dialog(this, R.style.Transparent1);  //修改此处style可以更换样式
	        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	   		 @Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
	   			 // Back dismisses the progress dialog and marks the result to be ignored;
	   			 // returning false lets the dialog's own key handling continue.
	   			 if(keyCode==KeyEvent.KEYCODE_BACK){
	   				myDialog.dismiss();
					 alertFlag=1;
	   			 }
					return false;
				}
	   	 });
	        myDialog.setContentView(R.layout.dialog);
	        //让对话框消失的时候没有退出动画
	        myDialog.getWindow().setWindowAnimations(0);
		}
		 
		 
		 /**
		  * This handler is created while the activity is constructed, so handleMessage runs on the
		  * main thread, where toasts, broadcasts and finish are allowed.
		  */
		 Handler resultHandler = new Handler() {
				public void handleMessage(Message msg) {
				    
					switch (msg.what) {
					case 0:
					
						System.out.println("result======"+result+"<<<<<");
						
						// An empty result means the server answered with a status other than 200,
						// or the request threw an exception.
						if(!"".equals(result)){
							try {
								System.out.println("rrrrrrrresult======"+UnicodeUtil.decodeUnicode(result));
								
								JSONObject jsonobj = new JSONObject(result);
								
								// A success value of "1" refreshes both the order info and the
								// order list; "-1" refreshes only the order info; any other value
								// just shows the generic failure. A missing key makes getString
								// throw, which ends in the failure toast.
								if("1".equals(jsonobj.getString("success"))){ //success
									
	
									Toast.makeText(PayPdsPkfActivity.this,"支付成功！",Toast.LENGTH_LONG).show();
									//发消息，刷新orderinfo
									Intent intent1 = new Intent("refreshorderinfo1");
	    			                sendBroadcast(intent1);
	    			                
	    			                Intent intent = new Intent("refreshorderlist1");
	    			                sendBroadcast(intent);
								}else if("-1".equals(jsonobj.getString("success"))){
									// Code 0016 gets a fixed insufficient-balance message; for any
									// other code the server's msg text is shown.
									if("0016".equals(jsonobj.getString("code"))){
										Toast.makeText(PayPdsPkfActivity.this,"余额不足！！",Toast.LENGTH_LONG).show();
									}else{
										Toast.makeText(PayPdsPkfActivity.this,jsonobj.getString("msg"),Toast.LENGTH_LONG).show();
									}
									
									Intent intent1 = new Intent("refreshorderinfo");
	    			                sendBroadcast(intent1);
								}
								else {
									Toast.makeText(PayPdsPkfActivity.this,"支付失败！！",Toast.LENGTH_LONG).show();
								}
							
								
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(PayPdsPkfActivity.this,"支付失败！！",Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(PayPdsPkfActivity.this,"支付失败！！",Toast.LENGTH_LONG).show();
						}
					
						// The screen closes after every outcome, whether payment succeeded, failed
						// or could not be parsed.
						finish();
					
						break;
					}
				}
			};
			
			/**
			 * Runs on the worker thread and blocks until the response is read or a 30-second
			 * timeout passes. It leaves result unchanged unless the server answers 200.
			 */
			protected void payweb() {
				reload=true;
				URL url1 = null;// 声明URL对象
				try {
					url1 = new URL(url+"paypdsorderpkf.php");
				} catch (MalformedURLException err1) {
					err1.printStackTrace();
				}
				HttpURLConnection con = null;// 声明HttpURLConnection对象
				OutputStream out = null;// 声明用于向服务器发送参数的OutputStream对象
				DataOutputStream wr = null;// 声明用于向服务器发送参数的DataOutputStream对象
				InputStream in=null;
				InputStreamReader isr=null;// 声明为字节数组输入流的InputStreamReader对象
				BufferedReader br=null;// 声明为缓冲区读取输入流数据的BufferedReader对象
				if (url != null) {
					try {
						
						String para = null;
						con = (HttpURLConnection) url1.openConnection();// 设置HttpURLConnection参数
					
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setConnectTimeout(30000);
						con.setReadTimeout(30000);
						con.setRequestMethod("POST");
						con.setUseCaches(false);
						con.setInstanceFollowRedirects(true);
						con.connect();
						out = con.getOutputStream();// 获取URLConnection对象对应的输出流
						wr=new DataOutputStream(out);
	
						// Each value is encrypted and then URL-encoded, so whatever characters the
						// cipher output contains survive in the form body.
						para = "ownid="+URLEncoder.encode(DESCoder.encrypt(getData("id")),"UTF-8");
						para +="&phone="+URLEncoder.encode(DESCoder.encrypt(getData("mobile")),"UTF-8");
						para += "&ownna="+URLEncoder.encode(DESCoder.encrypt(getData("name")),"UTF-8");
						para += "&community="+URLEncoder.encode(DESCoder.encrypt(getData("project_name")),"UTF-8");
						para += "&comid="+URLEncoder.encode(DESCoder.encrypt(getData("company_id")),"UTF-8");
						para += "&comna="+URLEncoder.encode(DESCoder.encrypt(getData("company_name")),"UTF-8");
						para += "&ownacct="+URLEncoder.encode(DESCoder.encrypt(getData("acct_no")),"UTF-8");//业主账号
						para += "&ownacctna="+URLEncoder.encode(DESCoder.encrypt(getData("name")),"UTF-8");
						para += "&pwd="+URLEncoder.encode(DESCoder.encrypt(pwd),"UTF-8");//业主密码
						para += "&com_acct="+URLEncoder.encode(DESCoder.encrypt(getData("com_acct")),"UTF-8");//对应公司账号
						para += "&comacctna="+URLEncoder.encode(DESCoder.encrypt(getData("com_acct_name")),"UTF-8");
						para += "&prodid="+URLEncoder.encode(DESCoder.encrypt(prodid),"UTF-8");//服务ID
						para += "&prodna="+URLEncoder.encode(DESCoder.encrypt(prodna),"UTF-8");//服务名称
			             para += "&ordertm="+URLEncoder.encode(DESCoder.encrypt(ordertm),"UTF-8");//订购时间ordertm
			             para += "&tranam="+URLEncoder.encode(DESCoder.encrypt(tranam),"UTF-8");//交易金额
			             para += "&serial="+URLEncoder.encode(DESCoder.encrypt(serial),"UTF-8");//交易流水serial
			             // Concatenating with "" turns a null order_id into the text "null" before
			             // encryption.
			             para += "&order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id),"UTF-8");//订单号
			             para += "&orderid="+URLEncoder.encode(DESCoder.encrypt(payid),"UTF-8");
						System.out.println("ownacct="+getData("acct_no")+" ownacctna="+getData("name"));
						
						// writeBytes keeps only the low byte of each char; this loses nothing
						// because URLEncoder output is all ASCII.
						wr.writeBytes(para);
						wr.flush();
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {// 判断服务器是否正常返回数据
							in = con.getInputStream();// 获得从服务器返回的InputStream对象
							isr=new InputStreamReader(in,"UTF-8");// 声明为字节数组输入流的InputStreamReader对象
							br=new BufferedReader(isr);
							/*
							 * 读取服务器返回结果
							 */
							String temp = "";// 声明为String型的对象
							 
							result="";
							while ((temp = br.readLine()) != null) {// 读取下一行数据
								// Lines are trimmed and joined with no separator, so
								// "{\"success\":" and " \"1\"}" become "{\"success\":\"1\"}".
								result+=temp.trim();// 拼接读取的数据
							}
							// A leading byte-order mark would make JSONObject parsing fail, so it
							// is removed here.
							if(result!=null && result.startsWith("\uFEFF"))
								result=result.substring(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The progress dialog is dismissed on every path, including errors, before
						// the streams are closed.
						myDialog.dismiss();
						try {
							reload=false;
							if(wr!=null)
								wr.close();
							if (out != null) {// 当OutputStream对象不为空时
								out.close();// 断开OutputStream对象与服务器的连接
							}
							if (br != null) {// 当BufferedReader对象不为空时
								br.close();// 断开BufferedReader对象与服务器的连接
							}
							if (isr != null) {// 当InputStreamReader对象不为空时
								isr.close();// 断开InputStreamReader对象与服务器的连接
							}
							if (in != null) {// 当InputStream对象不为空时
								in.close();// 断开InputStream对象与服务器的连接
							}
						} catch (IOException err1) {
							err1.printStackTrace();
						}
						con.disconnect();// 使HttpURLConnection对象断开与服务器的连接
					}
				}
			}
			
			public void toback(View v){
				finish();
			}
			
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				switch (requestCode) {
				case myRequestId:
					switch (resultCode) {
					case RESULT_OK:{
						// With RESULT_OK the returned intent must be non-null and carry extras;
						// the account value is only printed, while the cipher becomes pwd.
						Bundle bundle = data.getExtras();							//得到一个Intent对象的Bundle对象
						String account  = bundle.getString("account"); 				//从Bundle对象中获取键值对中账号信息
						String cipherText = bundle.getString("cipherText");			//从Bundle对象中获取键值对中密码密文
						
						System.out.println("账号 = ["+account+"]");
						
							//调用支付接口
						    
							pwd=cipherText;
							result="";
							alertFlag=0;
							myDialog.show();
							new Thread() {
								public void run() {
									Looper.prepare();
									payweb();
									if (alertFlag == 0) {
										resultHandler.sendEmptyMessage(0);
									}
								}
							}.start();
					}	
						break;
					default:
						System.out.println("未知返回码 = ["+resultCode+"]");
						break;
					}
				}
			}
}
