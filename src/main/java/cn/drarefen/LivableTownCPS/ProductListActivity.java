/*
 * Shows one category's products as a paged list, with a rotating image banner above it and up to
 * three service phone numbers. onCreate starts three worker threads, for the product page, the
 * banner and the phones. Each worker POSTs to a script under the base url and stores the raw
 * response text in a field: result, result1 or telrs. It then sends message 0, 1 or 2 to
 * messageHandler, which parses the JSON on the main thread and updates the views. Scrolling to the
 * footer loads the next page. A loop thread sends a banner index to viewHandler every three
 * seconds until onDestroy sets isStop.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
import cn.drarefen.LivableTownCPS.tools.AsyncHandler1;
import cn.drarefen.LivableTownCPS.tools.CallbackImp;
import cn.drarefen.LivableTownCPS.tools.CallbackImp1;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListActivity extends Activity implements AbsListView.OnScrollListener{
	private MyAdapter adapter=null;
	/**
	 * url is the base server address from a string resource; each request appends a script name to
	 * it, and image paths are appended to it as well.
	 */
	String flag="-1",url="";
	Dialog myDialog=null;
	/**
	 * Total item count reported by the server as "countnum"; it is compared with list.size() to
	 * decide whether more pages remain.
	 */
	private int MaxDateNum=0;
	/**
	 * Page number last reported by the server; a scroll-triggered load requests page + 1.
	 */
	private int page=1;
	private int pageSize=0;
	/**
	 * Set in onScroll; it equals the product count when the footer row is on screen.
	 */
	private int lastVisibleIndex=0;
	/**
	 * True while a request is in flight; onScrollStateChanged refuses to start another page load
	 * while it is set. All three requests set and clear it.
	 */
	private boolean reload=false;
	ListView listView=null;
	/**
	 * Becomes 1 when the loading dialog is closed with the back key, so initData's worker skips
	 * posting the first page.
	 */
	int alertFlag=0;
	int id=0;
	/**
	 * result holds the raw JSON of the last getList response and is read by case 0 of
	 * messageHandler.
	 */
	String result="",phone="";
	String []phones=null;
	TextView tel1=null,tel2=null,tel3=null;
	ImageView telline1=null,telline2=null;
	RelativeLayout telview2=null,telview3=null;
	private AsyncHandler handler=new AsyncHandler() ;
	/**
	 * Products accumulated across all loaded pages; it backs MyAdapter and is appended to only on
	 * the main thread.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	String cat_id="0";
	/**
	 * Raw JSON of the last banner response, read by case 1.
	 */
	String result1="";
	TextView titleTV=null;
	/**
	 * telrs holds the raw phone JSON, read by case 2.
	 */
	String title="",telrs="";
	/**
	 * Banner ImageViews keyed by full image URL, so rebuilding the banner reuses a view instead of
	 * starting a new download.
	 */
	HashMap<String,View> allpics=new HashMap<String,View>();
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist);
		// getText returns a CharSequence, hence the cast to String.
		url=(String) getResources().getText(R.string.url);
		titleTV=(TextView)findViewById(R.id.title);
		// The starting Intent must carry "title" and "cat_id" extras.
		title=this.getIntent().getExtras().getString("title");
		titleTV.setText(title);
		cat_id=this.getIntent().getExtras().getString("cat_id");
		InitView();
		initData();
		advPager=(ViewPager) findViewById(R.id.adv_pager);
		// Fetches the banner JSON off the main thread. Message 1 is sent even if the request
		// fails; result1 then keeps its previous value.
		new Thread() {
            public void run() {
                Looper.prepare();
                getMainimg();
                messageHandler.sendEmptyMessage(1);
            }
        }.start();
		// 项目电话# start #
		tel1=(TextView)findViewById(R.id.tel1);
		telline1=(ImageView)findViewById(R.id.telline1);
		telview2=(RelativeLayout)findViewById(R.id.telview2);
		tel2=(TextView)findViewById(R.id.tel2);
		telline2=(ImageView)findViewById(R.id.telline2);
		telview3=(RelativeLayout)findViewById(R.id.telview3);
		tel3=(TextView)findViewById(R.id.tel3);
		new Thread() {
            public void run() {
                Looper.prepare();
                // Cleared first so a failed request leaves an empty string and case 2 changes
                // nothing.
                telrs="";
                getuserphone();
                messageHandler.sendEmptyMessage(2);
            }
        }.start();
        // 项目电话# end #
	}
	/**
	 * 为每个imageview异步加载图片
	 * 
	 * @param url
	 * @param imageView
	 */
	private void loadImage1(final String url, final ImageView imageView,
			final int scale) {
		// Screen metrics and scale go to CallbackImp1, which applies the image when handler1
		// delivers it; nothing is returned here.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		CallbackImp1 callbackImpl = new CallbackImp1(imageView, metric, scale);
		handler1.loadDrawable(url, callbackImpl);
		return;
	}
	// start #广告轮播
	ViewPager advPager = null;
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	/**
	 * Index of the banner page to show next, shared by the loop thread, the page listener and
	 * whatOption.
	 */
	private AtomicInteger what = new AtomicInteger(0);
	/**
	 * False while a finger is down or moving on the banner, so the loop stops posting page changes
	 * during a touch.
	 */
	private boolean isContinue = true;
	/**
	 * volatile so the loop thread sees the write made in onDestroy on the main thread.
	 */
	private volatile boolean isStop = false;// 界面销毁时停止轮播
	private AsyncHandler1 handler1 = new AsyncHandler1();
	/**
	 * Advances the index and wraps it past the last page, then sleeps on the loop thread. With 3
	 * pages, what goes 2 → 3, and 3 - 3 gives 0. The 3000 ms sleep sets the interval between
	 * automatic page changes.
	 */
	private void whatOption() {
		what.incrementAndGet();// 获取下标
		//下标超出图片数量时回退
		if (what.get() > imageViews.length - 1) {
			what.getAndAdd(-imageViews.length);
		}
		//线程暂停等待
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Keeps what in step with the page the user swiped to, so automatic rotation continues from
	 * there. It also switches the dot indicator backgrounds; null entries in imageViews are
	 * skipped.
	 */
	private final class GuidePageChangeListener implements
			ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
		@Override
		public void onPageSelected(int arg0) {
			what.getAndSet(arg0);
			for (int i = 0; i < imageViews.length; i++) {
				if (imageViews[arg0] != null) {
					imageViews[arg0].setBackgroundResource(R.drawable.banner_dian_focus);
				}
				//不是当前选中项的小圆点都设置为未选中
				if (arg0 != i && imageViews[i] != null) {
					imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
				}
			}     
		} 
	}
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread. msg.what picks which worker's response to parse.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The page response is an object with "page", "countnum" and "result". A "result" of
			// "" means no items; otherwise it is an array whose objects are appended to list.
			case 0:
				try{
					JSONObject jsonobj = new JSONObject(result);
					page = jsonobj.getInt("page");
					MaxDateNum = Integer.parseInt(jsonobj.getString("countnum"));
					if(!"".equals(jsonobj.getString("result")))
					{
						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int index=0; index <num; index++)
						{
							list.add(jsonarray.getJSONObject(index));
						}
					}

					if (page == 1)
					{
						if (list.size() == 0){
							listView.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						listView.setVisibility(View.VISIBLE);
					}
					// check refreshes the adapter and the footer progress bar after the append.
					check();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				// Builds the banner from {"num", "imgs"}: one page per image name, with images
				// resolved under "../yunwuye/" relative to the base url.
				case 1:
					check();
					if(!"".equals(result1))
					{
						try{
							JSONObject json=new JSONObject(result1);
							int num=json.getInt("num");
							JSONArray jsonarray=json.getJSONArray("imgs");
							
							//得到viewPager对应的list
							List<View> advPics = new ArrayList<View>();
							// Clears the old pages before the new adapter is attached.
							advPager.removeAllViews();
							for(int i=0;i<num;i++)
							{
								if(allpics.containsKey(url+"../yunwuye/"+jsonarray.getString(i)))
								{
									advPics.add(allpics.get(url+"../yunwuye/"+jsonarray.getString(i)));
								}else
								{
									// New views show the top_null background until the downloaded
									// image arrives, and are cached in allpics.
									ImageView img=new ImageView(ProductListActivity.this);
									img.setBackgroundResource(R.drawable.top_null);
									advPics.add(img);
									loadImage1(url+"../yunwuye/"+jsonarray.getString(i),img, 1);
									allpics.put(url+"../yunwuye/"+jsonarray.getString(i),img);
								}
								System.out.println("test:"+ url+"../yunwuye/"+jsonarray.getString(i));
							}
							// Sized to the page count; whatOption uses its length to wrap the
							// index.
							imageViews = new ImageView[advPics.size()];
							//设置Adapter
							AdvAdapter ad = new AdvAdapter(advPics);
							advPager.setAdapter(ad);
							ad.notifyDataSetChanged();
							advPager.buildDrawingCache();
							advPager.setOnPageChangeListener(new GuidePageChangeListener());
							//设置监听
							advPager.setOnTouchListener(new View.OnTouchListener(){
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// ACTION_DOWN has no break and falls into ACTION_MOVE, so both
									// pause rotation; ACTION_UP and any other action resume it.
									switch(event.getAction()){
										case MotionEvent.ACTION_DOWN:
											System.out.println("===============ACTION_DOWN===================="+advPager.getCurrentItem());
										case MotionEvent.ACTION_MOVE:
											isContinue = false;
											break;
										case MotionEvent.ACTION_UP:
											isContinue = true;
											break;
										default:
											isContinue = true;
											break;
									}
									// Returning false leaves the touch unconsumed, so the
									// ViewPager still handles swipes.
									return false;
								}
								
							});
							// Posts the current index to viewHandler, then advances it and sleeps,
							// until isStop is set.
							new Thread(new Runnable() {
								@Override
								public void run() {
									while (!isStop) {
										if (isContinue) {
											viewHandler.sendEmptyMessage(what.get());
											whatOption();
										} 
									}
								}
							}).start();
						}catch(Exception e)
						{
							
						}
					}
					break;
					// "phone" is a comma-separated list. For example, "a,b" gives two entries:
					// rows 1 and 2 and the first divider are shown, and row 3 and the second
					// divider are hidden. Only the first three of more than three numbers are
					// shown. "" or the text "null" shows a not-set message in tel1.
					case 2:
						try{
							if(!"".equals(telrs))
							{
								JSONObject jsonobj1=new JSONObject(telrs);
								if("".equals(jsonobj1.getString("phone"))||"null".equals(jsonobj1.getString("phone")))
								{
									phone="";
									tel1.setText("客服电话未设置！");
								}else
								{
									phone=jsonobj1.getString("phone");
									phones=phone.split(",");
									if(phones.length>=3)
									{
										tel1.setText(phones[0]);
										tel2.setText(phones[1]);
										tel3.setText(phones[2]);
										telview2.setVisibility(View.VISIBLE);
										telview3.setVisibility(View.VISIBLE);
										telline1.setVisibility(View.VISIBLE);
										telline2.setVisibility(View.VISIBLE);
									}else
									{
										if(phones.length==2)
										{
											tel1.setText(phones[0]);
											tel2.setText(phones[1]);
											telview2.setVisibility(View.VISIBLE);
											telview3.setVisibility(View.GONE);
											telline1.setVisibility(View.VISIBLE);
											telline2.setVisibility(View.GONE);
										}else
										{
											if(phones.length==1)
											{
												tel1.setText(phones[0]);
												telview2.setVisibility(View.GONE);
												telview3.setVisibility(View.GONE);
												telline1.setVisibility(View.GONE);
												telline2.setVisibility(View.GONE);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:break;
			}
	 }
	};
	/**
	 * Hides the footer progress bar when every item is loaded (size equals a nonzero MaxDateNum).
	 * It shows the bar while more remain and the list is not empty; for example, with countnum 25
	 * and 20 loaded it is visible. It then refreshes the list and makes it visible.
	 */
	public void check() {
		if (list.size() == MaxDateNum && MaxDateNum != 0)
		{
			try {
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {

			}
		}
		else if (list.size() != MaxDateNum && list.size() != 0)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		deal();
	}
	private ProgressBar progressBar;
	private View moreView;
	private View listHeader;
	//动态为listview添加一项可点击项
	private void InitView() {
		listView = (ListView)findViewById(R.id.my_list);
		listView.setOnScrollListener(this);
		//动态添加一个listview的项
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		listHeader = getLayoutInflater().inflate(R.layout.listheader, null);
		progressBar = (ProgressBar)moreView.findViewById(R.id.pg);
		progressBar.setVisibility(View.GONE);
		// On older platform versions, header and footer views must be added before setAdapter,
		// hence this order.
		listView.addFooterView(moreView);
		// The header is added as not selectable. It still takes list position 0, so clicked
		// positions are one ahead of indexes into list.
		listView.addHeaderView(listHeader,null,false);
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Subtracts the header offset. A click on the footer gives an index equal to
					// list.size(), which throws and is caught.
					JSONObject tmp = list.get(position-1);
					Intent intent = new Intent();
					intent.setClass(ProductListActivity.this, ProductActivity.class);
					intent.putExtra("goods_id", tmp.getString("id"));
					intent.putExtra("title", title);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Loading dialog shown by initData and dismissed in getList's finally block; the back key
		// closes it and sets alertFlag.
		myDialog = new Dialog(this,R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					myDialog.dismiss();
					alertFlag=1;
				}
				// Returning false lets the dialog's default key handling continue.
				return false;
			}
    	});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}
	/**
	 * Loads the current page (initially 1) on a worker thread behind the dialog. It posts message
	 * 0 only if the user did not cancel with back.
	 */
	public void initData() {
		alertFlag=0;
		myDialog.show();
		new Thread() {
            public void run() {
                Looper.prepare();
                
                getList(page, cat_id);
                if(alertFlag==0)
                {
                	messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
	}
	/**
	 * Rows are built straight from list; getItem and getItemId return placeholders that the click
	 * listener does not use.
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
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the recycled row and its tagged holder, so findViewById runs only when a row
			// is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				// 根据自定义的Item布局加载布局
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.productlist_item1, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.headimg);
				//通过setTag扩展录入
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				//get the json data from list
				JSONObject jsonobj2 = list.get(position);
				holder.name.setText(jsonobj2.getString("name"));
				holder.price.setText("￥"+jsonobj2.getString("sell_price"));
				String imageUrl = jsonobj2.getString("img");
				// Image paths are relative to the base url; a widthRatio of 0 keeps the view's
				// layout size.
				loadImage(url + imageUrl, holder.headImg, 0);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	public final class ViewHolder {
		public TextView name;
		public TextView price;
		public ImageView headImg;
	}
	/**
	 * POSTs the encrypted project_id to getmain_img.php and stores the body in result1. It must
	 * run on a worker thread, since it blocks on the network.
	 */
	protected void getMainimg() {
		reload = true;
		URL url1 = null;
		try {
			url1 = new URL(url + "getmain_img.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		// 发送的请求和返回的数据

		if (url != null) {

			try {
				urlConn = (HttpURLConnection) url1.openConnection();
				// 从服务器返回参数
				urlConn.setDoInput(true);
				// 向服务器发送参数
				urlConn.setDoOutput(true);
				// 连接超时与Read超时
				urlConn.setConnectTimeout(30 * 1000);
				urlConn.setReadTimeout(30 * 1000);
				// Post请求
				urlConn.setRequestMethod("POST");
				// 缓存
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				// 连接
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// project_id comes from the "user" preferences. It is encrypted, then URL-encoded
				// so reserved characters in the ciphertext survive the form body.
				String para = "project_id="+URLEncoder.encode(DESCoder.encrypt(this
						.getData("project_id")), "UTF-8");
				System.out.println(url1+"?"+para);
				data.writeBytes(para);
				data.flush();
				// result1 is rewritten only on HTTP 200; any other status leaves its previous
				// value.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {// 连接成功
					// 读取返回内容
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					String inputLine = "";
					result1="";
					// Lines are trimmed and joined without newlines, which is enough for a JSON
					// body.
					while ((inputLine = reader.readLine()) != null) {
						result1 += inputLine.trim();
					}

					// Strips a leading byte order mark, which would otherwise make JSONObject
					// parsing fail.
					if (result1 != null && result1.startsWith("\ufeff")) {
						result1 = result1.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally so a failed request does not block later page loads.
				reload = false;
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
	/**
	 * POSTs project_id, the cat_id field and the page number, each encrypted and URL-encoded, and
	 * stores the reply in result. The finally block always dismisses the loading dialog.
	 */
	protected void getList(int temppage,String shop_cat_id) {
		reload = true;
		// Cleared first so a failed request leaves "" in result; case 0's JSON parse then throws
		// and is caught, and list stays unchanged.
		result="";
		URL url1 = null;
		try {
			url1 = new URL(url + "getgoodslist.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		// 发送的请求和返回的数据

		if (url != null) {

			try {
				urlConn = (HttpURLConnection) url1.openConnection();
				// 从服务器返回参数
				urlConn.setDoInput(true);
				// 向服务器发送参数
				urlConn.setDoOutput(true);
				// 连接超时与Read超时
				urlConn.setConnectTimeout(30 * 1000);
				urlConn.setReadTimeout(30 * 1000);
				// Post请求
				urlConn.setRequestMethod("POST");
				// 缓存
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				// 连接
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				String para = "project_id="+URLEncoder.encode(DESCoder.encrypt(this
						.getData("project_id")), "UTF-8")+"&cat_id="+
						URLEncoder.encode(DESCoder.encrypt(cat_id), "UTF-8")+"&page="+
						URLEncoder.encode(DESCoder.encrypt(temppage+""), "UTF-8");
				System.out.println(url+"getgoodslist.php?"+para);
				data.writeBytes(para);
				data.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {// 连接成功
					// 读取返回内容
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					String inputLine = "";
					result="";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}

					System.out.println("result==" + result);

					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				myDialog.dismiss();
				reload = false;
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
	/**
	 * Uses a cached drawable at once if handler returns one; otherwise imgnull is shown, and
	 * CallbackImp is passed the view for the download. With a nonzero ratio the width is screen
	 * width / ratio and the height keeps the aspect. For example, a 720 px screen with ratio 2
	 * gives 360 wide, and a 200x100 image then gives 180 high.
	 */
	private void loadImage(final String url, final ImageView imageView,
			int widthRatio) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		CallbackImp callbackImpl = new CallbackImp(imageView, metric,
				widthRatio);
		Drawable cacheImage = handler.loadDrawable(url, callbackImpl);
		if (cacheImage == null) {
			System.out.println("url1=" + url);
		}
		if (cacheImage != null && imageView != null) {
			// 如果被设置图片大小 根据不同手机分辨率 按比例缩放
			if (widthRatio != 0) {
				int pwidth = metric.widthPixels / widthRatio;
				int pheight = pwidth * cacheImage.getMinimumHeight()
						/ cacheImage.getMinimumWidth();
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.width = pwidth;
				lp.height = pheight;
				imageView.setLayoutParams(lp);
			}
			imageView.setImageDrawable((cacheImage));
		} else {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.imgnull));
		}
		return;
	}
	/**
	 * Subtracts 2 for the header and footer rows. With 1 header, 10 products and a footer all
	 * visible, first 0 and count 12 give 10, equal to adapter.getCount().
	 */
	public void onScroll(AbsListView view, int first, int count, int total) {
		this.lastVisibleIndex = first + count -2;
	}
	/**
	 * Loads the next page when scrolling stops with the footer in view, fewer than MaxDateNum
	 * products loaded and no request in flight.
	 */
	public void onScrollStateChanged(final AbsListView view, int state) {
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != MaxDateNum && reload == false) {
			// Set here at once so a second idle event cannot start a parallel load before getList
			// sets it.
			reload = true;
			progressBar.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					try {
						Looper.prepare();
						// Case 0 then takes the new page number from the response, so the
						// following load asks for the page after it.
						getList(page + 1, cat_id);
						messageHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	public void deal() {
		listView.setVisibility(View.VISIBLE);
	}
	/**
	 * Same request shape as getMainimg against getuserphone.php; the body goes to telrs for case
	 * 2.
	 */
	protected void getuserphone() {
		reload = true;
		URL url1 = null;
		try {
			url1 = new URL(url + "getuserphone.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		// 发送的请求和返回的数据

		if (url != null) {

			try {
				urlConn = (HttpURLConnection) url1.openConnection();
				// 从服务器返回参数
				urlConn.setDoInput(true);
				// 向服务器发送参数
				urlConn.setDoOutput(true);
				// 连接超时与Read超时
				urlConn.setConnectTimeout(30 * 1000);
				urlConn.setReadTimeout(30 * 1000);
				// Post请求
				urlConn.setRequestMethod("POST");
				// 缓存
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				// 连接
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				String para = "project_id="+URLEncoder.encode(DESCoder.encrypt(""
						+ this.getData("project_id")), "UTF-8");
				System.out.println(url1+"?"+para);
				data.writeBytes(para);
				data.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {// 连接成功
					// 读取返回内容
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					String inputLine = "";
					telrs="";
					while ((inputLine = reader.readLine()) != null) {
						telrs += inputLine.trim();
					}

					if (telrs != null && telrs.startsWith("\ufeff")) {
						telrs = telrs.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				reload = false;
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
	// #start# 电话列表
	public void toCallService1(View v) {
		Intent intent = new Intent("android.intent.action.CALL", Uri
				.parse("tel:" + tel1.getText().toString()));
		startActivity(intent);
	}
	public void toCallService2(View v) {
		Intent intent = new Intent("android.intent.action.CALL", Uri
				.parse("tel:" + tel2.getText().toString()));
		startActivity(intent);
	}
	public void toCallService3(View v) {
		Intent intent = new Intent("android.intent.action.CALL", Uri
				.parse("tel:" + tel3.getText().toString()));
		startActivity(intent);
	}
	// #end# 电话列表

	private void saveData(String key,String value) {
	  // commit writes synchronously to the private "user" preferences file that getData reads.
	  SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
	  SharedPreferences.Editor editor = preferences.edit();
	  editor.putString(key,value);
	  editor.commit();
	}

	/**
	 * Returns "" when the key is absent; the project_id read here is sent with every request.
	 */
	private String getData(String key) {
	  SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
	  return preferences.getString(key,"");
	}
	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		public void onClick(View v) {
		}
	}
	/**
	 * Layout click handler that closes the screen.
	 */
	public void toback(View v)
	{
		this.finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the banner loop once its current sleep ends.
		isStop = true;
	}
	/**
	 * Pages are views built in advance. instantiateItem adds the view to the pager and returns the
	 * view itself as the key, so isViewFromObject is an identity check.
	 */
	private final class AdvAdapter extends PagerAdapter
	{
		private List<View> views = null;
		public AdvAdapter(List<View> views) {
			super();
			this.views = views;
		}
		public void setData(List<View> views) {
			this.views = views;
			notifyDataSetChanged();
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager drop and recreate every page when
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}
		/**
		 * 销毁arg1位置的界面
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
		}
		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * 初始化arg1位置的界面
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(views.get(arg1), 0);
			return views.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Main-thread handler: msg.what is the banner page index to show, sent by the loop thread.
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			advPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};
}
