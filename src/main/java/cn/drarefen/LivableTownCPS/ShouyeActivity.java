/*
 * Home screen that shows the project and company names saved in the "user" preferences, plus up to
 * three entries fetched from the server's getaijiayuanlist.php, with click handlers that open
 * other screens. A worker thread calls getList, which POSTs the encrypted project id and page
 * number and stores the raw response text in the shared result field. The thread then posts
 * message 0 to messageHandler, which parses result into list and refreshes MyAdapter1. Both
 * adapters read the same list. A "ChangeColor" broadcast reloads the names and repeats the fetch;
 * the receiver registered in onCreate is unregistered in onDestroy.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShouyeActivity extends Activity {

	public Map<String, String> map;
	private ProgressBar pg;
	String version = "";
	String message = "";
	String tempVer = "";
	String tempUrl = "";
	String tempMsg = "";
	int tempflag = 0;
	TextView pname = null;
	TextView comname = null;
	String installUrl = "";
	private MyAdapter1 adapter = null;
	String result1 = "";
	String url = "";
	Dialog myDialog = null;
	private int lastVisibleIndex = 0;
	/**
	 * Set true while getList runs and reset in its finally block.
	 */
	private boolean reload = false;
	ListView listView = null;
	/**
	 * Total entry count the server reports as countnum, parsed in messageHandler.
	 */
	private int MaxDateNum = 0;
	/**
	 * Page number sent with each request. It starts at 1 and is replaced by the page value of each
	 * parsed response, so if a response says page 2, the next receiver-triggered fetch asks for
	 * page 2.
	 */
	private int page = 1;
	int alertFlag = 0;
	int id = 0;
	String result = "";
	/**
	 * Backing data shared by both adapters and the item click listener; list view positions map
	 * directly to indexes here.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	MyReceiver receiver = null;
	/**
	 * Built in a field initializer when the activity is constructed, so it is bound to the main
	 * looper and handleMessage runs on the UI thread, where adapter updates must happen; message 0
	 * means result holds a response to parse.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				try {
					// Cleared before parsing so a refresh replaces the entries instead of
					// appending to them.
					list.clear();
					System.out.println("result==" + result);
					JSONObject jsonobj = new JSONObject(result);
					page = jsonobj.getInt("page");
					// countnum arrives as a string and is parsed; a non-numeric value throws, and
					// the rest of this case is skipped.
					MaxDateNum = Integer.parseInt(jsonobj.getString("countnum"));
					// An empty string under result means no entries; otherwise the value must be a
					// JSON array.
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						// show at most three entries on the home page
						if (num > 3) {
							num = 3;
						}
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}
					adapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shouye);
		listView = (ListView) findViewById(R.id.shouye_list);
		adapter = new MyAdapter1(this);
		listView.setAdapter(adapter);

		url = (String) getResources().getText(R.string.url);
		// Position indexes list directly, and the entry's id is passed as the id extra to the
		// detail screen.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject jsonobj2 = list.get(position);
					Intent n2 = new Intent(ShouyeActivity.this,
							AijiayuanInfoActivity.class);
					n2.putExtra("id", jsonobj2.getString("id"));
					startActivity(n2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		});
		pname = (TextView) findViewById(R.id.pname);
		comname = (TextView) findViewById(R.id.comname);
		pname.setText(getData("project_name"));
		comname.setText(getData("company_name"));
		// Listens for the ChangeColor action so the header names and the list refresh when another
		// screen broadcasts it.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ChangeColor");
		registerReceiver(receiver, filter);
		// The first fetch runs off the UI thread and hands off to messageHandler with message 0.
		new Thread() {
			public void run() {
				Looper.prepare();
				getList(page);
				if (alertFlag == 0) {
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Runs on a worker thread. It is synchronized, so the startup fetch and a receiver-triggered
	 * fetch do not overlap while writing result. Only a 200 response replaces result; on another
	 * status or an exception, result keeps its previous text, which messageHandler then parses
	 * again.
	 */
	protected synchronized void getList(int page1) {
		reload = true;
		URL url1 = null;
		try {
			url1 = new URL(url + "getaijiayuanlist.php");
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
				// Form body in which each value is DES-encrypted and then URL-encoded; project_id
				// comes from the saved preferences and is blank if it was never saved.
				String para = "project_id="
						+ URLEncoder.encode(
								DESCoder.encrypt(getData("project_id")),
								"UTF-8")
						+ "&page="
						+ URLEncoder.encode(
								DESCoder.encrypt(page1 + ""), "UTF-8");
				System.out.println(url1 + "?" + para);
				// writeBytes keeps only the low byte of each char, which is enough here because
				// URLEncoder output is ASCII.
				data.writeBytes(para);
				data.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					String inputLine = "";
					// Lines are trimmed and joined without separators, so the JSON text is rebuilt
					// as one line.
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
				// Cleared before the streams are closed, so the flag drops even when the request
				// failed.
				reload = false;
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
	 * Writes one string into the same "user" preferences file that getData reads; commit writes
	 * synchronously.
	 */
	private void saveData(String key, String value) {
		SharedPreferences preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns the empty string when the key was never saved.
	 */
	private String getData(String key) {
		SharedPreferences preferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	/**
	 * Adapter for projectlist_item rows showing user_name from the shared list; a row gets the
	 * checked icon when its user_id matches the saved user_id.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses a recycled row and its cached holder when one is offered, and inflates only
			// for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.projectlist_item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject jsonobj2 = list.get(position);
				holder.text.setText(jsonobj2.getString("user_name"));
				// Both branches set the icon, so a recycled row never keeps the previous row's
				// icon.
				if (getData("user_id").equals(jsonobj2.getString("user_id"))) {
					holder.img.setImageResource(R.drawable.user_checked);
				}else {
					holder.img.setImageResource(R.drawable.user_unchecked);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView text;
		public ImageView img;
	}

	/**
	 * Adapter behind shouye_list, with one shouye_list_item row per entry showing title and
	 * jointime.
	 */
	private class MyAdapter1 extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter1(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * getItem and getItemId return placeholders; the click listener resolves entries through
		 * list by position instead.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder = null;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.shouye_list_item, null);
				holder.thetitle = (TextView) convertView
						.findViewById(R.id.thetitle);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			try {
				JSONObject jsonobj2 = list.get(position);
				holder.thetitle.setText(jsonobj2.getString("title"));
				holder.time.setText(jsonobj2.getString("jointime"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	public final class ViewHolder1 {
		public TextView thetitle;
		public TextView time;
	}

	/**
	 * Reloads the header names from preferences and repeats the fetch with the current page
	 * whenever a ChangeColor broadcast arrives.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			pname.setText(getData("project_name"));
			comname.setText(getData("company_name"));
			new Thread() {
				public void run() {
					Looper.prepare();
					getList(page);
					if (alertFlag == 0) {
						messageHandler.sendEmptyMessage(0);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
	}

	/**
	 * The click handlers below take a View, matching the signature of a layout onClick handler;
	 * each opens one screen, some with extras.
	 */
	public void shequgonggao(View v) {
		Intent n = new Intent(this, NoticeListActivity.class);
		n.putExtra("title", "公告");
		startActivity(n);
	}

	public void riyongpin(View v) {
		Intent n = new Intent(this, QuestionListActivity.class);
		startActivity(n);
	}

	public void tiyijian(View v) {
		Intent n = new Intent(this, QuestionListActivity.class);
		startActivity(n);
	}

	public void courenao(View v) {
		Intent n = new Intent(this, ActivitiesListActivity.class);
		startActivity(n);
	}

	public void waterfee(View v) {
		Intent n = new Intent(this, JiaoshuifeiActivity.class);
		startActivity(n);
	}

	public void powerfee(View v) {
		Intent n = new Intent(this, JiaodianfeiActivity.class);
		startActivity(n);
	}

	public void lijiyong(View view) {// 立即用
		Intent n = new Intent(ShouyeActivity.this, Lijiayong.class);
		startActivity(n);
	}

	public void wuyefei(View v) {
		Intent n = new Intent(ShouyeActivity.this, WuyefeiActivity.class);
		startActivity(n);
	}

	public void xiaoquhuodong(View v) {
	}

	/**
	 * The extras select the product list title and category; parent_id is an int while cat_id is a
	 * string, so the receiving screen must read them with matching types.
	 */
	public void tehuizhuangong(View v) {
		Intent n = new Intent(ShouyeActivity.this, ProductListActivity.class);
		n.putExtra("title", "得实惠");
		n.putExtra("parent_id", 485);
		n.putExtra("cat_id", "48");
		startActivity(n);
	}

	public void aijiayuan(View v) {
		Intent n = new Intent(ShouyeActivity.this, AijiayuanListActivity.class);
		startActivity(n);
	}

	/**
	 * Opens the same product screen as tehuizhuangong, with zero parent and category ids.
	 */
	public void jingyingguanjia(View v) {
		Intent n = new Intent(ShouyeActivity.this, ProductListActivity.class);
		n.putExtra("title", "找管家");
		n.putExtra("parent_id", 0);
		n.putExtra("cat_id", "0");
		startActivity(n);
	}

}
