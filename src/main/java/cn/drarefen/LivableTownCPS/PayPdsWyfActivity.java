/*
 * Takes a payment password for an order passed in through intent extras, turns it into a cipher
 * with a native library keyed to the stored account number, and posts the order and owner details
 * to the server's paypdsorder.php endpoint. onCreate reads the order fields and sets up a custom
 * keyboard. pay checks the password and starts a worker thread that runs payweb, which fills the
 * shared result field. The handler h then reads result on the main thread, shows a toast, sends
 * refresh broadcasts and closes the activity. onActivityResult starts the same thread path when
 * another activity returns a ready cipher.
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

public class PayPdsWyfActivity extends Activity {
	EditText passwordET;
	TextView acctTV;
	Button cancel;
	String flag = "-1";
	String url = "";
	Dialog myDialog = null;
	private boolean reload = false;
	ListView lv = null;
	/**
	 * 0 means the waiting dialog is still wanted. The back key in the dialog sets it to 1, so the
	 * worker thread then skips message 0 and no result toast or finish follows.
	 */
	int alertFlag = 0;
	int id = 0;
	
	/**
	 * Raw response text written by payweb on the worker thread and read by h on the main thread.
	 * It is reset to "" before each request, so an empty string means no usable answer.
	 */
	String result = "";
	boolean autologin = true;
	
	//默认的请求码，保证唯一
	private final int myRequestId = 0;
	
	private AsyncHandler handler = new AsyncHandler();
	
	String order_id    = "";//订单号
	String serial = "";//物业流水号
	String prodid = "";//商品号
	String prodna = "";//商品名称
	String ordertm = "";//订单下单时间
	String tranam = "";//订单总金额
	String pwd = ""; //交易密码密文
	String payid = "";//錢帳平台的orderid
	
	private Context context;
	private Activity activity;
	
	/**
	 * Writes to the same private "user" preferences that getData reads. commit writes
	 * synchronously.
	 */
	private void saveData(String key, String data)
    {
        SharedPreferences preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, data);
        editor.commit();
    }
    
    /**
     * Missing keys come back as "" rather than null, which is why pay tests equals("").
     */
    private String getData(String key)
    {
        SharedPreferences preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
        return preferences.getString(key, "");
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);
        
        passwordET = (EditText) findViewById(R.id.password);
        
        // The activity expects to be started with these order extras. payweb later encrypts each
        // one into the request.
        Bundle bundle = this.getIntent().getExtras();
        order_id = bundle.getString("order_id");
        payid    = bundle.getString("payid");        
        serial   = bundle.getString("serial");
        prodid   = bundle.getString("prodid");
        prodna   = bundle.getString("prodna");
        ordertm  = bundle.getString("ordertm");
        tranam   = bundle.getString("tranam");
        
        acctTV = (TextView) findViewById(R.id.acct);
        // payweb appends "paypdsorder.php" directly to this base string.
        url = (String) getResources().getText(R.string.url);
        acctTV.setText(this.getData("acct_no"));
        
        //设置为无需打开系统键盘
        context = this;
        activity = this;
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // setShowSoftInputOnFocus is called by reflection so the system keyboard stays closed when
        // the field gains focus. Failures are only logged, leaving the always-hidden soft input
        // mode set above as the remaining measure.
        try {
            Class<?> cls = passwordET.getClass();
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
        // 当触摸输入框时，显示自定义輸入法
        passwordET.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                // A new KeyboardUtil is built on each touch. Returning false lets the EditText
                // still process the touch for focus and cursor.
                new KeyboardUtil(activity, context, passwordET)
                        .showKeyboard();
                return false;
            }
        });
        
        
        InitView();
        
    }
    /**
     * Checks run in order: bound account, then empty, shorter than 4, longer than 12. Only lengths
     * 4 through 12 go on, so "1234" passes and "123" gets the too-short toast.
     */
    public void pay(View v)
	{
    	 String account = getData("acct_no");
	        if (account == null || account.equals("")) {
	            Toast.makeText(this, "请先绑定社区物业卡", Toast.LENGTH_LONG).show();
	            return;
	        }
	        
	    if(passwordET.getText().toString().length()==0)
	    {
	    	Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
	    }
	    else if(passwordET.getText().toString().length()<4){
	    	Toast.makeText(this, "密码太短", Toast.LENGTH_LONG).show();
		}
	    else if(passwordET.getText().toString().length()>12){
	    	Toast.makeText(this, "密码太长", Toast.LENGTH_LONG).show();
		}
	    else 
	    {
	    	jniAPI jni = new jniAPI();
	        int lic_res = 0;
	        // A negative return from reading the "jni.lic" asset is shown in the toast and stops
	        // the payment.
	        lic_res = jni.HisuReadLicFromAssets(this.getAssets(), "jni.lic");
	        
	        
	        if(lic_res < 0)
	        	Toast.makeText(this, "序列号验证失败[" + lic_res + "]", Toast.LENGTH_LONG).show();
	        else
	        {
	        	String pin = passwordET.getText().toString();
	        	//获取密码密文
		        String miwen = jni.HisuGetPinCipherOfSpecAccount(pin, pin.length(), account, account.length());
		        
		        pwd = miwen;
		        
		        // Clears the previous attempt's answer and cancel mark before the dialog
		        // reappears, so neither carries over into this request.
		        result = "";
		        alertFlag = 0;
				myDialog.show();//联网等待
				
				new Thread(){
					public void run(){
						Looper.prepare();
						payweb();
						//接收返回数据
						if (alertFlag==0) {
							h.sendEmptyMessage(0);
						}
					}
				}.start();
	        }
	    }
	}
    public void cancel(View v)
	{
		finish();
	}
    
    private void InitView(){
		//初始化
		myDialog = new Dialog(this,R.style.Transparent1);
		// Back dismisses the dialog and sets alertFlag. Returning false leaves the key to default
		// handling, but the running request still finishes in the background.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					myDialog.dismiss();//关闭进度框
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		// Passing 0 shows and hides the dialog without a window animation.
		myDialog.getWindow().setWindowAnimations(0);
	}
    
    /**
     * Built as a field while the activity is created, so handleMessage runs on the main thread,
     * where toasts, broadcasts and finish are called.
     */
    Handler h = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what)
			{
			case 0:
				System.out.println("result======"+result+"<<<<<");
				// An empty result covers a bad URL, a non-200 status and any exception in payweb;
				// all are reported as a failed payment.
				if (!"".equals(result)) {
					try {
						System.out.println("rrrrrrrresult======"+UnicodeUtil.decodeUnicode(result));
						JSONObject jsonobj = new JSONObject(result);					
						// For "1", it shows success and broadcasts both refresh actions. For "-1",
						// code "0016" shows the balance message, any other code shows the server's
						// msg, and only refreshorderinfo is broadcast. Any other value, or a JSON
						// error, gives the generic failure toast.
						if ("1".equals(jsonobj.getString("success"))) {
							Toast.makeText(PayPdsWyfActivity.this,"支付成功！", Toast.LENGTH_LONG).show();
							Intent intent2 = new Intent("refreshorderinfo");
					        sendBroadcast(intent2);
							Intent intent = new Intent("refreshorderlist");
					        sendBroadcast(intent);
						}else if ("-1".equals(jsonobj.getString("success"))) {
							if ("0016".equals(jsonobj.getString("code"))) {
								Toast.makeText(PayPdsWyfActivity.this,"余额不足！！", Toast.LENGTH_LONG).show();
							}else {
								Toast.makeText(PayPdsWyfActivity.this, jsonobj.getString("msg"), Toast.LENGTH_LONG).show();
							}
							Intent intent = new Intent("refreshorderinfo");
					        sendBroadcast(intent);
						}else {
							Toast.makeText(PayPdsWyfActivity.this,"支付失败！！", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(PayPdsWyfActivity.this,"支付失败！！", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(PayPdsWyfActivity.this,"支付失败！！", Toast.LENGTH_LONG).show();
				}
				// Every message 0 closes the activity, whatever the outcome.
				finish();
				break;
			default:
				break;
			}	
		}
	};
	
	//联网提交支付
    protected void payweb() {
		reload =true;
		URL url1 = null;
		try {
			//文件连接，使用网址
			url1 = new URL(url + "paypdsorder.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		//// 网络联机对象的宣告
		HttpURLConnection conn = null;
		OutputStream os = null;
		DataOutputStream dos = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		if(url != null)
		{
			try
			{
				//取得网络联机对象（设定环境）
				conn =(HttpURLConnection) url1.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Connecting and reading are each limited to 30000 ms before an exception ends the
				// attempt.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				conn.connect();
				os = conn.getOutputStream();
				dos = new DataOutputStream(os);
				//生成post提交参数
            	String param = "ownid="+URLEncoder.encode(DESCoder.encrypt(this.getData("id")), "utf-8") +
            			        "&phone="+URLEncoder.encode(DESCoder.encrypt(this.getData("mobile")), "utf-8")+
            			        "&ownna="+URLEncoder.encode(DESCoder.encrypt(this.getData("name")), "utf-8")+
            			        "&community="+URLEncoder.encode(DESCoder.encrypt(this.getData("project_name")), "utf-8")+
            			        "&comid="+URLEncoder.encode(DESCoder.encrypt(this.getData("company_id")), "utf-8")+
            			        "&comna="+URLEncoder.encode(DESCoder.encrypt(this.getData("company_name")), "utf-8")+
            			        "&ownacct="+URLEncoder.encode(DESCoder.encrypt(this.getData("acct_no")), "utf-8")+
            			        "&ownacctna="+URLEncoder.encode(DESCoder.encrypt(this.getData("name")), "utf-8")+
            			        "&pwd="+URLEncoder.encode(DESCoder.encrypt(pwd), "utf-8")+
            			        "&com_acct="+URLEncoder.encode(DESCoder.encrypt(this.getData("com_acct")), "utf-8")+
            			        "&comacctna="+URLEncoder.encode(DESCoder.encrypt(this.getData("com_acct_name")), "utf-8")+
            			        "&prodid="+URLEncoder.encode(DESCoder.encrypt(prodid), "utf-8")+
            			        "&prodna="+URLEncoder.encode(DESCoder.encrypt(prodna), "utf-8")+
            			        "&ordertm="+URLEncoder.encode(DESCoder.encrypt(ordertm), "utf-8")+
            			        "&tranam="+URLEncoder.encode(DESCoder.encrypt(tranam), "utf-8")+
            			        "&serial="+URLEncoder.encode(DESCoder.encrypt(serial), "utf-8")+
            			        "&order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id), "utf-8")+
            			        "&orderid="+URLEncoder.encode(DESCoder.encrypt(payid), "utf-8");
				
				System.out.println("ownacct="+this.getData("acct_no")+" ownacctna="+this.getData("name"));
            	
            	System.out.println(url1);
            	
            	// writeBytes keeps only the low byte of each char. This loses nothing here because
            	// URL encoding leaves only ASCII characters.
            	dos.writeBytes(param);
				dos.flush();
				//获取网络联接的返回状态
				if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)
				{
					// 由后端服务器，取得连接对象的会话所取回的数据，以输入数据流对象取得
					is = conn.getInputStream();
					// 还是由后端服务器，将取回的数据经由串行流传入缓冲区对象内（先转成字符形式）
					isr = new InputStreamReader(is, "utf-8");
					// 还是由后端服务器，将字符形态的会话数据经由字符缓冲区对象传输
					br = new BufferedReader(isr);
					//接收返回数据
					String inputLine = "";
					// 逐行读取会话数据，并连接字串成文件文本资料
					result = "";
					while ((inputLine = br.readLine()) != null)
					{
						// Lines are trimmed and joined with no separator. For example, "{\"a\":1,"
						// and " \"b\":2}" become "{\"a\":1,\"b\":2}", which is still valid JSON.
						result += inputLine.trim();
					}
					//去掉BOM
					if(result!=null && result.startsWith("\ufeff"))
					{
						result = result.substring(1);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The dialog is dismissed in finally, so it closes whether the request succeeded
				// or threw.
				myDialog.dismiss();//关闭进度框
				try {
					reload = false;
					if (dos != null)
						dos.close();
					if (os != null)
						os.close();
					if (br != null)
						br.close();
					if (isr != null)
						isr.close();
					if (is != null)
						is.close();
					
				} catch (IOException e) {
					e.printStackTrace();}
				conn.disconnect();
			}
		}
	}
	
    public void toback(View v){
		this.finish();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == myRequestId) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Bundle bundle = data.getExtras();
        		String account = bundle.getString("account");
        		String cipherText = bundle.getString("cipherText");
        		System.out.println("账号 = [" + account + "]");
        		
        		pwd = cipherText;
        		
        		result = "";
        		alertFlag = 0;
				myDialog.show();//联网等待
				
				new Thread(){
					public void run(){
						Looper.prepare();
						payweb();
						//接收返回数据
						if (alertFlag==0) {
							h.sendEmptyMessage(0);
						}
					}
				}.start();
        		
				break;
			default:
				
				// Other result codes are only logged and no request is sent.
				System.out.println("未知返回码 = [" + resultCode + "]");
				break;
			}
		}
	}
	
}
