/*
 * Shows the user's favourite products as a paged list. A background thread POSTs the DES-encrypted
 * project id, user id and page number and stores the response text in result. resultHandler then
 * parses that text on the main thread, appends the rows to list and refreshes the adapter.
 * Scrolling the footer into view while idle asks for page + 1, and the reload flag blocks a second
 * request while one is running. Tapping a row opens ProductActivity with that row's id.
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

public class FavoriteProductListActivity extends Activity implements AbsListView.OnScrollListener {
	private MyAdapter adapter = null;
	String flag = "-1";
	String url = "";
	Dialog myDialog = null;
	private int maxDataNum = 0;// 数据总数
	private int page = 1; // 当前页码
	private int pageSize = 0;
	private View moreView;// 加载更多页
	private int lastVisibleIndex = 0;// 最后被显示到的索引
	/**
	 * True from the start of getList until its finally block, and set early by the scroll trigger;
	 * onScrollStateChanged starts no new fetch while it is set.
	 */
	private boolean reload = false;

	ListView listView = null;
	/**
	 * Set to 1 when Back closes the loading dialog; initData then skips delivering the first
	 * page's result.
	 */
	int alertFlag = 0;
	int id = 0;
	/**
	 * Raw response body, written by getList on a worker thread and read by resultHandler case 0.
	 */
	String result = "";
	private AsyncHandler handler = new AsyncHandler();
	/**
	 * Every row loaded so far across all pages; the adapter reads it directly rather than keeping
	 * its own copy.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	String result1 = "";
	TextView titleTV = null;
	String title = "";

	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist);
		url = (String) this.getResources().getText(R.string.url);

		titleTV = (TextView) findViewById(R.id.title);
		title = "我的收藏";

		titleTV.setText(title);
		InitView();
		initData();
	}

	/**
	 * Hides the footer spinner once all maxDataNum rows are loaded and shows it while more remain.
	 * For example, with 25 rows in total, 10 loaded shows it and 25 hides it. With nothing loaded
	 * and a total of 0, neither branch runs and the spinner keeps its state.
	 */
	public void check() {
		if (list.size() == maxDataNum && maxDataNum != 0) {
			try {
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
			}
		} else if (list.size() != maxDataNum && list.size() != 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();

		deal();
	}

	public void deal() {
		if (list.size() > 0) {
			listView.setVisibility(View.VISIBLE);
		} else
			listView.setVisibility(View.GONE);
	}

	private void InitView() {
		findViewById(R.id.adv_pager).setVisibility(View.GONE);
		findViewById(R.id.telview1).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.my_list);
		// The footer is inflated once and holds the spinner that signals paging.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		progressBar = (ProgressBar) moreView.findViewById(R.id.pg);
		progressBar.setVisibility(View.GONE);
		listView.addFooterView(moreView); // 设置列表底部视图
		listView.setOnScrollListener(this); // 添加拖动监听
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The list has no header views, so the click position indexes straight into
					// list.
					final JSONObject jsonobj2 = list.get(position);

					Intent intent = new Intent();
					intent.setClass(FavoriteProductListActivity.this, ProductActivity.class);
					intent.putExtra("goods_id", jsonobj2.getString("id"));
					intent.putExtra("title", title);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				// Back closes the dialog and marks the load as cancelled so its result is not
				// posted.
				case KeyEvent.KEYCODE_BACK:
					myDialog.dismiss();
					alertFlag = 1;
					break;
				}
				// Returning false leaves the key unconsumed so default handling still runs.
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	public void initData() {
		alertFlag = 0;
		myDialog.show();
		// The blocking network call runs off the main thread; the UI update happens only through
		// resultHandler's message 0.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				getList(page);
				if (alertFlag == 0)
					resultHandler.sendEmptyMessage(0);
			}

		}.start();
	}

	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		public void onClick(View v) {

		}
	}

	public final class ViewHolder {
		public TextView name;
		public TextView price;
		public ImageView headImg;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Always returns null; the click listener reads rows from list by position instead.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The holder caches the row's three views in the tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.productlist_item1, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.headImg = (ImageView) convertView.findViewById(R.id.headimg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				final JSONObject jsonobj2 = list.get(position);
				holder.name.setText(jsonobj2.getString("name"));

				holder.price.setText("￥" + jsonobj2.getString("sell_price"));

				String imageUrl = jsonobj2.getString("img");

				// img is a path relative to the server base url; w = 0 keeps the view's own layout
				// size.
				loadImage(url + imageUrl, holder.headImg, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Created during activity construction, so it handles messages on the main thread and may
	 * touch views.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonobj = new JSONObject(result);
					// The page comes from the response, so the next scroll fetch asks for the
					// server's page + 1.
					page = jsonobj.getInt("page");
					// Total row count across all pages, compared with list.size() to decide
					// whether more remain.
					maxDataNum = Integer.parseInt(jsonobj.getString("countnum"));
					// An empty string means this page has no rows. For an array, getString returns
					// its JSON text, which is never "", so the array branch runs.
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}
					// An empty first page hides the list; later pages always leave it shown.
					if (page == 1) {
						if (list.size() == 0) {
							listView.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setVisibility(View.VISIBLE);
					}

					check();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case 1:
				check();
				break;
			}
		}
	};

	/**
	 * POSTs three form fields, each DES-encrypted and then URL-encoded, with 30-second connect and
	 * read timeouts. Body lines are trimmed and joined without separators. result stays "" on a
	 * non-200 status or an exception, and parsing "" in resultHandler then throws and is caught.
	 */
	protected void getList(int temppage) {
		reload = true;
		result = "";

		URL url1 = null;
		try {
			url1 = new URL(url + "getfavoritegoodslist.php");

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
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
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();

				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// For page 2, the text "2" is encrypted, then URL-encoded as UTF-8.
				final String para = "project_id=" + URLEncoder.encode(DESCoder.encrypt(getData("project_id")), "UTF-8") + "&user_id=" + URLEncoder.encode(DESCoder.encrypt(getData("id")), "UTF-8") + "&page="
						+ URLEncoder.encode(DESCoder.encrypt(temppage + ""), "UTF-8");

				System.out.println(url + "getgoodslist.php?" + para);

				data.writeBytes(para);
				data.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					String inputLine = "";

					result = "";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					System.out.println("result==" + result);
					if (result != null) {
						// Drops a leading byte-order mark so the text parses as JSON.
						if (result.startsWith("\ufeff")) {
							result = result.substring(1);
						}
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs whether or not the request succeeded, closing the loading dialog and
				// clearing reload.
				myDialog.dismiss();
				try {
					reload = false;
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

	/**
	 * Asks AsyncHandler for a cached drawable and passes a callback for when the download
	 * finishes. Until the drawable is cached, the imgnull placeholder is shown.
	 */
	private void loadImage(final String url, final ImageView imageView, int w) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		CallbackImp callbackImpl = new CallbackImp(imageView, metric, w);
		Drawable cacheImage = handler.loadDrawable(url, callbackImpl);
		if (cacheImage == null) {
			System.out.println("url1=" + url);
		}
		if (cacheImage != null && imageView != null) {
			// Sizes the view to 1/w of the screen width while keeping the aspect ratio. For
			// example, on a 1080 px screen with w = 2, the width is 540; a 200×100 image then gets
			// 540 × 100 / 200 = 270 px of height.
			if (w != 0) {
				int pwidth = metric.widthPixels / w;
				int pheight = pwidth * cacheImage.getMinimumHeight() / cacheImage.getMinimumWidth();

				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.width = pwidth;
				lp.height = pheight;

				imageView.setLayoutParams(lp);
			}
			imageView.setImageDrawable(cacheImage);
		} else {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.imgnull));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer counts as an item, so when it is on screen this index equals list.size(),
		// which is adapter.getCount().
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		// Fires only when scrolling stops with the footer visible and fewer than maxDataNum rows
		// loaded. For example, with 10 of 25 rows loaded, index 10 is the footer and page + 1 is
		// fetched.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount() && adapter.getCount() != maxDataNum) {
			if (!reload) {
				reload = true;
				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						try {
							Looper.prepare();
							getList(page + 1);
							resultHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Writes to the private "user" preferences file that getData reads.
	 */
	private void saveData(String item, String data) {
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(item, data);
		editor.commit();
	}

	/**
	 * Returns "" when the key is absent, and that empty value is then what gets encrypted and sent
	 * in getList.
	 */
	private String getData(String item) {
		SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
		return settings.getString(item, "");
	}

	public void toback(View v) {
		finish();
	}

}
