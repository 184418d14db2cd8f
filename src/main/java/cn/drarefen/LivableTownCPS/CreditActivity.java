/*
 * Shows the rating for one order and lets the user submit one. On start a loading dialog appears
 * and a worker thread posts the encrypted order id to getcredit.php, then the main-thread handler
 * shows either the stored rating (line1) or the input form (line2). Submitting posts id, type and
 * text to updatecredit.php and closes the screen when the server answers "1". Both requests write
 * into the shared result field, which the handler reads only after the worker sends its message;
 * pressing back on the dialog sets alertFlag and stops that message being sent.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class CreditActivity extends Activity{

	TextView typeTV = null, user_textTV = null;
	RadioGroup radioGroup = null;
	EditText user_textET = null;
	LinearLayout line1 = null, line2 = null;
	RadioButton radioButton1 = null, radioButton2 = null, radioButton3 = null;
	Dialog myDialog = null;
	/**
	 * Set to 0 before each request and to 1 when back is pressed on the dialog; the request still
	 * runs, but its completion message is skipped.
	 */
	int alertFlag = 0;
	/**
	 * result holds the last response body, each line trimmed and joined with a leading BOM
	 * removed; it is written by the worker threads and read by the handler.
	 */
	String result = "", serverUrl = "";
	int id = 0;
	String trad_id = "";
	/**
	 * Rating sent on submit: radio1 gives 1, radio2 gives 0, radio3 gives -1; if no button change
	 * is seen it stays 1.
	 */
	int type = 1;
	
	private static final int requestCode = 888;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit);
		// The caller must put an int extra "id"; it is sent as order_id when fetching and as id
		// when submitting.
		id = getIntent().getExtras().getInt("id");
		serverUrl = (String) getResources().getText(R.string.url);
		typeTV = (TextView)findViewById(R.id.type);
		user_textTV = (TextView)findViewById(R.id.user_text);
		radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		user_textET = (EditText)findViewById(R.id.user_textET);
		line1 = (LinearLayout)findViewById(R.id.line1);
		line2 = (LinearLayout)findViewById(R.id.line2);
		radioButton1 = (RadioButton)findViewById(R.id.radio1);
		radioButton2 = (RadioButton)findViewById(R.id.radio2);
		radioButton3 = (RadioButton)findViewById(R.id.radio3);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio1) {
					type = 1;
				} else if (checkedId == R.id.radio2) {
					type = 0;
				} else if (checkedId == R.id.radio3) {
					type = -1;
				}
			}
		});
		myDialog = new Dialog(CreditActivity.this,R.style.Transparent1); 
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				// Returning false leaves the key event to the dialog's default handling as well.
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		alertFlag = 0;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();

				getcredit();

				// If back was pressed during the fetch, message 0 is never sent, so neither line1
				// nor line2 is made visible.
				if (alertFlag == 0) {
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	/**
	 * 返回
	 * @param v
	 */
	public void toback(View v) {
		finish();
	}
	
	public void getcredit() {
		URL url = null;
		try {
			url = new URL(serverUrl + "getcredit.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		OutputStream outStream = null;
		DataOutputStream dataOutStream = null;
		InputStream inStream = null;
		InputStreamReader isReader = null;
		BufferedReader reader = null;
		if (url != null) {
			try {
				try {
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setConnectTimeout(30 * 1000);
					urlConn.setReadTimeout(30 * 1000);
					urlConn.setRequestMethod("POST");
					urlConn.setUseCaches(false);
					urlConn.setInstanceFollowRedirects(true);
					urlConn.connect();// 连接
					outStream = urlConn.getOutputStream();
					dataOutStream = new DataOutputStream(outStream);
					// Each value is turned to text, passed through DESCoder.encrypt, then
					// URL-encoded; for id 42 the body is "order_id=" plus the encoded form of
					// encrypt("42").
					String Params = "order_id="
							+ URLEncoder.encode(DESCoder.encrypt(id + ""),
									"UTF-8");
					System.out.println(url + "?" + Params);
					dataOutStream.writeBytes(Params);
					dataOutStream.flush();
					// On any non-200 status result keeps its old value, which here is still the
					// initial "".
					if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inStream = urlConn.getInputStream();
						isReader = new InputStreamReader(inStream, "UTF-8");
						reader = new BufferedReader(isReader);
						result = "";
						String inputLine;
						while ((inputLine = reader.readLine()) != null) {
							// Lines are trimmed and joined with no separator, so whitespace
							// between lines is lost but a JSON body stays parseable.
							result += inputLine.trim();
						}
						// A leading byte-order mark would make the JSON parse and the "1"
						// comparison fail, so it is cut off.
						if (result != null && result.startsWith("\uFEFF")) {
							result = result.substring(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				// The dialog is dismissed in finally so it goes away on failure as well as
				// success.
				myDialog.dismiss();
				try {
					if (dataOutStream != null) {
						dataOutStream.close();
					}
					if (outStream != null) {
						outStream.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (isReader != null) {
						isReader.close();
					}
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();// 断开连接
			}
		}
	}
	
	
	public void updatecredit() {
		URL url = null;
		try {
			url = new URL(serverUrl + "updatecredit.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		OutputStream outStream = null;
		DataOutputStream dataOutStream = null;
		InputStream inStream = null;
		InputStreamReader isReader = null;
		BufferedReader reader = null;
		if (url != null) {
			try {
				try {
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setConnectTimeout(30 * 1000);
					urlConn.setReadTimeout(30 * 1000);
					urlConn.setRequestMethod("POST");
					urlConn.setUseCaches(false);
					urlConn.setInstanceFollowRedirects(true);
					urlConn.connect();// 连接
					outStream = urlConn.getOutputStream();
					dataOutStream = new DataOutputStream(outStream);
					// Three fields, each encrypted then URL-encoded, are joined with "&"; choosing
					// radio3 sends the encoded form of encrypt("-1") as type.
					String Params = "id="
							+ URLEncoder.encode(DESCoder.encrypt(id + ""),
									"UTF-8")
							+ "&type="
							+ URLEncoder.encode(DESCoder.encrypt(type + ""),
									"UTF-8")
							+ "&user_text="
							+ URLEncoder.encode(DESCoder.encrypt(user_textET
									.getText().toString() + ""), "UTF-8");
					System.out.println(url + "?" + Params);
					dataOutStream.writeBytes(Params);
					dataOutStream.flush();
					// If the status is not 200, result still holds the earlier getcredit response,
					// so the handler shows the failure toast instead of nothing.
					if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inStream = urlConn.getInputStream();
						isReader = new InputStreamReader(inStream, "UTF-8");
						reader = new BufferedReader(isReader);
						result = "";
						String inputLine;
						while ((inputLine = reader.readLine()) != null) {
							result += inputLine.trim();
						}
						if (result != null && result.startsWith("\uFEFF")) {
							result = result.substring(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				myDialog.dismiss();
				try {
					if (dataOutStream != null) {
						dataOutStream.close();
					}
					if (outStream != null) {
						outStream.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (isReader != null) {
						isReader.close();
					}
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();// 断开连接
			}
		}
	}
	
	
	/**
	 * 提交评价
	 * @param v
	 */
	public void tijiao(View v) {
		// Reset so that a back press during an earlier request does not suppress this submission's
		// message.
		alertFlag = 0;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				
				updatecredit();

				if (alertFlag == 0) {
					handler.sendEmptyMessage(1);
				}
			};
		}.start();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch the views the worker threads must not.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 获取点评
			case 0:
				// An empty result means no usable response arrived; nothing is shown and no toast
				// appears.
				if (!"".equals(result)) {
					try {
						System.out.println("result=" + result);
						JSONObject jsonobj = new JSONObject(result);
						System.out.println(">" + jsonobj.getString("type")
								+ "<");
						// getString returns "null" for a JSON null, so both "" and "null" mean no
						// rating exists yet and the input form is revealed.
						if ("".equals(jsonobj.getString("type"))
								|| "null".equals(jsonobj.getString("type"))) {
							line2.setVisibility(View.VISIBLE);
						} else {
							line1
									.setVisibility(View.VISIBLE);
							// Any type other than 1, 0 or -1 leaves typeTV with its layout text
							// while the comment text is still shown.
							if ("1".equals(jsonobj.getString("type"))) {
								typeTV.setText("好评");
							} else if ("0".equals(jsonobj.getString("type"))) {
								typeTV.setText("中评");
							} else if ("-1".equals(jsonobj.getString("type"))) {
								typeTV.setText("差评");
							}
							user_textTV.setText(jsonobj.getString("user_text"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Reached when the body is not JSON or lacks the "type" or "user_text"
						// key.
						Toast.makeText(CreditActivity.this, "信息获取失败!",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// 更新点评
			case 1:
				if (!"".equals(result)) {
					// Only the exact reply "1" counts as success and closes the screen; any other
					// non-empty reply keeps the form open with a failure toast.
					if ("1".equals(result)) {
						Toast.makeText(CreditActivity.this, "评价提交成功!", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(CreditActivity.this, "评价提交失败!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
