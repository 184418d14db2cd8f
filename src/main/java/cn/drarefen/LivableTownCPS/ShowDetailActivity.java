/*
 * Shows the progress steps of one order as a time-axis list. onCreate reads order_id from the
 * intent, shows a loading dialog and starts a worker thread. getList POSTs the encrypted order_id
 * to getworkinfo.php, stores the response in result and dismisses the dialog in its finally block.
 * Message 0 then makes messageHandler parse result into title/content maps, append them to list
 * and notify TimeAxisAdapter.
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
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowDetailActivity extends Activity {
	private ListView listView;
	private TimeAxisAdapter mTimeAxisAdapter;
	String url = "";
	String order_id = "";
	String result = "";
	Dialog myDialog = null;
	/**
	 * The same list reference is handed to TimeAxisAdapter, so appending here and calling
	 * notifyDataSetChanged updates the view.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created with the activity on the UI thread, so parsing and the adapter update happen there
	 * after the worker finishes.
	 */
	Handler messageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result==" + result);
					JSONObject jsonobj = new JSONObject(result);
					// An empty result string means no steps; the adapter is only notified when an
					// array was read.
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							System.out
									.println("ttttttttttttt:" + jsonarray.getJSONObject(i).toString());
							JSONObject jsonobj2 = jsonarray.getJSONObject(i);
							// Only title and content are kept from each step; a missing key throws
							// and leads to the error toast.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("title", jsonobj2.getString("title"));
							map.put("content", jsonobj2.getString("content"));
							list.add(map);
						}
						mTimeAxisAdapter.notifyDataSetChanged();

					}

				} catch (Exception e) {
					e.printStackTrace();
					// Also reached when the request failed and result is still empty, because
					// parsing an empty string throws.
					Toast.makeText(ShowDetailActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = (String) getResources().getText(R.string.url);
		// Read before the layout is set; getList sends it as the only request parameter.
		order_id=getIntent().getExtras().getString("order_id");
		setContentView(R.layout.activity_show_detail);
		myDialog = new Dialog(ShowDetailActivity.this, R.style.Transparent1);
		// The back key dismisses the loading dialog; returning false leaves the key event
		// unconsumed.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);//这句设置我们自定义的对话框界面
		myDialog.getWindow().setWindowAnimations(0); // 设置窗口弹出动画
		myDialog.show();//显示对话框
		initView();

	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		listView.setDividerHeight(0);
		mTimeAxisAdapter = new TimeAxisAdapter(ShowDetailActivity.this, list);
		listView.setAdapter(mTimeAxisAdapter);
		new Thread() {// 启动线程

			// Sends message 0 once getList returns, so the handler parses whatever result then
			// holds.
			public void run() {
				Looper.prepare();
				getList();
				messageHandler.sendEmptyMessage(0);
			}

		}.start();
	}

	/**
	 * Blocking call, so it runs only on the worker thread. On a 200 response, result is replaced
	 * with the body, its lines trimmed and joined; otherwise result keeps its prior value.
	 */
	public void getList() {
		URL url1 = null;
		try {
			url1 = new URL(url + "getworkinfo.php");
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
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);// 建立连接延时
				urlConn.setReadTimeout(30000);// 读取数据延时
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// The empty-string prefix turns a null order_id into the text null before it is
				// encrypted and URL-encoded.
				String para = "order_id="
						+ URLEncoder.encode(
								DESCoder.encrypt("" + order_id),
								"UTF-8");
				System.out.println("order_id="+order_id);
				System.out.println(url1 + "?" + para);
				data.writeBytes(para);
				data.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					String inputLine = "";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					// strip a leading byte order mark
					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissed in finally so the loading dialog closes whether or not the request
				// succeeded.
				myDialog.dismiss();// 关闭对话框
				try// 关闭所有连接
				{
					if (data != null)
						data.close();
					if (out != null)
						out.close();
					if (reader != null)
						reader.close();
					if (inputReader != null)
						inputReader.close();
					if (input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
	}

	/**
	 * Click handler that finishes this activity and returns to the previous screen.
	 */
	public void toback(View v) {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_detail, menu);
		return true;
	}

}
