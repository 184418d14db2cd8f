/*
 * Shows a paged list of activities fetched from a server and starts ActivitiesInfoActivity with
 * the id of the tapped record. onCreate builds the views and starts a worker thread that calls
 * getList for the first page. The raw response is left in the shared result field, and a message
 * to messageHandler then parses it on the main thread. Parsing appends JSON records to list,
 * updates page and MaxDateNum, and calls check() to refresh the footer spinner and the adapter.
 * Stopping a scroll at the footer fetches page+1 the same way, and the reload flag keeps requests
 * from overlapping.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
import cn.drarefen.LivableTownCPS.tools.CallbackImp;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitiesListActivity extends Activity implements
		AbsListView.OnScrollListener {
	private MyAdapter adapter = null;

	String url = "";
	Dialog myDialog = null;
	/**
	 * Total record count taken from the server's "countnum"; check() and the scroll trigger
	 * compare it with list.size() to decide whether more pages remain.
	 */
	private int MaxDateNum = 0;
	/**
	 * Page number the server reports for the last response; the first request sends 1 and each
	 * further scroll requests page + 1.
	 */
	private int page = 1;
	private int pageSize = 0;

	private View moreView;// 加载更多项布局文件
	private ProgressBar pg;// 底部正在加载
	private int lastVisibleIndex = 0; // 最后一个可视的项
	/**
	 * Works as an in-flight flag: set when a request starts, cleared in getList's finally block,
	 * and checked by onScrollStateChanged.
	 */
	private boolean reload = false;// 是否需要重载数据
	ListView lv = null;

	/**
	 * Set to 1 when back is pressed on the loading dialog, so initData's thread skips posting the
	 * first-page message.
	 */
	int alertFlag = 0;

	int id = 0;

	private AsyncHandler handler = new AsyncHandler();
	List<JSONObject> list = new ArrayList<JSONObject>();

	/**
	 * Written by getList on the worker thread and read by messageHandler after the message
	 * arrives.
	 */
	String result = "";
	/**
	 * Created on the main thread during field initialisation, so messages run where views may be
	 * touched. What 0 (first page) and what 1 (next page) are parsed the same way, and both append
	 * to list.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonobj;
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result==" + result);
					jsonobj = new JSONObject(result);
					page = jsonobj.getInt("page");
					MaxDateNum = Integer.parseInt(jsonobj.getString("countnum"));
					// If the server sends an empty string instead of an array, getString returns
					// "" and the array parse is skipped. Otherwise getJSONArray would throw.
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");// 通过json数据中的result构造JSONArray对象
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {// 遍历每一条数据
							list.add(jsonarray.getJSONObject(i));
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivitiesListActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				// Runs even after a parse failure, so the list and footer reflect whatever records
				// are already held.
				check();
				break;
			case 1:
				try {
					System.out.println("result==" + result);
					jsonobj = new JSONObject(result);
					page = jsonobj.getInt("page");
					MaxDateNum = Integer.parseInt(jsonobj.getString("countnum"));
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");// 通过json数据中的result构造JSONArray对象
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {// 遍历每一条数据
							list.add(jsonarray.getJSONObject(i));
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivitiesListActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				check();
				break;
			}
		}

	};

	/**
	 * Hides the footer spinner once every record is loaded, for example 20 of 20. It shows the
	 * spinner while some remain, for example 10 of 20. With an empty list the footer is left
	 * unchanged.
	 */
	public void check() {
		if (list.size() == MaxDateNum && MaxDateNum != 0) {

			try {
				pg.setVisibility(View.GONE);
			} catch (Exception e) {
			}

		} else if (list.size() != MaxDateNum && list.size() != 0) {
			pg.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
		deal();

	}

	/**
	 * Hides the whole ListView when no records are held.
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
		setContentView(R.layout.activitieslist);

		// Base address; each request appends its endpoint name to it.
		url = (String) getResources().getText(R.string.url);

		InitView();

		initData();

	}

	private void InitView() {
		lv = (ListView) findViewById(R.id.my_list);
		// The footer is inflated without a parent and added before setAdapter, the order older
		// ListView versions require for footers.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);

		pg.setVisibility(View.GONE);
		// 加入底部的加载更多View
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				try {
					// The position indexes list directly. The footer's position equals
					// list.size(), so list.get throws and the catch makes a footer tap do nothing.
					JSONObject jsonobj2 = list.get(position);
					Intent intent = new Intent(ActivitiesListActivity.this,ActivitiesInfoActivity.class);
					intent.putExtra("id", jsonobj2.getString("id"));	
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Returning false still lets the dialog handle the key after the flag is set.
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				if (arg1 == KeyEvent.KEYCODE_BACK) {

					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}

		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	/**
	 * Clears result and alertFlag, shows the loading dialog, and runs the blocking request on a
	 * new thread so the main thread is not used for network I/O.
	 */
	private void initData() {
		result = "";

		alertFlag = 0;
		myDialog.show();
		new Thread() {
			public void run() {

				Looper.prepare();
				getList(page);
				// If the user backed out of the dialog during the load, no parse message is sent.
				if (alertFlag == 0)
					messageHandler.sendEmptyMessage(0);

			}
		}.start();

	}

	/**
	 * Posts an encrypted oid to updatenoticeflag.php and stores the raw reply in result without
	 * parsing it. It clears alertFlag and dismisses the dialog in its finally block.
	 */
	protected void updateNoticeflag(int oid) {

		reload = true;
		URL url1 = null;
		try {
			url1 = new URL(url + "updatenoticeflag.php");
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}

		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		if (url != null) {

			try {
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);

				// The body is form-encoded. Each value is encrypted by DESCoder and then
				// URL-encoded so cipher-text characters survive the transfer.
				String para = "oid=" + URLEncoder.encode(DESCoder.encrypt("" + oid), "UTF-8");

				System.out.println(url1 + "?" + para);
				data.writeBytes(para);
				data.flush();

				// On a non-200 reply, result keeps its prior value. Callers reset it to "", so the
				// handler's parse of "" throws and the failure toast appears.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);

					String inputLine;
					result = "";

					while ((inputLine = reader.readLine()) != null) {
						// Lines are trimmed and joined with no separator, so the JSON arrives as a
						// single line.
						result += inputLine.trim();
					}
					// Drops a leading byte-order mark, which would otherwise make the JSON parse
					// fail.
					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			} finally {
				myDialog.dismiss();
				alertFlag = 0;

				try {
					reload = false;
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

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				urlConn.disconnect();
			}

		}

	}

	/**
	 * Blocking POST to getactivitieslist.php with the project id and the requested page. It must
	 * run off the main thread, and its only output is the result field.
	 */
	protected void getList(int temppage) {

		reload = true;
		URL url1 = null;
		try {
			url1 = new URL(url + "getactivitieslist.php");
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}

		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		if (url != null) {

			try {
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);

				// project_id comes from the "user" preferences; a missing key gives "", which is
				// still encrypted and sent.
				String para = "project_id=" + URLEncoder.encode(DESCoder.encrypt(getData("project_id")), "UTF-8") + "&" + "page="
						+ URLEncoder.encode(DESCoder.encrypt("" + temppage), "UTF-8");

				System.out.println(url1 + "?" + para);
				data.writeBytes(para);
				data.flush();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);

					String inputLine;
					result = "";

					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			} finally {
				myDialog.dismiss();

				try {
					// Cleared on success or failure so that a later scroll can request another
					// page.
					reload = false;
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

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				urlConn.disconnect();
			}

		}

	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView left;
		public ImageView headimg;
		public TextView name;
		public TextView time;
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Counts records only; the footer view is added on top of this count.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses convertView and its stored holder when the ListView passes one in.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.activitieslist_item,
						null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.headimg = (ImageView) convertView
						.findViewById(R.id.headimg);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			try {

				JSONObject jsonobj2 = list.get(position);

				holder.name.setText(jsonobj2.getString("title"));
				holder.time.setText(jsonobj2.getString("jointime"));			
				String imageUrl = jsonobj2.getString("img");
				// The server marks a missing image with the literal text "null". Other values are
				// paths relative to the base url.
				if (!imageUrl.equals("null")) {
					loadImage(url + imageUrl,holder.headimg, 0);
				} else {
					holder.headimg.setImageResource(R.drawable.imgnull);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	// 通过handler加载图片
	private void loadImage(final String url, final ImageView imageView,int w) {
		 // 获得分辨率  
        DisplayMetrics metric = new DisplayMetrics();  
        // Asks AsyncHandler for the drawable through a CallbackImp tied to this view. A non-null
        // return is shown at once, and a null return shows the placeholder for now.
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
		CallbackImp callbackImpl = new CallbackImp(imageView,metric,w);
		Drawable cacheImage = handler.loadDrawable(url, callbackImpl);
	if (cacheImage==null)
	{
		System.out.println("url1="+url);}
			
		if (cacheImage != null && imageView != null) {
			// When w is 0 the layout size is kept. Otherwise the width is the screen width divided
			// by w, and the height keeps the aspect ratio: 1080 px with w=3 gives 360, and a
			// 200×100 image gives a height of 360*100/200 = 180.
			if(w!=0)
			{
				int pwidth = metric.widthPixels/w;
				// 计算缩放比例
				
				  int pheight=pwidth*cacheImage.getMinimumHeight()/cacheImage.getMinimumWidth();
				  android.view.ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		          lp.width = pwidth;
		          lp.height = pheight;
		          imageView.setLayoutParams(lp);
	              
			}			
			imageView.setImageDrawable(cacheImage);

		}
		else
		{
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.imgnull));
		}

	}

	// 监听listView的滑动状态
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Uses adapter positions that include the footer. With 10 records the footer is position
		// 10, so seeing it makes this equal to getCount().
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		// Loads only when scrolling has stopped with the footer visible, records remain, and no
		// request is in flight.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != MaxDateNum && !reload) {
			// Set here, before the thread starts, so another scroll stop cannot launch a second
			// request.
			reload = true;
			pg.setVisibility(View.VISIBLE);

			new Thread() {
				public void run() {

					try {
						result = "";

						Looper.prepare();
						// Page 1 is replaced by the server's reply before this runs. Unlike
						// initData, message 1 is sent regardless of alertFlag.
						getList(page + 1);

						messageHandler.sendEmptyMessage(1);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}.start();
		}

	}

	/**
	 * Writes to the same "user" preferences that getData reads; commit writes synchronously.
	 */
	private void saveData(String key, String value) {
		SharedPreferences preferences = getSharedPreferences("user",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	/**
	 * Returns "" when the key is absent.
	 */
	private String getData(String key) {
		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Takes a View so it can serve as a click handler, and simply finishes this screen.
	 */
	public void toback(View v) {

		finish();

	}

}
