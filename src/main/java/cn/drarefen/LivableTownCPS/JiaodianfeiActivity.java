/*
 * Lets the user look up an electricity bill by number, shows what is owed and hands the bill
 * details to a payment screen. The query button, or a "refreshdianfei" broadcast, shows a modal
 * overlay and starts a worker thread that runs getdianfei, which POSTs encrypted parameters to the
 * server and stores the raw reply in result. If the user has not backed out of the overlay, the
 * worker then messages the handler h, which splits result on "|" and fills the views and the bill
 * fields later passed on by pay. The fields result and alertFlag are shared between the worker
 * thread and the UI handler.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
import java.text.DecimalFormat;

public class JiaodianfeiActivity extends Activity {

	/**
	 * Message code used by both worker paths when posting to h, and matched by the handler's
	 * switch.
	 */
	private final int myRequestId = 0;
	Dialog myDialog = null;
	/**
	 * Set to 0 before each request and to 1 when the back key closes the overlay, so a reply that
	 * arrives after the user cancels is not displayed.
	 */
	int alertFlag = 0;
	/**
	 * Raw reply text, written by the worker thread and read by the handler on the UI thread.
	 */
	String result = "";
	String serverUrl = "";
	EditText et1 = null;
	
	TextView return_msgTV = null;
	
	TextView return_msg1TV = null;
	TextView cons_noTV = null;
	TextView cons_naTV = null;
	TextView user_addrTV = null;
	TextView own_totalTV = null;
	LinearLayout noline = null;
	LinearLayout yesline = null;
	
	String cons_no = "";
	String fcbpdt = "";
	String fcbpsq = "";
	String rcv_amt = "";
	String consna = "";
	String orgno = "";
	
	String pwdstr = "";
	

	private Context context;
	private Activity activity;
	private myBroadcastReceiver receiver;
	private IntentFilter filter;

	private static final int requestCode = 888;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.jiaodianfei);
		this.serverUrl = (String) getResources().getText(R.string.url);
		
		this.et1 = (EditText)findViewById(R.id.et1);
		// getData returns "" for a missing key, and the literal text "null" is also excluded, so
		// only a real saved account number pre-fills the field.
		if(!"null".equals(getData("dian_acct")) && !"".equals(getData("dian_acct")))
		{
			this.et1.setText(getData("dian_acct"));
		}
		
		receiver = new myBroadcastReceiver();
        filter = new IntentFilter("refreshdianfei");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(receiver, filter); //动态注册广播接收者
		
		this.return_msgTV = (TextView)findViewById(R.id.return_msg);
		
		this.return_msg1TV = (TextView)findViewById(R.id.return_msg1);
		this.cons_noTV = (TextView)findViewById(R.id.cons_no);
		this.cons_naTV = (TextView)findViewById(R.id.cons_na);
		this.user_addrTV = (TextView)findViewById(R.id.user_addr);
		this.own_totalTV = (TextView)findViewById(R.id.own_total);
		this.noline = (LinearLayout)findViewById(R.id.no);
		this.yesline = (LinearLayout)findViewById(R.id.yes);
		
		//加载浮层
		myDialog = new Dialog(this, R.style.Transparent1);//创建自定义样式的Dialog
	    myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	    {
	        public boolean onKey(DialogInterface dialog, int keyCode,
	                KeyEvent event) 
	        {
	            if (keyCode == KeyEvent.KEYCODE_BACK)
	            {
	               myDialog.dismiss();
	               alertFlag = 1;
	            }
	            // Returning false lets the back key keep its normal handling after the overlay is
	            // closed.
	            return false;
	        }
	    });
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);//去掉出现消失的默认动画
	}

	public void toback(View v) { // "返回"按钮
   		finish();
	}
	
	public void query(View v) { // "查询"按钮

		this.alertFlag = 0;
		this.myDialog.show();
		new Thread() {

			public void run() 
			{
				Looper.prepare(); //只有在Looper里面创建的handler才可以接受处理消息
				getdianfei();
				// The back key may have closed the overlay while the request ran; in that case the
				// reply is left unshown.
				if( alertFlag==0 )
				{
					// h was created with the activity on the UI thread, so handleMessage runs
					// there and may touch views.
					h.sendEmptyMessage(myRequestId);
				}
			}
		}.start();
	}
	
	public void getdianfei()
	{
		
		URL url = null;
		try {
			url = new URL(serverUrl+"getelecrate.php");//得到服务器信息
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
  	
		HttpURLConnection urlConn = null;
		OutputStream stream=null;
		DataOutputStream out=null;
		InputStream stream2 = null;
		InputStreamReader reader = null;
		BufferedReader bufReader = null;
		if(url != null )
		{
			// Cleared first so a failed or non-200 request leaves it empty, which the handler
			// reports as a failed fetch.
			this.result="";
			try
			{
				urlConn = (HttpURLConnection) url.openConnection(); 
				urlConn.setDoInput(true); //服务器返回的值
				urlConn.setDoOutput(true); //向服务器传送值
				urlConn.setConnectTimeout(30000); //设置了超时时间
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();

				// 传递参数给服务器
				stream=urlConn.getOutputStream();
				out=new DataOutputStream(stream);
				// Each value is made a string, DES-encrypted, then URL-encoded, giving a form body
				// such as owner_id=…&com_id=…&query_no=… taken from the stored id, the stored
				// company_id and the typed number.
				String para = "owner_id="+URLEncoder.encode(DESCoder.encrypt(""+getData("id")), "UTF-8")+"&com_id="+URLEncoder.encode(DESCoder.encrypt(""+
						this.getData("company_id")), "UTF-8")+"&query_no="+URLEncoder.encode(DESCoder.encrypt(""+this.et1.getText().toString()), "UTF-8");
				System.out.println(url+"?"+para);
				out.writeBytes(para);     
				out.flush();

				//判断是否连接成功
				if(urlConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
				}
				else 
				{
					stream2 = urlConn.getInputStream();
					reader = new InputStreamReader(stream2, "UTF-8");
					bufReader = new BufferedReader(reader);
					String inputLine = "";
					// Lines are trimmed and joined with no separator, so the reply is treated as
					// one "|"-delimited record.
					while ((inputLine = bufReader.readLine()) != null) {
						this.result += inputLine.trim();
					}
					// Drops a leading byte order mark so the first field is not polluted by it.
					if(result != null && result.startsWith("\uFEFF"))
						result = result.substring(1);
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			finally
			{
				// Runs on success and on any exception, so the overlay never stays up after a
				// request ends.
				this.myDialog.dismiss();
				try
				{
					if(out != null)
						out.close();
					if(stream != null)
						stream.close();
					if(bufReader != null)
						bufReader.close();
					if(reader != null)
						reader.close();
					if(stream2 != null)
						stream2.close();
				}
				catch (IOException ioe) 
				{
					ioe.printStackTrace();
				}
  		 
				urlConn.disconnect();
			}
		}
	}
	
	Handler h = new Handler() 
	{
		// 接收 handler 传过来的信息，来修改 UI View
		@Override
	    public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case myRequestId:
					if(!"".equals(result))
					{
						try
						{
							System.out.println("testresult:"+result);
							System.out.println("rrrr1111");
							// The bar is escaped because split takes a regular expression in which
							// a bare "|" means alternation.
							String[] strs = result.split("\\|");
							System.out.println("rrrr2222");
							System.out.println("diyige="+strs[0]+"end");
							System.out.println("strs.length="+strs.length);
							if(strs.length>0)
							{
								System.out.println("jinlaile000="+"strs[0]="+strs[0]+"{");
								// A valid record needs at least ten fields: index 3 account
								// number, 4 name, 5 address, 6 amount owed, 7 to 9 values kept
								// only for payment.
								if(strs.length>=10)
								{
									rcv_amt = strs[6];
									System.out.println("rcv_amt="+strs[6]+"end");
									// Only the exact text "0" counts as nothing owed, so a value
									// like "0.00" would take the amount-owed branch.
									if("0".equals(rcv_amt))
									{
										noline.setVisibility(View.VISIBLE);
							 		   	yesline.setVisibility(View.GONE);
							 		   	return_msgTV.setText("该用户无欠费记录");
									}
									else
									{
										noline.setVisibility(View.GONE);
							 		   	yesline.setVisibility(View.VISIBLE);
							 		   	
							 		   	return_msg1TV.setText("查询成功");
							 		   	DecimalFormat myFormat = new DecimalFormat("0.00");
							 		   	// The amount arrives in hundredths; "12345" becomes
							 		   	// 123.45, shown as "￥123.45元".
							 		   	String rcv_amtstr = myFormat.format(Float.parseFloat(rcv_amt)/100);
							 		   	own_totalTV.setText("￥"+rcv_amtstr+"元");
							 		   	cons_no = strs[3];
							 		   	cons_noTV.setText(cons_no);
							 		   	consna = strs[4];
							 		   	cons_naTV.setText(consna);
							 		   	user_addrTV.setText(strs[5]);
							 		   	fcbpdt = strs[7];
							 		   	fcbpsq = strs[8];
							 		   	orgno = strs[9];
									}
								}
								else
								{
									noline.setVisibility(View.VISIBLE);
						 		   	yesline.setVisibility(View.GONE);
						 		   	return_msgTV.setText("数据异常");
								}
							}
						}catch (Exception e) 
						{
							e.printStackTrace();
							Toast.makeText(JiaodianfeiActivity.this, "信息获取失败!",	Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else
					{
						Toast.makeText(JiaodianfeiActivity.this, "信息获取失败!",	Toast.LENGTH_SHORT).show();
					}
				break;
			}
		}
	};	
	
	//保存
	private void saveData(String key, String value)
	{
		// Same private "user" preferences file that getData reads; commit writes synchronously.
		SharedPreferences preferences = getSharedPreferences("user",MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	//获取
	private String getData(String key)
	{
		SharedPreferences preferences = getSharedPreferences("user",MODE_PRIVATE);
		// Returns "" when the key is absent, which the callers test for.
		return preferences.getString(key, "");
	}
	
	public void pay(View v) 
	{
		// A bound card number must be stored before paying; the extras are those from the last
		// successful query, or "" if none has succeeded yet.
		if( !"".equals(this.getData("acct_no")) && this.getData("acct_no") != null )
		{
			Intent intent = new Intent(this,PayActivity_dianfei.class);
			intent.putExtra("cons_no", this.cons_no);
			intent.putExtra("fcbpdt", this.fcbpdt);
			intent.putExtra("fcbpsq", this.fcbpsq);
			intent.putExtra("rcv_amt", this.rcv_amt);
			intent.putExtra("consna", this.consna);
			intent.putExtra("orgno", this.orgno);
			startActivity(intent);
		}
		else
		{
			Toast.makeText(this, "请先申请绑定示例金融社区物业卡", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override  
	protected void onDestroy() {  
	    super.onDestroy();  
	    //注销广播接收者  
	    unregisterReceiver(receiver);	    
	}
	
	private class myBroadcastReceiver extends BroadcastReceiver 
	{  
        @Override  
        public void onReceive(Context context, Intent intent) { 
            // Repeats the query flow for the last shown account number, putting it back into the
            // input field so getdianfei sends it as query_no.
            if(intent.getAction().equals("refreshdianfei"))
            {   
            	// Cleared so that if the request fails, the handler reports failure instead of
            	// showing the old reply.
            	JiaodianfeiActivity.this.result = "";
        		JiaodianfeiActivity.this.et1.setText(JiaodianfeiActivity.this.cons_no);
        		JiaodianfeiActivity.this.alertFlag = 0;
        		JiaodianfeiActivity.this.myDialog.show();
          		new Thread() {
          			public void run() 
          			{
               			Looper.prepare(); //只有在Looper里面创建的handler才可以接受处理消息
    	          		getdianfei();
    	          		if(alertFlag==0)
    	          		{
    	          			h.sendEmptyMessage(myRequestId);
    	             	}
          			}
         		}.start();
            }  
        }  
          
    } 
}
