/*
 * Shows the logged-in user's rooms that owe property fees and lets the user start a payment for
 * one room. initData clears the list, shows a loading dialog and runs getList on a worker thread,
 * which posts the stored user and project ids, each DES-encrypted and URL-encoded, and leaves the
 * raw reply in the shared field result. Handler message 0 then parses its "result" array into list
 * for MyAdapter. When getView binds a row it also stores that row's fee figures in hashMap. The
 * pay button reads them, calls jiaofei to create an order and, through message 1, opens
 * PayPdsWyfActivity with the returned order fields.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WuyefeiPdsActivity extends Activity{

	
	public int position =0; 
	/**
	 * Per-row fee data keyed by list position. getView fills it just before it attaches the row's
	 * click listeners, and lvButtonListener and showRange read it.
	 */
	Map<Integer,Map> hashMap=new HashMap();
    private MyAdapter adapter = null;
    String flag="-1";
    /**
     * Base address loaded from R.string.url; getList and jiaofei append their endpoint file names
     * to it.
     */
    String url="";
    /**
     * Loading dialog shown before each worker thread starts and dismissed in the finally block of
     * getList and jiaofei.
     */
    Dialog myDialog = null;
	private int MaxDateNum = 0;
	private int page=1;
	private int pageSize=0;
	private boolean reload=false;
	ListView lv=null;
	/**
	 * Reset to 0 before each request. Pressing Back on the loading dialog sets it to 1, and the
	 * worker thread then skips its handler message, so the reply is ignored.
	 */
	int alertFlag=0;
	int status=0;
	int id=0;
	/**
	 * Written by the worker threads (the whole response body) and parsed by the handler after
	 * sendEmptyMessage, so only one request should be in flight at a time.
	 */
	String result="";
	private AsyncHandler handler = new AsyncHandler();
	/**
	 * Room rows as JSON objects, in server order, and the adapter's backing data.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	int user_id=0;
	int class_id=0;
	String book_name="";
	String result1="";
	TextView titleTV=null;
	String title="";
	EditText text=null;
	private myBroadcastReceiver receiver;
	private IntentFilter filter;
    
    
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread where the adapter can be refreshed and activities started. what 0 means the room
	 * list has arrived; what 1 means the order reply has arrived.
	 */
	Handler h=new Handler() {
		public void handleMessage(Message msg) {
			
					
			switch(msg.what) {
			case 0:
				try{
					
					JSONObject jsonobj2=new JSONObject(result);
					
					// An empty "result" value leaves the list empty. A missing key makes getString
					// throw, the catch below handles it, and the list initData already cleared
					// stays empty.
					if(!"".equals(jsonobj2.getString("result"))){
					    
						JSONArray jsonarray=jsonobj2.getJSONArray("result");
					    int num = jsonarray.length();
					    
					    // Appends rather than replaces, which relies on initData having cleared
					    // list first; otherwise each reload would duplicate the rows.
					    for(int i=0;i<num;i++) {
					    	list.add(jsonarray.getJSONObject(i));
					    }
					}
	                adapter.notifyDataSetChanged(); 
				}
				catch(Exception e){
    				
					e.printStackTrace();
				}
				
				break;
			case 1:
				
				try{
					System.out.println("resulttttttttt="+result);
					JSONObject jsonobj2=new JSONObject(result);
					
					
					// Success is the string "1". The order fields are passed under the extra names
					// the payment screen expects, e.g. goods_id becomes prodid and order_no
					// becomes payid.
					if(jsonobj2.getString("success").equals("1")){
						Intent intent = new Intent(WuyefeiPdsActivity.this,PayPdsWyfActivity.class);

						intent.putExtra("order_id", jsonobj2.getString("order_id"));
						intent.putExtra("serial", jsonobj2.getString("serial"));
						intent.putExtra("prodid", jsonobj2.getString("goods_id"));
						intent.putExtra("prodna", jsonobj2.getString("goods_name"));
						intent.putExtra("ordertm", jsonobj2.getString("create_time"));
						intent.putExtra("tranam", jsonobj2.getString("order_amount"));
						intent.putExtra("payid", jsonobj2.getString("order_no"));
						startActivity(intent);
					}
					else{
						Toast.makeText(WuyefeiPdsActivity.this, jsonobj2.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e){
    				
					e.printStackTrace();
					// Reached when the reply is empty, is not JSON, or lacks one of the keys read
					// above.
					Toast.makeText(WuyefeiPdsActivity.this, "缴费失败，数据库格式返回错误", Toast.LENGTH_SHORT).show();
				}
				
				break;
			
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.wuyefeilist);
		// The receiver registered here for "refreshorderinfo" is unregistered in onDestroy, so the
		// two calls stay paired.
		receiver = new myBroadcastReceiver();

        filter = new IntentFilter();
		filter.addAction("refreshorderinfo");
		registerReceiver(receiver, filter);
        
		// Must be set before initData runs, because getList builds its request URL from it.
		url=(String) getResources().getText(R.string.url);
        InitView();
        initData();
		
	} 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      
    	// Only a pay_result of "success" (compared case-insensitively) reloads the list; "fail"
    	// and "cancel" leave it unchanged.
    	if (data != null)
    	{
    		String str = data.getExtras().getString("pay_result");
    		if (str.equalsIgnoreCase("success"))
    		{  
    			Toast.makeText(this,"支付成功！",Toast.LENGTH_SHORT).show(); 
    			status=1;
    			initData();
    		}
    		else if (str.equalsIgnoreCase("fail"))
    		{
    			//支付失败  
    		}
    		else if (str.equalsIgnoreCase("cancel"))
    		{
    			//交易取消
    		}
    	}
    }
      
	private void InitView() {
		

		lv = (ListView)findViewById(R.id.my_list);
        adapter = new MyAdapter(this); 
        
        lv.setAdapter(adapter);

		
		//获取自定义dialog的控件并赋值
        myDialog=new Dialog(this,R.style.Transparent1);
        // Back dismisses the loading dialog and sets alertFlag so the pending worker thread drops
        // its result. Returning false lets the dialog's default key handling run as well.
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener()   
        {   

            public boolean onKey(DialogInterface dialog, int keyCode,  
                    KeyEvent event)   
            {   
                if (keyCode == KeyEvent.KEYCODE_BACK)   
                {   
                	myDialog.dismiss();
                	alertFlag=1;
                } 

                return false;   
            }   
        }); 
        
        myDialog.setContentView(R.layout.dialog); 
        // Passing 0 turns off the window animation, so the dialog appears and disappears
        // immediately.
        myDialog.getWindow().setWindowAnimations(0);

	}   
	
    /**
     * Clears the rows and notifies the adapter before the request starts, so the old rows
     * disappear while loading. It also resets the selected-room amount and room number.
     */
    public void initData() {
		
    	//进入主界面后自动加载数据
    	
        list.clear();   
        adapter.notifyDataSetChanged();
        ttheji=0;
        ttroomidnumber="";
		
		alertFlag=0;
		myDialog.show();
		new Thread(){
			public void run() {
				// Gives the worker thread a Looper, which Android requires before a Handler or
				// Toast is created on that thread; loop() is never started.
				Looper.prepare();
				
				
				getList();
	    		
		    	// Sent even when the request failed. The handler then parses whatever result
		    	// holds, and an empty string just ends in the caught JSON exception.
		    	if(alertFlag==0){
					h.sendEmptyMessage(0);
		    	}
			}
		}.start();
		
        
		
	}	
    
	/**
	 * Runs on a worker thread. It posts id and project_id from the "user" preferences and joins
	 * the reply lines, each trimmed, into result with no separators. A non-200 response leaves
	 * result empty.
	 */
	protected void getList(){
		reload=true;
		URL connUrl=null;
		try {
			connUrl=new URL(url+"getwuyefeiroomlist1.php");
		} catch (MalformedURLException e1) {
			
			e1.printStackTrace();
		}
		HttpURLConnection urlConn=null;
		OutputStream out=null;
		DataOutputStream postStream=null;
		InputStream input=null;
		BufferedReader reader=null;
		InputStreamReader inputReader=null;
		
		if(url!=null){
			// Cleared first so a failed request cannot leave the previous reply for the handler to
			// reuse.
			result="";
			try  {

				urlConn=(HttpURLConnection)connUrl.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000); 
				urlConn.setReadTimeout(30000); 
				urlConn.setRequestMethod("POST");  
				urlConn.setUseCaches(false); 
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				
				out=urlConn.getOutputStream();
				postStream=new DataOutputStream(out);

				// Each value is DES-encrypted and then URL-encoded as UTF-8. The ""+ prefix turns
				// a missing preference into the empty string before encryption.
				String para= "id="+URLEncoder.encode(DESCoder.encrypt(""+getData("id")),"UTF-8")
				+"&project_id="+URLEncoder.encode(DESCoder.encrypt(""+getData("project_id")),"UTF-8");  
System.out.println(connUrl+"?"+para);
System.out.println("testssss="+DESCoder.encrypt(book_name));		
				// writeBytes keeps only the low byte of each char. That loses nothing here,
				// because URL-encoded text is plain ASCII.
				postStream.writeBytes(para);   
				postStream.flush();

				if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
					
					input=urlConn.getInputStream();	
					inputReader=new InputStreamReader(input,"UTF-8") ;
					reader=new BufferedReader(inputReader);

					String inputLine="";

					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					
					System.out.println("result=="+result);
					// Drops a leading UTF-8 byte-order mark so that JSONObject can parse the body.
					if (result != null && result.startsWith("\uFEFF")) {    
						result=result.substring(1);
			          }
					
				}
				

			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally{

				// Runs on success and on failure alike, so the loading dialog never stays up after
				// the request ends.
				myDialog.dismiss();
				try{
					reload=false;
					if(postStream!=null){
						postStream.close();
					}
					if(out!=null){
						out.close();
						out=null;
					}
					if(reader!=null){
						reader.close();
						reader=null;
					}
					if(inputReader!=null){
						inputReader.close();
						inputReader=null;
					}
					if(input!=null){
						input.close();
						input=null;
					}
					
				}
				catch(IOException ioe) {
					
					ioe.printStackTrace();
				}
				
				urlConn.disconnect();
			}
		}
	    
	}
	
    
	/**
	 * Creates a property-fee order for one room. The room number is sent as address, the arrears
	 * ids as postscript, and money as the payable, real, order and goods-price amounts. pay_type
	 * 2, status 0 and quantity 1 are fixed, and the name and mobile come from preferences. The
	 * reply is left in result for handler message 1.
	 */
	protected void jiaofei(String roomidnumber,String ids,String money){
		reload=true;
		
		URL connUrl=null;
		try {
			connUrl=new URL(url+"addorderwuyefee.php");
		} catch (MalformedURLException e1) {
			
			e1.printStackTrace();
		}
		HttpURLConnection urlConn=null;
		OutputStream out=null;
		DataOutputStream postStream=null;
		InputStream input=null;
		BufferedReader reader=null;
		InputStreamReader inputReader=null;
		
		if(url!=null){
			// Reset so that the handler never sees the list reply if this request fails.
			result="";
			try  {

				urlConn=(HttpURLConnection)connUrl.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000); 
				urlConn.setReadTimeout(30000); 
				urlConn.setRequestMethod("POST");  
				urlConn.setUseCaches(false); 
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				
				out=urlConn.getOutputStream();
				postStream=new DataOutputStream(out);

				String para= "project_id="+URLEncoder.encode(DESCoder.encrypt(""+getData("project_id")),"UTF-8")+"&user_id="+URLEncoder.encode(DESCoder.encrypt(""+getData("id")),"UTF-8")+"&pay_type="+URLEncoder.encode(DESCoder.encrypt("2"),"UTF-8")
					+"&status="+URLEncoder.encode(DESCoder.encrypt("0"),"UTF-8")
					+"&accept_name="+URLEncoder.encode(DESCoder.encrypt(""+getData("name")),"UTF-8")
					+"&telphone="+URLEncoder.encode(DESCoder.encrypt(""+getData("mobile")),"UTF-8")
					+"&address="+URLEncoder.encode(DESCoder.encrypt(roomidnumber+""),"UTF-8")
					+"&payable_amount="+URLEncoder.encode(DESCoder.encrypt(money+""),"UTF-8")
					+"&real_amount="+URLEncoder.encode(DESCoder.encrypt(money+""),"UTF-8")
					+"&order_amount="+URLEncoder.encode(DESCoder.encrypt(money+""),"UTF-8")
					+"&postscript="+URLEncoder.encode(DESCoder.encrypt(ids+""),"UTF-8")
					+"&goods_num="+URLEncoder.encode(DESCoder.encrypt("1"),"UTF-8")
					+"&goods_name="+URLEncoder.encode(DESCoder.encrypt("物业费"),"UTF-8")
					+"&goods_no="+URLEncoder.encode(DESCoder.encrypt("1"),"UTF-8")
					+"&product_name="+URLEncoder.encode(DESCoder.encrypt("物业费"),"UTF-8")
					+"&product_value="+URLEncoder.encode(DESCoder.encrypt(""),"UTF-8")
					+"&goods_id="+URLEncoder.encode(DESCoder.encrypt("1"),"UTF-8")
					+"&product_id="+URLEncoder.encode(DESCoder.encrypt("1"),"UTF-8")
					+"&goods_price="+URLEncoder.encode(DESCoder.encrypt(""+money),"UTF-8");  
				System.out.println(connUrl+"?"+para);
				
				postStream.writeBytes(para);   
				postStream.flush();

				if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
					
					input=urlConn.getInputStream();	
					inputReader=new InputStreamReader(input,"UTF-8") ;
					reader=new BufferedReader(inputReader);

					String inputLine="";

					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					
					System.out.println("result=="+result);
					if (result != null && result.startsWith("\uFEFF")) {    
						result=result.substring(1);
			          }
					
				}
				

			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally{

				myDialog.dismiss();
				try{
					reload=false;
					if(postStream!=null){
						postStream.close();
					}
					if(out!=null){
						out.close();
						out=null;
					}
					if(reader!=null){
						reader.close();
						reader=null;
					}
					if(inputReader!=null){
						inputReader.close();
						inputReader=null;
					}
					if(input!=null){
						input.close();
						input=null;
					}
					
				}
				catch(IOException ioe) {
					
					ioe.printStackTrace();
				}
				
				urlConn.disconnect();
			}
		}
	    
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		
	}
	private class myBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Clears result and sets status before reloading, so the list is fetched again from
			// the server.
			if (intent.getAction().equals("refreshorderinfo")){
				result="";
				status=1;

				initData();

			}
		}
		
	}

	//SharedPreferences保存数据
	private void saveData(String key,String value){
		SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Returns "" when the key is absent, so requests then encrypt and send an empty value.
	 */
	private String getData(String key){
		SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	public void toback(View v){
		
		this.finish();
		
	}
	
	
	//数据适配器
	private class MyAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public MyAdapter(Context context) {
                this.mInflater = LayoutInflater.from(context);
        }

		/**
		 * Row count follows list; the handler and initData notify the adapter whenever list
		 * changes.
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			
			// Inflates a row only when there is no recycled view, and caches the child views in
			// the tag so later binds skip findViewById.
			if (convertView == null) {
				
				holder=new ViewHolder();  
	    		convertView = mInflater.inflate(R.layout.wuyefeilist_item, null);
				
	    		holder.name=(TextView)convertView.findViewById(R.id.name);
	    		holder.cost_savings=(TextView)convertView.findViewById(R.id.cost_savings);
	    		holder.room_size=(TextView)convertView.findViewById(R.id.room_size);
	    		holder.cost_level=(TextView)convertView.findViewById(R.id.cost_level);
	    		holder.qujian=(TextView)convertView.findViewById(R.id.qujian);
	    		
	    		holder.jiaofeibt=(Button)convertView.findViewById(R.id.jiaofeibt);
	    		holder.qujianlabel=(LinearLayout)convertView.findViewById(R.id.qujianlabel);
	    		
				
	            convertView.setTag(holder);
			}
			else {

				holder=(ViewHolder)convertView.getTag();  
			}
			
			try {

	        	JSONObject jsonobj2=list.get(position);
				
				// Fall back to room_info when no room address is given
	    		if(jsonobj2.getString("room_address").equals("")==false&&jsonobj2.getString("room_address")!=null){
					// The title is built as building + floor + "层" + room + "号[...]". For example,
					// building_no "3", floor_no "5", room_no "02" gives "35层02号[...]", with
					// room_address in the brackets when it is set and room_info otherwise.
					holder.name.setText(jsonobj2.getString("building_no")+jsonobj2.getString("floor_no")
							+"层"+jsonobj2.getString("room_no")+"号["+jsonobj2.getString("room_address")+"]");
				}
				else{
					holder.name.setText(jsonobj2.getString("building_no")+jsonobj2.getString("floor_no")
							+"层"+jsonobj2.getString("room_no")+"号["+jsonobj2.getString("room_info")+"]");
				}
				
				// A missing or non-numeric value throws here. The catch below handles it, and the
				// row's remaining text and click listeners are left unset for this bind.
				float allfee_n=Float.parseFloat(jsonobj2.getString("allfee"));
				float room_size_n=Float.parseFloat(jsonobj2.getString("room_size"));
				float cost_level=Float.parseFloat(jsonobj2.getString("cost_level"));
				Map<String,Object> map=new HashMap<String, Object>();
	    	    
				map.put("allfee", allfee_n);
				// Monthly fee = rate × area, e.g. cost_level 1.5 × room_size 80 = 120.0; it is
				// stored but not shown.
				map.put("meiyue", cost_level*room_size_n);
				map.put("mianji", room_size_n);
				map.put("biaozhun", cost_level);
				map.put("ids", jsonobj2.getString("ids"));
				map.put("roomidnumber", jsonobj2.getString("roomidnumber"));
				map.put("roomid", jsonobj2.getString("id"));
				map.put("qujian", jsonobj2.getString("feerange"));
				
				// Replaced on every bind of this position, so the pay button always reads the
				// figures from the latest reply.
				hashMap.put(position, map);

	    		holder.cost_savings.setText(jsonobj2.getString("allfee")+"元");
	    		holder.qujian.setText(jsonobj2.getString("feerange"));
	    		holder.room_size.setText(""+room_size_n);
	    		holder.cost_level.setText(cost_level+"元/平方");
				
	    		// New listeners on each bind so that a recycled row's button and label act on the
	    		// current position, not the row it was first built for.
	    		holder.jiaofeibt.setOnClickListener(new lvButtonListener(position));
	    		holder.qujianlabel.setOnClickListener(new showRange(position));
				
			}
			catch(Exception e) {

				e.printStackTrace();
			}
			
            return convertView;
		}
		
		
		
		
	}

	/**
	 * Data for the room whose pay button was tapped. onClick sets these fields before the worker
	 * thread starts, and the thread reads them.
	 */
	float ttheji=0;
	String ttroomidnumber="";
	String roomid="";
	String qujian="";
	String mianji="";
	String biaozhun="";
	String ids;
	class lvButtonListener implements View.OnClickListener{
		private int position;
		lvButtonListener(int pos) {
			position=pos;
		}
		public void onClick(View v) {
			
			try {
				
				// The entry exists because getView stores it just before it attaches this listener
				// for the same position.
				Map ttmap=hashMap.get(position);

				ttheji=(Float) ttmap.get("allfee");
				// Zero or a negative balance means nothing is owed: the user sees a toast and no
				// order is sent.
				if(ttheji<=0){
					Toast.makeText(WuyefeiPdsActivity.this, "该房间暂不欠费", Toast.LENGTH_SHORT).show();
				}
				else{

					ttroomidnumber=ttmap.get("roomidnumber").toString();
					roomid=ttmap.get("roomid").toString();
					qujian=ttmap.get("qujian").toString();
					mianji=ttmap.get("mianji").toString();
					biaozhun=ttmap.get("biaozhun").toString();
					
					ids=ttmap.get("ids").toString();
					
					alertFlag=0;
					myDialog.show();
					new Thread(){
						public void run() {
							Looper.prepare();
							
							try {
								
				    			// The amount is sent as the Float's string form, e.g. 256.5f
				    			// becomes "256.5".
				    			jiaofei(ttroomidnumber,ids,""+ttheji);
				    			
								// Skipped if Back closed the loading dialog while the order
								// request was running.
								if(alertFlag==0){
									h.sendEmptyMessage(1);
								}
								
							} catch (Exception e) {
								
								e.printStackTrace();
							}
							
							 
						}
					}.start();
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
    }
	class showRange implements View.OnClickListener{
		private int position;
		showRange(int pos) {
			position=pos;
		}
		public void onClick(View v) {
			try {
				// feerange holds the periods separated by ";", e.g. "a;b" gives two dialog lines.
				// Tapping an item or OK only closes the dialog.
				String mList[]= hashMap.get(position).get("qujian").toString().split(";");
				
				AlertDialog.Builder listDia = new AlertDialog.Builder(WuyefeiPdsActivity.this);
				listDia.setTitle("欠费区间详情");
				
				listDia.setItems(mList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				listDia.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				listDia.create().show();
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
    }
	
	/**
	 * Child views of one inflated row, stored in the row's tag by getView.
	 */
	public final class ViewHolder {        
		public TextView name=null;
		public TextView room_size=null;
		public TextView cost_level=null;
		public TextView cost_savings=null;
		public TextView qujian=null;
		

		public Button jiaofeibt=null;
		public LinearLayout qujianlabel=null;
	}
	public final class ViewHolder1 {        
		public TextView text;
	}
}
