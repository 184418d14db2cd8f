/*
 * Looks up a water bill for an account number and hands its details to a payment screen. A query
 * starts from the query button or from a "refreshshuifei" broadcast. It shows a modal dialog and
 * runs getShuifei on a new thread, which posts encrypted parameters to the server and leaves the
 * text reply in result. The handler h then splits that reply on "|" and fills either the bill
 * panel or the message panel. The bill fields set by h are read later by pay, so payment always
 * uses the last successful query.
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

public class JiaoshuifeiActivity extends Activity {
	Dialog myDialog = null;
	/**
	 * Stays 0 while a query's answer should be shown; the back key on the dialog sets it to 1, so
	 * the worker thread skips messaging h.
	 */
	int alertFlag = 0;
	/**
	 * Raw server reply, written by the worker thread and read by h; an empty string means no
	 * usable reply.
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
	
	String cons_no = "";// 户号
	String fcbpdt = "";// 营销账期日期PDT
	String fcbpsq = "";// 营销账期序号PSQ
	/**
	 * Kept in hundredths: "1234" is shown as 12.34.
	 */
	String rcv_amt = "";// 总实收金额*100
	
	String pwdstr = "";
	String consna = "";//客户姓名
	String addr = "";//安装地址
	private Context context;
	private Activity activity;
	private static final int requestCode = 888;
	private final int myRequestId = 0;
	private myBroadcastReceiver receiver;
	private IntentFilter filter;
	
	private class myBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refreshshuifei")) {
				result = "";
				// Refills the input with the account number from the last successful query, so the
				// refresh re-queries that account.
				et1.setText(cons_no);
				alertFlag = 0;
				myDialog.show();
				new Thread() {
					public void run() {
						Looper.prepare();
						getShuifei();
						
						// A query abandoned with the back key posts nothing, so its result is
						// never displayed.
						if (alertFlag == 0) {
							h.sendEmptyMessage(myRequestId);
						}
					}
				}.start();
				
			}
			
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiaoshuifei);
		

		serverUrl = (String) getResources().getText(R.string.url);
		
		et1 = (EditText) findViewById(R.id.et1);
		// getData falls back to "", and a stored literal "null" is also skipped.
		if (!"null".equals(getData("shui_acct")) && !"".equals(getData("shui_acct"))) {
			et1.setText(getData("shui_acct"));
		}
		
		
		return_msgTV = (TextView) findViewById(R.id.return_msg);
		return_msg1TV = (TextView) findViewById(R.id.return_msg1);
		cons_noTV = (TextView) findViewById(R.id.cons_no);
		cons_naTV = (TextView) findViewById(R.id.cons_na);
		user_addrTV = (TextView) findViewById(R.id.user_addr);
		own_totalTV = (TextView) findViewById(R.id.own_total);
		noline = (LinearLayout) findViewById(R.id.no);
		yesline = (LinearLayout) findViewById(R.id.yes);
		
		receiver = new myBroadcastReceiver();
		filter = new IntentFilter("refreshshuifei");
		// Registered here and unregistered in onDestroy, so broadcasts reach only a live screen.
		registerReceiver(receiver, filter);

		myDialog = new Dialog(this, R.style.Transparent1);

		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false still lets the dialog handle the key itself.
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

	public void toback(View v) {
		finish();
	}

	public void query(View v) {
		alertFlag = 0;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				getShuifei();
				
				if (alertFlag == 0) {
					h.sendEmptyMessage(myRequestId);
				}
			}
		}.start();
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case myRequestId:
				if (!"".equals(result)) {
					try {
						System.out.println("testresult:" + result);
						// Field order used below: code|message|?|account
						// number|name|address|amount|period date|period sequence; index 2 is not
						// read.
						String[] strs = result.split("\\|");
						if (strs.length > 0) {
							if ("0000".equals(strs[0])) {
								noline.setVisibility(View.GONE);
								yesline.setVisibility(View.VISIBLE);
								// With fewer than 9 fields, the bill panel is shown but keeps
								// whatever text it had before.
								if (strs.length >= 9) {
									
									return_msg1TV.setText(strs[1]);
			
									rcv_amt = strs[6];
									DecimalFormat myFormat = new DecimalFormat("0.00");
									// Example: rcv_amt "1234" → 12.34f → "12.34", displayed as
									// ￥12.34元.
									String rcv_amtstr = myFormat.format(Float.parseFloat(rcv_amt)/100);
									own_totalTV.setText("￥"+rcv_amtstr+"元");
									cons_no = strs[3];
									cons_noTV.setText(cons_no);
									consna = strs[4];
									cons_naTV.setText(consna);
									addr = strs[5];
									user_addrTV.setText(addr);
									
									fcbpdt = strs[7];
									fcbpsq = strs[8];
								}
								
							} else if ("9999".equals(strs[0])) {
								noline.setVisibility(View.VISIBLE);
								yesline.setVisibility(View.GONE);
								return_msgTV.setText("用户该月无欠费");
							} else {
								noline.setVisibility(View.VISIBLE);
								yesline.setVisibility(View.GONE);
								return_msgTV.setText("数据异常");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(JiaoshuifeiActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(JiaoshuifeiActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};

	public void getShuifei() {
		URL url = null;
		try {
			url = new URL(serverUrl + "getwaterrate.php");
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
			// Cleared first, so any failure below leaves result empty and h reports failure.
			result = "";
			try {
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setDoInput(true);// 设置输入流，使用urlConnection服务器既有输入
				urlConn.setDoOutput(true);// 设置输出流，使用urlConnection服务器既有输出
				urlConn.setConnectTimeout(30000);// 设置给url发请求时的超时时间
				urlConn.setReadTimeout(30000);// 设置从主机读取数据的超时时间

				urlConn.setRequestMethod("POST");// 设置请求方式是post
				urlConn.setUseCaches(false);// 设置是否使用缓存
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();// 获得客户端和服务器的真正连接
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// Each value is DES-encrypted, then URL-encoded, because ciphertext can contain
				// characters unsafe in form data.
				String para = "owner_id="
						+ URLEncoder.encode(DESCoder.encrypt("" + getData("id")), "UTF-8")
						+ "&com_id="
						+ URLEncoder.encode(
								DESCoder.encrypt("" + getData("company_id")), "UTF-8")
						+ "&query_no="
						+ URLEncoder.encode(
								DESCoder.encrypt("" + et1.getText().toString()),
								"UTF-8");
				
				System.out.println(url+"?"+para);
				data.writeBytes(para);// 把参数写入了服务器端。

				data.flush();

				// Any status other than 200 leaves result empty.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {// 判断请求是否成功
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");// utf-8解决乱码问题
					reader = new BufferedReader(inputReader);
					String inputLine = null;
					// 从输入流不断的读数据
					while ((inputLine = reader.readLine()) != null) {
						// Lines are trimmed and joined with no separator, so a reply spanning
						// several lines becomes one string.
						result += inputLine.trim();
					}
					// Strips a leading UTF-8 byte order mark; otherwise strs[0] would never equal
					// "0000" or "9999".
					if(result!= null && result.startsWith("\uFEFF")){
						result = result.substring(1); 
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike, so the progress dialog never stays open.
				myDialog.dismiss();
				try {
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
				urlConn.disconnect();
			}
		}
	}
	private void saveData(String key, String data) {
		SharedPreferences settings = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, data);
		editor.commit();
	}

	/**
	 * Reads the "user" preferences and returns "" for a missing key.
	 */
	private String getData(String key) {
		SharedPreferences settings = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	public void pay(View v) {
		// Payment is allowed only when an account number is stored under acct_no.
		if (!"".equals(getData("acct_no")) && getData("acct_no") != null) {
			Intent intent = new Intent(this, PayActivity_shuifei.class);
			// These values come from the last successful query and are empty strings if none has
			// succeeded.
			intent.putExtra("cons_no", cons_no);
			intent.putExtra("fcbpdt", fcbpdt);
			intent.putExtra("fcbpsq", fcbpsq);
			intent.putExtra("rcv_amt", rcv_amt);
			intent.putExtra("consna", consna);
			intent.putExtra("addr", addr);
			startActivity(intent);
		} else {
			Toast.makeText(JiaoshuifeiActivity.this, "请先申请绑定示例金融社区物业卡", Toast.LENGTH_LONG).show();
		}
	}
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	};
}
