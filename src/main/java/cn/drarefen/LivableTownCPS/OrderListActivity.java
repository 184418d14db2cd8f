/*
 * Shows a paged, pull-to-refresh list of orders for the user and project ids stored in the "user"
 * preferences. Each page is fetched on a new background thread by getList, which POSTs encoded
 * parameters to getorderlist.php and leaves the raw reply in the shared field result. The thread
 * then messages handler h, which on the main thread parses result, appends rows to list, updates
 * page and MaxDateNum, and calls check to redraw. Pull-to-refresh, a "refreshorderlist" broadcast
 * and scrolling to the footer each start a fetch, and tapping a row opens the order's details.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 订单列表
 */
public class OrderListActivity extends Activity  implements AbsListView.OnScrollListener
{
	PullToRefreshListView ptolv = null;
	/**
	 * Anchor sent with every request as cid; 0 means not yet set, and the first row of a response
	 * fills it in only while it is still 0.
	 */
	int cid=0;
	private MyAdapter adapter=null;
	private MyAdapter1 adapter1=null;
	String flag="-1";
	String url="";
	Dialog myDialog=null;
	//最多数据条数
    private int MaxDateNum=0;
    /**
     * Last page number reported by the server; a scroll load requests page+1 and the reply's page
     * value replaces it.
     */
    private int page=1;
    private int pageSize=0;
    /**
     * Position of the last visible row, footer included, written by onScroll on every scroll.
     */
    private int lastVisibleIndex=0;
    private View moreView;
    private ProgressBar pg;
    /**
     * True while getList runs, and set earlier by onScrollStateChanged; a scroll load starts only
     * while it is false.
     */
    private boolean reload=false;
    private myBroadcastReceiver receiver;
    private IntentFilter filter;
    ListView lv=null;
    /**
     * Set to 1 when the loading dialog is closed with Back, so the running initData thread does
     * not post its result and that page is never shown.
     */
    int alertFlag=0;
    int id=0;
    //服务器返回的值
    String result="";
    // 异步加载图片的对象
  	private AsyncHandler handler = new AsyncHandler();
  	/**
  	 * Order rows in display order; MyAdapter reads this list directly, and every change to it
  	 * happens on the main thread.
  	 */
  	List<JSONObject> list=new ArrayList();
  	List<Map> list1 = new ArrayList<Map>();
  	int project_id=0;
  	int user_id=0;
  	/**
  	 * Status value sent with every request; nothing in this class changes it.
  	 */
  	int status=888;
  	TextView titleTV=null;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderlist);
        receiver=new myBroadcastReceiver();
		filter=new IntentFilter("refreshorderlist");
		// Registered here and unregistered in onDestroy, so the list can be reloaded from
		// elsewhere for the activity's whole lifetime.
		registerReceiver(receiver, filter);
        // Preferences hold ids as strings; an empty string means not stored, and the id then stays
        // 0.
        if(!"".equals(getData("id"))){
        	user_id=Integer.parseInt(getData("id"));
        }
        if(!"".equals(getData("project_id"))){
        	project_id=Integer.parseInt(getData("project_id"));
        }
        // Base address; getorderlist.php and each row's image path are appended to it.
        url=(String) getResources().getText(R.string.url);
        // InitView creates myDialog, so it must run before the dialog is shown.
        InitView();
        myDialog.show();
        initData();
    }
    
    /**
     * Hides the footer spinner once as many rows are loaded as the server counts and shows it
     * while some remain; e.g. countnum 25 with 20 rows shows it, with 25 hides it, and an empty
     * list leaves it as it was.
     */
    public void check(){
    	if(list.size()==MaxDateNum&&MaxDateNum!=0){
    		try{
    			pg.setVisibility(View.GONE);
    		}catch(Exception e){
    			
    		}
    	}else if(list.size()!=MaxDateNum&&list.size()!=0){
    		pg.setVisibility(View.VISIBLE);
    	}
    	adapter.notifyDataSetChanged();
    	deal();
    }
    
    public void deal(){
    	if(list.size()>0){
    		lv.setVisibility(View.VISIBLE);
    	}else{
    		lv.setVisibility(View.GONE);
    	}
    }
    
    private void InitView(){
    	ptolv = (PullToRefreshListView) this.findViewById(R.id.my_list);
    	ptolv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				// Re-reads both ids so a changed user or project applies, then clears cid, page
				// and the rows before fetching page 1.
				cid=0;
				if(!"".equals(getData("project_id"))){
		        	project_id=Integer.parseInt(getData("project_id"));
		        }
				if(!"".equals(getData("id"))){
		        	user_id=Integer.parseInt(getData("id"));
		        }
				page=1;
				list.clear();
				lv.setSelection(0);
				initData();
			}
		});
    	lv=ptolv.getRefreshableView();
    	ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
    	ptolv.setBackToTopView(mTopImageView);
    	titleTV=(TextView) findViewById(R.id.title);
    	// The footer sits after the last order, so with 20 rows at positions 0-19 it is at 20,
    	// which equals adapter.getCount(); onScrollStateChanged uses that match to detect reaching
    	// the end.
    	moreView=getLayoutInflater().inflate(R.layout.moredata, null);
        pg=(ProgressBar)moreView.findViewById(R.id.pg);
        pg.setVisibility(View.GONE);
        lv.addFooterView(moreView);
        lv.setOnScrollListener(this);
    	adapter=new MyAdapter(this); 
    	lv.setAdapter(adapter);
    	/*
    	 * 列表项的点击事件
    	 */
    	lv.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try{
							// The position indexes list directly, and the row's id is passed to
							// OrderInfoActivity as order_id.
							JSONObject jsonobj2=list.get(position);
							Intent intent=new Intent(OrderListActivity.this,OrderInfoActivity.class);
		        			intent.putExtra("order_id",jsonobj2.getString("id"));
		        			OrderListActivity.this.startActivity(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}
				}
		);
    	myDialog=new Dialog(OrderListActivity.this,R.style.Transparent1);
    	// Back closes the dialog and sets alertFlag so the pending first-page result is dropped;
    	// returning false leaves the key to default handling.
    	myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					myDialog.dismiss();
					alertFlag=1;
				}
				return false;
			}
		});
    	myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
    }
  //初始化数据
  	public void initData(){
  		alertFlag=0;
  		// getList blocks on the network, so it runs on this thread; message 0 then has h parse
  		// result on the main thread.
  		recThread=new Thread(){
  	         public void run(){
  	        	    Looper.prepare();
  	        	 	getList(page);
  	        	 	if(alertFlag==0)
  	        	 		h.sendEmptyMessage(0);
  	         }
  	    };
  	    recThread.start();
  	}
    /*
     * 触发加载数据事件
     */
    Handler h=new Handler(){
    	// h is created with the activity, so this runs on the main thread: what 0 handles a first
    	// or refreshed page, 1 a further page, and -1 a full reload.
    	public void handleMessage(Message msg){
    		switch(msg.what){
	    		case 0:
	    			try {
		    			System.out.println("result=="+result);
						// The reply is a JSON object with page, countnum and result, where an
						// empty-string result means no rows; if parsing fails, for instance
						// because result stayed empty after a failed request, nothing is appended
						// but check and onRefreshComplete still reset the spinner and pull state.
						JSONObject jsonobj=new JSONObject(result);
						page=jsonobj.getInt("page");
						MaxDateNum=Integer.parseInt(jsonobj.getString("countnum"));
						if(!"".equals(jsonobj.getString("result"))){
							JSONArray jsonarray=jsonobj.getJSONArray("result");
							int num=jsonarray.length();
							for(int i=0;i<num;i++){
								list.add(jsonarray.getJSONObject(i));
							}
							if(list.size()>0&&cid==0){
								JSONObject jsonobjc=list.get(0);
								cid=Integer.parseInt(jsonobjc.getString("id"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
	    			check();
	    			ptolv.onRefreshComplete();
	    		break;
	    		
	    		//刷新
	    		case -1:
	    			try{
	    				// Reload requested by the broadcast: same reset as pull-to-refresh but
	    				// with the loading dialog shown and cid kept.
	    				page=1;
	    				list.clear();
	    				lv.setSelection(0);
	    				myDialog.show();
	    				initData();
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
	    			break;
	    		
	    		//加载更多
	    		case 1:
	    			try {
		    			System.out.println("result=="+result);
						JSONObject jsonobj=new JSONObject(result);
						page=jsonobj.getInt("page");
						MaxDateNum=Integer.parseInt(jsonobj.getString("countnum"));
						if(!"".equals(jsonobj.getString("result"))){
							JSONArray jsonarray=jsonobj.getJSONArray("result");
							int num=jsonarray.length();
							for(int i=0;i<num;i++){
								list.add(jsonarray.getJSONObject(i));
							}
							// As in case 0, the anchor is set only while cid is 0, here read from
							// the first row's order_id field.
							if(list.size()>0&&cid==0){
								JSONObject jsonobjc=list.get(0);
								cid=Integer.parseInt(jsonobjc.getString("order_id"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
	    			check();
	    			ptolv.onRefreshComplete();
	    		break;
    		}
    	}
    };
    Handler h1=new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what){
	    		case 0:
	    			adapter.notifyDataSetChanged();
	    		break;
    		}
    	}
    };public void tofenlei(View v){
    }
    public void toback(View v){
    	finish();
    }
    /**
     * Runs on a background thread; on any failure or a non-200 status result ends up empty, which
     * h then fails to parse.
     */
    protected void getList(int temppage) {
   	 	reload=true;
   	 	result="";
		BufferedReader reader = null;
		DataOutputStream data=null;
		OutputStream out=null;
		InputStream input=null;
		InputStreamReader inputReader=null;
		URL url1 = null;
	    try {
		    	url1 = new URL(url+"getorderlist.php");
	    } catch (MalformedURLException e2) {
		    	e2.printStackTrace();
	    }
		HttpURLConnection urlConn = null;
		String inputLine = null;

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
				data = new DataOutputStream(
							out);
				// Each value is passed through DESCoder.encrypt and then URL-encoded as UTF-8,
				// giving a form body of page, project_id, status, user_id and cid.
				String cont="page="+URLEncoder.encode(DESCoder.encrypt(temppage+""),"UTF-8")
							+"&project_id="+URLEncoder.encode(DESCoder.encrypt(project_id+""),"UTF-8")
							+"&status="+URLEncoder.encode(DESCoder.encrypt(status+""),"UTF-8")
							+"&user_id="+URLEncoder.encode(DESCoder.encrypt(user_id+""),"UTF-8")
							+"&cid="+URLEncoder.encode(DESCoder.encrypt(cid+""),"UTF-8");
				System.out.println("cid="+cid);
				System.out.println(url1+"?"+cont);
				data.writeBytes(cont);
				data.flush();
				if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input,"UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					// Lines are trimmed and joined with no separator, so the body's line breaks
					// are dropped.
					while ((inputLine = reader.readLine()) != null) {
						result = result + inputLine.trim();
					}
					// A leading byte-order mark is removed so JSONObject can parse the text.
					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// In finally, the dialog closes and reload clears whether the request succeeded or
				// failed.
				myDialog.dismiss();
				try {
					reload=false;
					if(data!=null){
						data.close();
					}
					if(out!=null){
						out.close();
					}
					if(reader!=null){
						reader.close();
					}
					if(inputReader!=null){
						inputReader.close();
					}
					if(input!=null){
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
	 * Gets the drawable from AsyncHandler; when one is returned it is shown, sized to the screen
	 * when w is non-zero, otherwise the imgnull placeholder is shown.
	 */
	private void loadImage(String url, ImageView imageView,int w) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		CallbackImp callbackImpl = new CallbackImp(imageView, metric,w);
		Drawable cacheImage = handler.loadDrawable(url, callbackImpl);
		if(cacheImage==null){
			System.out.println("url1="+url);
		}
		if (cacheImage != null&&imageView!=null) {
			// 计算图片应该显示的宽高
			if(w!=0){
				// Width is 1/w of the screen and height keeps the image's ratio; e.g. a 1080-pixel
				// screen with w=2 gives 540, and a 200x100 image then gets 540*100/200 = 270.
				int pwidth = metric.widthPixels/w;
				int pheight = pwidth
						* cacheImage.getMinimumHeight()
						/ cacheImage.getMinimumWidth();
				ViewGroup.LayoutParams lp=  imageView.getLayoutParams();
				lp.width=pwidth;
				lp.height=pheight;
				imageView.setLayoutParams(lp);
			}
			imageView.setImageDrawable(cacheImage);
		} else {
			// 图片加载失败时显示的图片
			imageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.imgnull));
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		this.lastVisibleIndex=firstVisibleItem+visibleItemCount-1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		// Loads more only when scrolling has stopped on the footer, fewer rows than countnum are
		// loaded and no fetch is running; reload is set at once so a second idle event cannot
		// start another thread before getList sets it.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&lastVisibleIndex==adapter.getCount()&&adapter.getCount()!=MaxDateNum&&!reload){
			reload=true;
			pg.setVisibility(View.VISIBLE);
			recThread=new Thread(){
	        	public void run(){
	        		try{
	        			Looper.prepare();
	        			// Asks for the page after the last reported one; message 1 appends the
	        			// reply to the rows already loaded, and this thread does not check
	        			// alertFlag.
	        			getList(page+1);
	        			h.sendEmptyMessage(1);
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        		
	        	}
	        };
	        recThread.start();
		}
	}
	 /**
	  * Writes to the same "user" preferences that getData reads, committing synchronously.
	  */
	 private void saveData(String key,String value){
	    	SharedPreferences preferences = 
					getSharedPreferences("user", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
	    }
	    //获取本地记录的数据
	    private String getData(String key){
	    	SharedPreferences preferences = 
					getSharedPreferences("user", Context.MODE_PRIVATE);
	    	return preferences.getString(key, "");
	    }
    /**
     * Holds a row's views in its tag so recycled rows skip findViewById.
     */
    public final class ViewHolder {
		public TextView create_timeTV;
		public TextView goods_nameTV;
		public TextView goods_numTV;
		public TextView goods_priceTV;
		public ImageView headImg;
		public TextView order_amountTV;
		public TextView order_noTV;
		public TextView statusTV;
	}
	private class myBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Posts message -1 so the reload runs through h like every other list change.
			if(intent.getAction().equals("refreshorderlist")){
				h.sendEmptyMessage(-1);
			}
		}
		
	}
	public final class ViewHolder1 {
		public TextView text;
	}
    /**
     * Single-line rows built from list1, each map supplying its "text" entry.
     */
    private class MyAdapter1 extends BaseAdapter  {
        private LayoutInflater mInflater;
        
        public MyAdapter1(Context context){
          this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
          return list1.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
          ViewHolder1 holder=null;
          if (convertView == null) {
           
            holder=new ViewHolder1();  
            convertView = mInflater.inflate(R.layout.productlistfenlei_item, null);
            holder.text = (TextView)convertView.findViewById(R.id.text);
            convertView.setTag(holder);
          }else {
           
            holder = (ViewHolder1)convertView.getTag();
          }
          try{
    		Map map=list1.get(position);
    		holder.text.setText(map.get("text").toString());
          }catch(Exception e){
        	  e.printStackTrace();
          }
          return convertView;
        }
    }
    /**
     * Binds each JSON order in list to an orderlist_item row; getItem and getItemId return fixed
     * values, so the click listener reads list itself.
     */
    private class MyAdapter extends BaseAdapter  {
        private LayoutInflater mInflater;
        
        public MyAdapter(Context context){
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
        public View getView(final int position, View convertView, ViewGroup parent) {
          ViewHolder holder=null;
          if (convertView == null) {
           
            holder=new ViewHolder();  
            convertView = mInflater.inflate(R.layout.orderlist_item, null);
            holder.goods_nameTV=(TextView)convertView.findViewById(R.id.goods_name);
            holder.order_noTV=(TextView)convertView.findViewById(R.id.order_no);
            holder.create_timeTV=(TextView)convertView.findViewById(R.id.create_time);
            holder.order_amountTV=(TextView)convertView.findViewById(R.id.order_amount);
            holder.goods_numTV=(TextView)convertView.findViewById(R.id.goods_num);
            holder.goods_priceTV=(TextView)convertView.findViewById(R.id.goods_price);
            holder.statusTV=(TextView)convertView.findViewById(R.id.status);
            holder.headImg = (ImageView)convertView.findViewById(R.id.headimg);
            convertView.setTag(holder);
          }else {
           
            holder = (ViewHolder)convertView.getTag();
          }
          try{
        	JSONObject jsonobj2=list.get(position);
            JSONObject goods_json=jsonobj2.getJSONObject("goods_array");
        	/*
        	 * 摄取数据
        	 */
            holder.goods_nameTV.setText(goods_json.getString("name"));
            holder.order_noTV.setText(jsonobj2.getString("order_no"));
            holder.create_timeTV.setText(jsonobj2.getString("create_time"));
            DecimalFormat myFormat=new DecimalFormat("0.00");
    		// order_amount is parsed as a float and shown with two decimals, e.g. "12.5" becomes
    		// 12.50.
    		String order_valuestr=myFormat.format(Float.parseFloat(jsonobj2.getString("order_amount")));
    		holder.order_amountTV.setText("￥"+order_valuestr+"元");
            holder.goods_numTV.setText(jsonobj2.getString("goods_num"));
            holder.goods_priceTV.setText("￥"+jsonobj2.getString("goods_price")+"元");
            int temp_status=Integer.parseInt(jsonobj2.getString("status"));
            int pay_type=Integer.parseInt(jsonobj2.getString("pay_type"));
            // Pay types 1 and 2 use the full set of status codes, unpaid and refund states
            // included; other pay types show code 0 with the same label code 1 gets here.
            if(pay_type==1 || pay_type==2){
            	if(temp_status==0){//unpaid
            		holder.statusTV.setText("未支付");
            	}else if(temp_status==1){
            		holder.statusTV.setText("待派工");
            	}else if(temp_status==2){
            		holder.statusTV.setText("已派工");
            	}else if(temp_status==3){//finished
            		holder.statusTV.setText("已完成");
            	}else if(temp_status==4){//refunding
            		holder.statusTV.setText("待退款");
            	}else if(temp_status==5){//refunded
            		holder.statusTV.setText("已退款");
            	}else if(temp_status==-1){//cancelled
            		holder.statusTV.setText("已取消");
            	}
            }else{
            	if(temp_status==0){
            		holder.statusTV.setText("待派工");
            	}else if(temp_status==2){
            		holder.statusTV.setText("已派工");
            	}else if(temp_status==3){//finished
            		holder.statusTV.setText("已完成");
            	}else if(temp_status==-1){//cancelled
            		holder.statusTV.setText("已取消");
            	}
            }
            
        	String imageUrl=jsonobj2.getString("img");
        	System.out.println(OrderListActivity.this.url+imageUrl);
        	// Image paths are relative to the base address; w=0 keeps the view's layout size.
        	loadImage(OrderListActivity.this.url+imageUrl, holder.headImg,0);
          }catch(Exception e){
        	  e.printStackTrace();
          }
          return convertView;
        }
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    }
    @Override
	protected void onPause() {
		super.onPause();
		// Interrupts and drops the thread of the most recent load.
		stopRecThread();
	}
    public void stopRecThread(){
		if(recThread!=null){
			recThread.interrupt();
			recThread=null;
		}
	}
	public void tomain(View v){
    	
    }
    /**
     * Thread of the most recent load, replaced by each initData call or scroll load.
     */
    Thread recThread=null;
}
