/*
 * Shows the user's questions as a paged list fetched by POST from the server, with pull-to-refresh
 * and load-more-on-scroll. Each fetch runs getList on a worker thread, which fills the shared
 * result string, then posts a message to the handler h. The handler parses result on the main
 * thread, appends rows to list and calls check to update the footer spinner and the adapter.
 * Paging state lives in page, cid and MaxDateNum. Pull-to-refresh, the refreshquestionlist
 * broadcast and a successful submit each reset page to 1 and cid to 0 and clear list before
 * calling initData.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.DESCoder;

import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//我的提问列表页面
public class QuestionListActivity extends Activity implements AbsListView.OnScrollListener {
	private MyAdapter adapter = null;
	String url = "";//服务器地址
	Dialog myDialog = null;// 提示浮窗
	/**
	 * Compared with list.size() and adapter.getCount() to decide whether more pages remain; it is
	 * overwritten from countnum on every parsed response.
	 */
	private int MaxDateNum = 0;// 最大记录数
	/**
	 * Holds the page number the server last reported, so load-more asks for page + 1.
	 */
	private int page = 1;// 请求页数
	private int pageSize = 0;// 页面记录数
	private int lastVisibleIndex = 0;
	/**
	 * True while getList runs; onScrollStateChanged checks it so a second load-more cannot start
	 * while one is in flight.
	 */
	private boolean reload = false;
	PullToRefreshListView ptolv = null;// 下拉刷新
	ListView lv = null;// 列表
	/**
	 * initData resets this to 0, and closing the loading dialog with Back sets it to 1, in which
	 * case the worker thread skips posting message 0 and that fetch is never shown.
	 */
	int alertFlag = 0;// dialog是否弹出标志
	private ProgressBar pg;
	private View moreView;
	private IntentFilter filter;
	private myBroadcastReceiver receiver;
	int id = 0;// 用户ID
	/**
	 * Sent with every request; it stays 0 until the first page arrives, then holds the id of the
	 * first row, and every full reload sets it back to 0.
	 */
	int cid = 0;// 起始记录ID，分页用
	List<JSONObject> list = new ArrayList<JSONObject>();
	LinearLayout questionline = null;
	LinearLayout answerline = null;
	EditText questionET = null;
	TextView answerTV = null;
	String result1 = "";// 提问反馈数据
	String result2 = "";// 回复数据
	String question_id = "";// 问题记录ID，用于获取回复
	/**
	 * Written by the worker thread in getList and read by the handler only after the message is
	 * posted.
	 */
	String result = "";// 列表数据

	/**
	 * Created on the main thread with no Looper argument, so handleMessage runs on the UI thread
	 * and may touch views.
	 */
	Handler h = new Handler() {
		// 显示数据
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 列表数据加载处理
				try {
					JSONObject jsonobj = new JSONObject(result);// 数据转JSON格式
					page = jsonobj.getInt("page");// 获取当前页面
					MaxDateNum = Integer.parseInt(jsonobj.getString("countnum"));// 获取总记录数
					// An empty "result" string means the page has no rows; otherwise it is read as
					// an array and appended.
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");// 获取结果集
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));// 记录列表数据
						}
						// Only the first page sets cid, because later pages arrive with cid
						// already non-zero.
						if (list.size() > 0 && cid == 0) {
							JSONObject jsonobjc = list.get(0);
							cid = Integer.parseInt(jsonobjc.getString("id"));
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(QuestionListActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				check();// 显示数据
				// Stops the pull-to-refresh animation whether parsing succeeded or not.
				ptolv.onRefreshComplete();
				break;
			case 1://页面滑动
				try {
					JSONObject jsonobj = new JSONObject(result);// 数据转JSON格式
					page = jsonobj.getInt("page");// 获取当前页面
					MaxDateNum = Integer.parseInt(jsonobj.getString("countnum"));// 获取总记录数
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");// 获取结果集
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));// 记录列表数据
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				check();// 显示数据
				break;
			case 2://提问处理
				// Any "1" anywhere in result1 counts as success.
				if (result1.indexOf("1") > -1) {
					Toast.makeText(QuestionListActivity.this, "提问成功!",
							Toast.LENGTH_SHORT).show();
					page = 1;
					cid = 0;
					list.clear();
					lv.setSelection(0);
					questionline.setVisibility(View.GONE);
					myDialog.show();
					initData();
					// 清空
					questionET.setText("");
					questionline.setVisibility(View.GONE);
					answerTV.setText("");
					answerline.setVisibility(View.GONE);
				}else{
					Toast.makeText(QuestionListActivity.this, "提问失败!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3://获取回复
				try {
					if (!"".equals(result2)) {
						answerline.setVisibility(View.VISIBLE);
						JSONObject jsonobj1 = new JSONObject(result2);
						answerTV.setText(jsonobj1.getString("answer"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}
	};

	// 判断是否显示加载更多图标
	public void check() {
		// Example: with MaxDateNum 25, 25 rows hide the spinner and 10 rows show it; with 0 rows
		// and MaxDateNum 0 neither branch runs and the spinner keeps its state.
		if ((list.size() == MaxDateNum && MaxDateNum != 0)) {
			try {
				pg.setVisibility(View.GONE);// 所有记录显示完，隐藏加载图标
			} catch (Exception ex) {
			}
		} else if ((list.size() != MaxDateNum && list.size() != 0)) {
			pg.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		deal();
	}

	/**
	 * Hides the list entirely when it has no rows.
	 */
	public void deal() {
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionlist);
		// Base address; getList appends getquestionlist.php to it.
		url = (String) getResources().getText(R.string.url);// 服务器地址
		questionline = (LinearLayout) findViewById(R.id.question);
		answerline = (LinearLayout) findViewById(R.id.answer);
		questionET = (EditText) findViewById(R.id.questiontext);
		answerTV = (TextView) findViewById(R.id.answertext);
		receiver = new myBroadcastReceiver();
		filter = new IntentFilter("refreshquestionlist");
		// Registered here and unregistered in onDestroy, so broadcasts reach the list only while
		// this activity exists.
		registerReceiver(receiver, filter);
		InitView();
		// Shown before the fetch starts; getList dismisses it in its finally block.
		myDialog.show();
		initData();
	}

	// 初始化控件
	private void InitView() {
		ptolv = (PullToRefreshListView) findViewById(R.id.my_list);
		// Resetting cid, page and list here makes the fetch load the first page again instead of
		// appending.
		ptolv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				cid = 0;
				page = 1;
				list.clear();
				lv.setSelection(0);
				initData();// 初始化数据
			}
		});
		lv = ptolv.getRefreshableView();

		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		ptolv.setBackToTopView(mTopImageView);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);

		pg.setVisibility(View.GONE);

		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);

		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes the loading dialog and sets alertFlag so the pending fetch result is
				// discarded; returning false leaves the key event unconsumed.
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

	// 初始化后台数据
	private void initData() {
		// Cleared before the thread starts so only a Back press during this fetch can suppress its
		// display.
		alertFlag = 0;
		new Thread() {
			public void run() {
				Looper.prepare();
				getList(page);
				if (alertFlag == 0)// 加载提示未被取消时显示数据
				{
					h.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Runs on a worker thread and leaves its outcome in result, which stays "" when the URL,
	 * connection or HTTP status fails.
	 */
	protected void getList(int temppage) {
		reload = true;
		result = "";// 请求失败时不再解析上次的数据
		URL endpoint = null;
		try {
			endpoint = new URL(url + "getquestionlist.php");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		OutputStream requestOut = null;
		DataOutputStream requestWriter = null;
		InputStream responseIn = null;
		InputStreamReader responseInReader = null;
		BufferedReader responseBuffered = null;
		if (url != null) {
			try {
				// open the connection
				urlConn = (HttpURLConnection) endpoint.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				// write the form data to the request
				requestOut = urlConn.getOutputStream();
				requestWriter = new DataOutputStream(requestOut);
				// Each parameter is DES-encrypted and then URL-encoded; user_id and project_id
				// come from the "user" preferences and are "" when not stored.
				String para = "user_id="
						+ URLEncoder.encode(DESCoder.encrypt(getData("id")),
								"UTF-8")
						+ "&project_id="
						+ URLEncoder.encode( DESCoder.encrypt(getData("project_id")),
										"UTF-8")
						+ "&page="
						+ URLEncoder.encode(DESCoder.encrypt(temppage + ""),
								"UTF-8")
						+ "&cid="
						+ URLEncoder.encode(
								DESCoder.encrypt( cid + ""),
								"UTF-8");
				System.out.println(endpoint + "？" + para);
				requestWriter.writeBytes(para);
				requestWriter.flush();
				// read the response
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					responseIn = urlConn.getInputStream();
					responseInReader = new InputStreamReader(responseIn, "UTF-8");
					responseBuffered = new BufferedReader(responseInReader);
					 result = "";
					String inputLine = null;
					while ((inputLine = responseBuffered.readLine()) != null) {
						// Lines are trimmed and joined with no separator, so line breaks in the
						// response are lost.
						result += inputLine.trim();
					}
					// Drops a leading byte-order mark, which would otherwise make the JSON parse
					// fail.
					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
					System.out.println("result==" + result);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Dismissing in finally closes the loading dialog on both success and failure, and
				// reload is cleared so load-more can run again.
				myDialog.dismiss();
				// clean up
				try {
					reload = false;
					if (requestWriter != null) {
						requestWriter.close();
					}
					if (requestOut != null) {
						requestOut.close();
					}
					if (responseBuffered != null) {
						responseBuffered.close();
					}
					if (responseInReader != null) {
						responseInReader.close();
					}
					if (responseIn != null) {
						responseIn.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				urlConn.disconnect();
			}
		}

	}

	/**
	 * Example: with firstVisible 5 and 6 visible items, lastVisibleIndex is 10, which equals
	 * adapter.getCount() when there are 10 rows and the footer at position 10 is on screen.
	 */
	public void onScroll(AbsListView arg0, int firstVisible,
			int visibleItemCount, int totalItemCount) {
		// 计算索引
		lastVisibleIndex = firstVisible + visibleItemCount - 1;
		afirstVisibleItem = firstVisible;
	}

	int afirstVisibleItem = -1;

	/**
	 * Loads the next page only when scrolling stops with the footer visible, fewer rows are held
	 * than the server total, and no fetch is running.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()) {
			if (adapter.getCount() != MaxDateNum && !reload) {
				// Set before the thread starts so a second idle event cannot launch a duplicate
				// request.
				reload = true;// 正在加载数据
				pg.setVisibility(View.VISIBLE);// 使加载图标显示
				new Thread() {
					public void run() {
						try {
							Looper.prepare();
							getList(page + 1);
							// Unlike initData, this posts regardless of alertFlag, since no dialog
							// is shown for load-more.
							h.sendEmptyMessage(0);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}.start();
			}
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& afirstVisibleItem == 0) {
		}
	}
	//数据存储
	private void saveData(String key, String value) {
		// Stores a string in the private "user" preferences; commit writes synchronously.
		SharedPreferences preferences = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	//数据读取
	private String getData(String key) {
		// Returns "" when the key has never been stored.
		SharedPreferences sp = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	//提交问题
	public void toquestion(View v) {
		Intent intent = new Intent(this, QuestionSubmitActivity.class);
		startActivity(intent);
	}
	//取消
	public void questioncancel(View v) {
		// 清空
		questionET.setText("");
		questionline.setVisibility(View.GONE);
		answerTV.setText("");
		answerline.setVisibility(View.GONE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}
	//广播
	private class myBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Performs the same full reload as pull-to-refresh, but also shows the loading dialog.
			if (intent.getAction().equals("refreshquestionlist"))// 刷新提问列表
			{
				cid = 0;
				page = 1;
				list.clear();
				lv.setSelection(0);
				myDialog.show();
				initData();
			}
		}
	}

	/**
	 * Holds the row's views in the row's tag so getView skips findViewById when a view is
	 * recycled.
	 */
	public final class ViewHolder {
		public TextView name;
		public TextView status;
		public TextView time;
		public TextView time2;
		LinearLayout timelable = null;
	}
	//列表适配器
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and binds a holder only for new rows; recycled rows reuse the holder from
			// their tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.questionlist_item,
						null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				holder.time2 = (TextView) convertView.findViewById(R.id.time2);
				holder.timelable = (LinearLayout) convertView
						.findViewById(R.id.timelable);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject jsonobj2 = list.get(position);
				holder.name.setText(jsonobj2.getString("question").trim());
				holder.time.setText(jsonobj2.getString("questiontime"));

				// Status "0" means unanswered: a placeholder is shown and the answer-time row is
				// hidden; any other status shows the answer and its time.
				if ("0".equals(jsonobj2.getString("status"))) {
					holder.status.setText("暂时还没有回复哦！");
					holder.timelable.setVisibility(View.GONE);
				} else {
					holder.status.setText(jsonobj2.getString("answer").trim());
					holder.timelable.setVisibility(View.VISIBLE);
					holder.time2.setText(jsonobj2.getString("answertime"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return convertView;
		}
	}
	/**
	 * Bound from the layout; closes this screen.
	 */
	public void toback(View v)
	{
		finish();
	}
}
