/*
 * Shows a paged list of entries fetched by POSTing an encrypted project id and page number to a
 * server endpoint, appending each page's JSON items to a shared list that backs the ListView.
 * initData loads the first page on a background thread while a dialog is shown, and scrolling to
 * the footer loads the next page. The worker thread stores the raw reply in the shared result
 * string, then signals Handler h, which parses it on the main thread, updates the page and total
 * count, and refreshes the adapter. Tapping an item opens a detail activity with that item's id.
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

public class AijiayuanListActivity extends Activity implements AbsListView.OnScrollListener 
{
	private MyAdapter adapter=null;
	String url="";
	Dialog myDialog=null;
	/**
	 * Set from the reply's "countnum" and compared with list.size() to decide whether more pages
	 * remain; stays zero until a reply parses.
	 */
	private int MaxDateNum=0;	//最大数据量
    /**
     * Overwritten by the reply's "page" field after each load, and the next scroll load requests
     * page+1.
     */
    private int page=1;  		//已加载的页数
    private int pageSize=0; 	//每次加载的数量
	private View moreView;		//加载更多的显示view
	private ProgressBar pg;
	private int lastVisibleIndex=0;		//最后一个可视的item
	/**
	 * Set by getList and cleared in its finally block, so the scroll handler will not start a
	 * second load while one is running.
	 */
	private boolean reload=false;			//判断是否正在下拉加载
	ListView lv=null;
	/**
	 * Becomes 1 when Back closes the loading dialog, which makes initData's thread skip posting
	 * message 0, so that first reply is never rendered.
	 */
	int alertFlag=0;
	private AsyncHandler handler=new AsyncHandler();
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.aijiayuanlist);
	    url=(String)getResources().getText(R.string.url);
	    InitView();
	    initData();
	}
	private void InitView()
	{
		lv= (ListView) findViewById(R.id.my_list);
		// Footer whose progress bar is shown while more items remain on the server.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg =(ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
        lv.addFooterView(moreView);					//加载加载更多显示的view
        lv.setOnScrollListener(this);
        adapter=new MyAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				try
				{
					JSONObject jsonobj2= list.get(position);
					Intent intent=new Intent(AijiayuanListActivity.this,AijiayuanInfoActivity.class);
					intent.putExtra("id", jsonobj2.getString("id"));
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
        	
        });

		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	        {
	        	// Back closes the dialog and marks the load as abandoned; returning false leaves
	        	// the key to default handling too.
	        	if (keyCode==KeyEvent.KEYCODE_BACK)
	        	{
	        		myDialog.dismiss();
	        		alertFlag=1;
	        	}
	        	return false;
	        }
	    });
	    myDialog.setContentView(R.layout.dialog);
	    myDialog.getWindow().setWindowAnimations(0);
        
	}
	private void initData()
	{
		// Clears any earlier reply and cancel flag before the first page is requested.
		result="";
		alertFlag=0;
		myDialog.show();
		new Thread()
  		{
	  		public void run() 
	  		{
	  			Looper.prepare();
	  			getList(page);
	  			if (alertFlag==0){
	  				h.sendEmptyMessage(0);
	  			}
	  		}
  		}.start();
		
	}
	List<JSONObject> list=new ArrayList<JSONObject>();
	String result = "";	
	/**
	 * Created on the main thread as a field initializer, so handleMessage runs where the views may
	 * be updated; message 0 is the first page and 1 a later page, parsed the same way.
	 */
	Handler h=new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what)
			{
			case 0:
				try
				{
					System.out.println("result=="+result);
					JSONObject jsonobj=new JSONObject(result);
					// For a reply like {"page":2,"countnum":"25","result":[...]}, page becomes 2,
					// MaxDateNum 25 and each array element is appended; an empty-string "result"
					// adds nothing.
					page=jsonobj.getInt("page");
					MaxDateNum=Integer.parseInt(jsonobj.getString("countnum"));
					if (!"".equals(jsonobj.getString("result")))
					{
						JSONArray jsonarray=jsonobj.getJSONArray("result");
	        			int num=jsonarray.length();
	        			for(int i=0;i<num;i++)
	        			{
	        				list.add(jsonarray.getJSONObject(i));
	        			}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Reached when result is empty or malformed, for example after a failed
					// request; check still runs so the list and footer reflect what is already
					// loaded.
					Toast.makeText(AijiayuanListActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				check();
				break;
			case 1:
				try
				{
					System.out.println("result=="+result);
					JSONObject jsonobj=new JSONObject(result);
					page=jsonobj.getInt("page");
					MaxDateNum=Integer.parseInt(jsonobj.getString("countnum"));
					if (!"".equals(jsonobj.getString("result")))
					{
						JSONArray jsonarray=jsonobj.getJSONArray("result");
	        			int num=jsonarray.length();
	        			for(int i=0;i<num;i++)
	        			{
	        				list.add(jsonarray.getJSONObject(i));
	        			}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(AijiayuanListActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				check();
				break;
			}
		}

	};
	public void check()
	{
	    // With 25 of 25 items loaded the progress bar is hidden; with 10 of 25 it is shown; an
	    // empty list leaves it unchanged.
	    if (list.size()==MaxDateNum&&MaxDateNum!=0)
		{
	    	try{pg.setVisibility(View.GONE);}catch(Exception e){}
		}
	    else if (list.size()!=MaxDateNum&&list.size()!=0)
	    {
	    	pg.setVisibility(View.VISIBLE);
	    }
	    adapter.notifyDataSetChanged();
        deal();
	}
	/**
	 * Hides the ListView entirely while no items are loaded.
	 */
	public void deal()
    {
    	if (list.size()>0)
    	{
    		lv.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		lv.setVisibility(View.GONE);
    	}
    }
    /**
     * Holds a row's views so recycled rows skip repeated findViewById lookups.
     */
    public final class ViewHolder
    {
        public ImageView left;
        public ImageView headImg;
        public TextView name;
        public TextView time;
     
    }  
    private class MyAdapter extends BaseAdapter 
    {
        private LayoutInflater  mInflater; 
        public MyAdapter(Context context)  
        { 
        	mInflater = LayoutInflater.from(context); 
        } 
        @Override 
        public int getCount()  
        {
            // Counts only loaded items; the footer is added by the ListView, not this adapter.
            return list.size();
        } 
        @Override 
        public Object getItem(int position)  
        {  
            return null;  
        }  
          
        @Override 
        public long getItemId(int position) 
        {  
            return 0;  
        }  
          
        @Override 
        public View getView(int position, View convertView, ViewGroup parent)  
        { 
          	final ViewHolder holder;
          	// A null convertView means a fresh row is inflated and its holder stored as the tag;
          	// otherwise the recycled row's holder is reused.
          	if (convertView == null)  
            { 
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activitieslist_item, null);
                holder.name=(TextView)convertView.findViewById(R.id.name);
                holder.time=(TextView)convertView.findViewById(R.id.time);
                holder.headImg=(ImageView)convertView.findViewById(R.id.headimg);
                convertView.setTag(holder); 
            }
          	else
            {
                holder = (ViewHolder) convertView.getTag(); 
            }
          	try
          	{
          		JSONObject jsonobj2= list.get(position);
          		holder.name.setText(jsonobj2.getString("title"));
          		holder.time.setText(jsonobj2.getString("jointime"));
          		String imageUrl=jsonobj2.getString("img");
		    	// The item's "img" value is a path appended to the base server URL; w of 0 means
		    	// no resizing.
		    	loadImage(url+imageUrl,holder.headImg,0);
          	}
          	catch (Exception e)
          	{
          		e.printStackTrace();
          	}
          	return convertView; 
        } 
    } 
    /**
     * Asks AsyncHandler for the drawable; a null result shows the imgnull placeholder. When w is
     * nonzero the view is sized to screen width / w with the image's aspect ratio, e.g. a
     * 1080-pixel screen with w=3 gives 360 wide, and a 200x100 image then gets height 100*360/200
     * = 180.
     */
    private void loadImage(String url,ImageView myImageView,int w)
    {
    	DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric); 
    	CallbackImp callback=new CallbackImp(myImageView,metric,w);
		Drawable cacheImage=handler.loadDrawable(url,callback);
		if (cacheImage==null)
		{
			System.out.println("url1="+url);
		}
		if (cacheImage!=null&&myImageView!=null)
		{
			if (w!=0)
			{
				int pwidth=metric.widthPixels/w; 
				int pheight=cacheImage.getMinimumHeight()*pwidth/cacheImage.getMinimumWidth();
				ViewGroup.LayoutParams lp = myImageView.getLayoutParams();
				lp.width=pwidth;
				lp.height=pheight;
				myImageView.setLayoutParams(lp);
			}
			myImageView.setImageDrawable(cacheImage);
		}
		else
		{
			myImageView.setImageDrawable(getResources().getDrawable(R.drawable.imgnull));
		}
    }
    @Override 
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, 
    		int totalItemCount)
    { 
        //计算最后可见条目的索引  
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;  
    } 
    @Override 
    public void onScrollStateChanged(AbsListView view, int scrollState)  
    { 
    	System.out.println(lastVisibleIndex+"    "+adapter.getCount());
    	// 判断是否滚到最后一行  
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  
                && lastVisibleIndex == adapter.getCount()  && adapter.getCount() != MaxDateNum&&!reload)
        {  
            // 获取更多数据  
        	reload=true;
        	pg.setVisibility(View.VISIBLE);
            // 更新界面  
        	  new Thread()
        	  {
      	  		public void run() 
      	  		{
      	  			try
      	  			{
      	  				result="";
      	  	  			Looper.prepare();
      	  	  			// The reply's own "page" field then replaces page in the handler.
      	  	  			getList(page+1);
      	  	  			h.sendEmptyMessage(1);
      	  			}
      	  			catch (Exception e) 
      	  			{
      					e.printStackTrace();
      				}
      	  		}
        	  }.start();
        }  
    }
    int id=0;
	int oid=0;
	/**
	 * Blocks on network I/O, so it is only called from worker threads; it leaves the reply in
	 * result, which stays as the caller reset it when the status is not 200 or an exception
	 * occurs.
	 */
	protected void getList(int temppage)
	{
		reload=true;
		URL url1 = null;
		try
		{
			url1 = new URL(url+"getaijiayuanlist.php");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		HttpURLConnection ucon = null;
		OutputStream output = null;
		DataOutputStream dos = null;
		InputStream in = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		if (url != null)
		{
			try
			{
				ucon = (HttpURLConnection) url1.openConnection();
				ucon.setDoInput(true);
				ucon.setDoOutput(true);
				ucon.setConnectTimeout(30000);
				ucon.setReadTimeout(30000);
				// POST方式获取页面
				ucon.setRequestMethod("POST");
				ucon.setUseCaches(false);
				ucon.setInstanceFollowRedirects(true);
				ucon.connect();
				output = ucon.getOutputStream();
				dos = new DataOutputStream(output);
				// Both parameters are DES-encrypted and then URL-encoded; project_id comes from
				// the "user" preferences and is empty if it was never saved.
				String data = "project_id="+URLEncoder.encode(DESCoder.encrypt(getData("project_id")), "UTF-8")+"&page="+URLEncoder.encode(DESCoder.encrypt(temppage+""), "UTF-8");
				System.out.println(url1+"?"+data);
				dos.writeBytes(data);
				dos.flush();
				// 返回数据是否有效
				if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					in = ucon.getInputStream();
					inputReader = new InputStreamReader(in, "UTF-8");
					reader = new BufferedReader(inputReader);
					String line;
					result = "";
					while ((line = reader.readLine()) != null)
					{
						// Lines are trimmed and joined with no separator, which is enough for JSON
						// but drops line breaks.
						result += line.trim();
					}
					// Drops a leading byte-order mark so the JSON parser accepts the text.
					if (result != null && result.startsWith("\ufeff"))
					{
						result = result.substring(1);
					}

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Runs whether or not the request succeeded, so the dialog and reload flag are
				// always cleared.
				myDialog.dismiss();
				try
				{
					reload = false;
					if (dos != null)
					{
						dos.close();
					}
					if (output != null)
					{
						output.close();
					}
					if (reader != null)
					{
						reader.close();
					}
					if (inputReader != null)
					{
						inputReader.close();
					}
					if (in != null)
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				ucon.disconnect();
			}

		}
	}
	/**
	 * Writes to the same "user" preferences that getData reads; commit writes synchronously.
	 */
	private void saveData(String key,String value)
	{
		SharedPreferences sPreferences  = getSharedPreferences("user",  
			    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString(key,
				value);
		editor.commit();
	}
	/**
	 * Returns an empty string when the key has never been stored.
	 */
	private String getData(String key)
	{
		SharedPreferences sPreferences  = getSharedPreferences("user",  
			    Context.MODE_PRIVATE);
		return sPreferences.getString(key, "");
	}
	public void toback(View v)
	{
		this.finish();
	}
}
