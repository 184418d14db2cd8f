/*
 * Shows the logged-in user's parking spots with their unpaid fees in a list and creates a payment
 * order for a chosen spot. initData clears the list, shows a loading dialog and runs getList on a
 * worker thread; getList POSTs DES-encrypted user and project ids read from the "user"
 * SharedPreferences and leaves the raw reply in the shared field result. Message 0 on
 * messageHandler then parses result into list and refreshes MyAdapter. getView records each shown
 * row's values in hashMap by position, which the row's pay button and range label read. The pay
 * button runs jiaofei on a worker thread, and message 1 turns the order reply into extras for
 * PayPdsPkfActivity.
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

public class ParkingFeeActivity extends Activity {
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives while the activity
	 * exists.
	 */
	private myBroadcastReceiver receiver;
	private IntentFilter filter;
	String ids;
	public int position=0;
	/**
	 * Keyed by list position and filled by getView, so only rows that have been displayed have an
	 * entry; lvButtonListener and showRange look their data up here.
	 */
	Map<Integer, Map> hashMap = new HashMap<Integer, Map>();
	private MyAdapter adapter=null;
	String flag="-1";
	String url="";
	/**
	 * Loading dialog shown before each request and dismissed in the finally block of getList and
	 * jiaofei.
	 */
	Dialog myDialog = null;    
	private int MaxDateNum=0;
    private int page=1;
    private int pageSize=0;
    private boolean reload=false;
    ListView lv=null;
    /**
     * Stays 0 while a request runs; pressing Back on the loading dialog sets it to 1, and the
     * worker then skips sending its result message.
     */
    int alertFlag=0;
    int status=0;
    int id=0;
    
    /**
     * Raw response body shared by both requests: the worker thread writes it, and messageHandler
     * reads it once the worker posts its message.
     */
    String result="";
    private AsyncHandler handler=new AsyncHandler();
    
    
    /**
     * Rows of the latest list reply; cleared by initData and appended to only in message 0.
     */
    List<JSONObject> list=new ArrayList<JSONObject>();
    
    int user_id=0;
    int class_id=0;
    
    String book_name="";
    String result1="";
    
    TextView titleTV=null;
    String title="";
    
    EditText text=null;
    /**
     * Built as a field during activity construction, so handleMessage runs on the main thread;
     * what 0 means the list reply is ready, what 1 means the order reply is ready.
     */
    Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				try{
					JSONObject jsonobj=new JSONObject(result);
					// An empty string under "result" adds no rows; an array, even an empty one, is
					// copied row by row. Invalid JSON throws before notifyDataSetChanged, so the
					// list stays as cleared by initData.
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num=jsonarray.length();
						for(int i=0;i<num;i++){
							list.add(jsonarray.getJSONObject(i));
						}
					}
					adapter.notifyDataSetChanged();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 1: 
				try{
					System.out.println("resulttttttttt="+result);
					JSONObject jsonobj=new JSONObject(result);
					// On success the server's field names are renamed to the keys
					// PayPdsPkfActivity reads, e.g. goods_id becomes prodid, order_amount becomes
					// tranam and order_no becomes payid.
					if(jsonobj.getString("success").equals("1"))
					{
						// 启动网关支付
						Intent intent=new Intent(ParkingFeeActivity.this,PayPdsPkfActivity.class);
						intent.putExtra("order_id",jsonobj.getString("order_id"));
						intent.putExtra("serial",jsonobj.getString("serial"));
						intent.putExtra("prodid",jsonobj.getString("goods_id"));
						intent.putExtra("prodna",jsonobj.getString("goods_name"));
						intent.putExtra("ordertm",jsonobj.getString("create_time"));
						intent.putExtra("tranam",jsonobj.getString("order_amount"));
						intent.putExtra("payid",jsonobj.getString("order_no"));
						startActivity(intent);
					}
					else
					{
						// Any other success value shows the server's own msg text.
						Toast.makeText(ParkingFeeActivity.this,jsonobj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					e.printStackTrace();
					// Reached when the reply is not JSON or lacks one of the fields read above.
					Toast.makeText(ParkingFeeActivity.this, "缴费失败，数据库格式返回错误", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

	};
	float ttheji=0.0f;
	String ttroomidnumber="";
	String roomid="";
	String qujian="";
	String mianji="";
	String biaozhun="";

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parkingfeelist);        
        
        receiver = new myBroadcastReceiver();  
        // The action string must match the sender's exactly; onReceive checks the same string
        // again.
        filter = new IntentFilter("refreshorderinfo1");  // 只有持有相同的action的接受者才能收到这个广播
        registerReceiver(receiver, filter);
        
        // Base address; endpoint file names are appended directly, so the resource must already
        // end with the path separator.
        url=(String)getResources().getText(R.string.url);
		
        // InitView has to run before initData, because initData uses adapter and myDialog.
        InitView();
        initData();
        
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a "success" pay_result reloads the list; "fail" and "cancel" leave the screen
		// unchanged.
		if (data!=null) {
			String str=data.getExtras().getString("pay_result");
			if(str.equalsIgnoreCase("success")){
				Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show();
				status=1;
				initData();
			}else if(str.equalsIgnoreCase("fail")){
			}else if(str.equalsIgnoreCase("cancel")){
			}
		}
	}
	private void InitView() {
		lv=(ListView)findViewById(R.id.my_list);
		adapter=new ParkingFeeActivity.MyAdapter(this);
		lv.setAdapter(adapter);
		myDialog= new Dialog(this,R.style.Transparent1);
		// Back closes the dialog and marks the running request as cancelled; returning false
		// leaves the key to the dialog's normal handling.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					myDialog.dismiss();
					alertFlag=1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		// Zero turns off the dialog's window animations.
		myDialog.getWindow().setWindowAnimations(0);
		
	}
	
	/**
	 * Must be called on the main thread, since it touches the adapter and the dialog; it also
	 * resets the selected total and address before reloading.
	 */
	public void initData(){
		list.clear();
		adapter.notifyDataSetChanged();
		ttheji=0;
		ttroomidnumber="";
		alertFlag=0;
        myDialog.show();
        new Thread() {
        	@Override
        	 public void run() {
        		// Gives the worker a Looper, which it never runs; replies reach the main thread
        		// through messageHandler.
        		Looper.prepare();
        		getList();
        		// If the user pressed Back during the request, no message is sent and the list
        		// stays empty.
        		if(alertFlag==0)
					messageHandler.sendEmptyMessage(0);
        	 }
        	}.start();
    }

	

	
	protected void getList() {
		reload=true;
		HttpURLConnection connection = null;
		OutputStream outputStream=null;
		DataOutputStream dataOutputStream=null;
		InputStream inputStream=null;
		InputStreamReader inputStreamReader=null;
		BufferedReader reader=null;
		URL url0 =null;
		try {
			url0 = new URL(url+"getparkinglist.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}		
		if(url!=null){
			result = "";
		    try {		
		    	connection = (HttpURLConnection) url0.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setConnectTimeout(30*1000);
				connection.setReadTimeout(30*1000);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);				
				connection.setInstanceFollowRedirects(true);
				connection.connect();
				outputStream= connection.getOutputStream();
				dataOutputStream=new DataOutputStream(outputStream);
				// Each value is read from preferences ("" when absent), encrypted with DESCoder
				// and then URL-encoded, so reserved characters in the encrypted text survive form
				// decoding.
				String params="id="+URLEncoder.encode(DESCoder.encrypt(getData("id")+""),"UTF-8")+"&project_id="+URLEncoder.encode(DESCoder.encrypt(getData("project_id")+""),"UTF-8");
				
				System.out.println(url0+"?"+params);
				System.out.println("testssss="+DESCoder.encrypt(book_name+""));
				
				// writeBytes keeps only the low byte of each char, which is enough because
				// URLEncoder output is plain ASCII.
				dataOutputStream.writeBytes(params);				
				dataOutputStream.flush();
				
            	// A status other than 200 leaves result empty, which message 0 then fails to
            	// parse.
            	if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {            	
            		inputStream = connection.getInputStream();
            		inputStreamReader = new InputStreamReader(inputStream,"UTF-8");
					reader = new BufferedReader(inputStreamReader); 
					String tempLine ="";
					while ((tempLine = reader.readLine()) != null) {
						// Lines are trimmed and joined with no separator, which JSON parsing
						// tolerates.
						result += tempLine.trim();
					}
					
					
					System.out.println("result=="+result);
					// Strips a leading byte order mark, which would otherwise make JSONObject
					// reject the body.
					if(result!=null && result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
            	}
            	else{

            	}
			}  catch (Exception e) {				
				e.printStackTrace();	             
				
			}  finally{
				// Runs on success and on failure, so the loading dialog always closes once the
				// request ends.
				myDialog.dismiss();
				try {
					reload=false;
					if (dataOutputStream != null)
					{
						dataOutputStream.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (reader != null)
					{
						reader.close();
					}
					if (inputStreamReader != null)
					{
						inputStreamReader.close();
					}
					if (inputStream != null)
					{
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				connection.disconnect();
			}
		}
		
		
 	}
	
	
	/**
	 * Creates an order for one parking fee: the amount goes into payable_amount, real_amount,
	 * order_amount and goods_price, the fee ids go into postscript, and the name and mobile number
	 * come from preferences.
	 */
	protected void jiaofei(String ttroomidnumber,String ids,String ttheji) {
		reload=true;
		HttpURLConnection connection = null;
		OutputStream outputStream=null;
		DataOutputStream dataOutputStream=null;
		InputStream inputStream=null;
		InputStreamReader inputStreamReader=null;
		BufferedReader reader=null;
		URL url0 =null;
		try {
			url0 = new URL(url+"addorderparkingfee.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}	
		if(url!=null){
			result = "";
		    try {		
		    	connection = (HttpURLConnection) url0.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setConnectTimeout(30*1000);
				connection.setReadTimeout(30*1000);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);				
				connection.setInstanceFollowRedirects(true);
				connection.connect();
				outputStream= connection.getOutputStream();
				dataOutputStream=new DataOutputStream(outputStream);
				String params="project_id="+URLEncoder.encode(DESCoder.encrypt(getData("project_id")+""),"UTF-8")+"&user_id=" +URLEncoder.encode(DESCoder.encrypt(getData("id") +""),"UTF-8") 
            	 		           + "&pay_type="+URLEncoder.encode(DESCoder.encrypt("2"),"UTF-8")
            	 		           + "&status="+URLEncoder.encode(DESCoder.encrypt("0"),"UTF-8") + "&accept_name=" +URLEncoder.encode(DESCoder.encrypt(getData("name") +""),"UTF-8")
                                   + "&telphone=" + URLEncoder.encode(DESCoder.encrypt( getData("mobile")+""),"UTF-8")    
                                   + "&address=" +URLEncoder.encode(DESCoder.encrypt(ttroomidnumber+""),"UTF-8")
            	 		           + "&payable_amount=" +URLEncoder.encode (DESCoder.encrypt(ttheji+""),"UTF-8") + "&real_amount=" + URLEncoder.encode(DESCoder.encrypt(ttheji+""),"UTF-8") ;

				// The three parameter strings are joined into one body, so params1 and params2
				// each begin with "&".
				String params1 = "&order_amount="+URLEncoder.encode(DESCoder.encrypt(ttheji+""),"UTF-8")+"&postscript="+URLEncoder.encode(DESCoder.encrypt(ids+""),"UTF-8");
            	String params2="&goods_num="+URLEncoder.encode(DESCoder.encrypt(1+""),"UTF-8")
            			+"&goods_name="+URLEncoder.encode(DESCoder.encrypt("停车费"),"UTF-8")
        	 		    + "&goods_no="+URLEncoder.encode(DESCoder.encrypt("2"),"UTF-8")
        	 		    + "&product_name="+URLEncoder.encode(DESCoder.encrypt("停车费"),"UTF-8")
        	 		    + "&product_value="+URLEncoder.encode(DESCoder.encrypt(""),"UTF-8")
        	 		    + "&goods_id="+URLEncoder.encode(DESCoder.encrypt("2"),"UTF-8")
        	 		    + "&product_id="+URLEncoder.encode(DESCoder.encrypt("2"),"UTF-8")
        	 		    + "&goods_price="+URLEncoder.encode(DESCoder.encrypt(ttheji+""),"UTF-8");
				System.out.println(url0+"?"+params+params1+params2);
				
				dataOutputStream.writeBytes(params+params1+params2);				
				
				dataOutputStream.flush();
				
            	if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {            	
            		inputStream = connection.getInputStream();
            		inputStreamReader = new InputStreamReader(inputStream,"UTF-8");
					reader = new BufferedReader(inputStreamReader); 
					String tempLine ="";
					while ((tempLine = reader.readLine()) != null) {
						result += tempLine.trim();
					}
					
					
					// The reply is handled as in getList: lines joined and a byte order mark
					// removed before message 1 parses it.
					System.out.println("result=="+result);
					if(result!=null && result.startsWith("\uFEFF")){
						result = result.substring(1);
					}
            	}
            	else{

            	}
			}  catch (Exception e) {				
				e.printStackTrace();	             
				
			}  finally{
				myDialog.dismiss();
				try {
					reload=false;
					if (dataOutputStream != null)
					{
						dataOutputStream.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (reader != null)
					{
						reader.close();
					}
					if (inputStreamReader != null)
					{
						inputStreamReader.close();
					}
					if (inputStream != null)
					{
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				connection.disconnect();
			}
		}
		
 	}

	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }
	//广播接受者
    private class myBroadcastReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with the expected action clears the old reply and reloads the list
			// through initData.
			if(intent.getAction().equals("refreshorderinfo1"))
			{	
				result ="";
				status=1;
        		// 如果直接在主线程里面加载的话影响界面的反应速度
        		// 加入是一个需要网络加载的操作如果采用以下的这种格式来做的话就会影响到界面的反应速度
        		// 所以在这要采用异步来做
        		// 因为要操作的都是界面上的转动的东西所以方法也都是需要用消息通知的方法来做
        		initData();
			}
		}
	   }
	
	private void saveData(String name, String data) {
    	// Saved values and getData below share the "user" preferences file, the same store the
    	// request parameters are read from.
    	SharedPreferences preferences=getSharedPreferences("user", MODE_PRIVATE);
    	SharedPreferences.Editor editor =preferences.edit();
    	editor.putString(name, data);
    	editor.commit();
    }
	private String getData(String name) {
		SharedPreferences preferences=getSharedPreferences("user", MODE_PRIVATE); 
		// Returns "" for a missing key, which is then encrypted and sent as is.
		return preferences.getString(name, "");
	}
	
	public void toback(View v){
		// Closes the activity.
		finish();
	}
	
	//声明控件集合 
    public final class ViewHolder{
    	public TextView name=null;
    	public TextView parkingtype=null;
    	public TextView carno=null;
    	public TextView cost_savings =null;
    	public TextView qujian=null;
    	public Button jiaofeibt =null;
    	public LinearLayout qujianlabel = null;
	}
    
	// 继承BaseAdapter
    private class MyAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
		public MyAdapter(Context context){
		mInflater = LayoutInflater.from(context);  
	    }
		public int getCount() {
		// The row count follows list, so notifyDataSetChanged after list changes is enough to
		// redraw.
		return list.size();
		}	
		public Object getItem(int arg0) {
		return null;
		}
		public long getItemId(int arg0) {
		return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates the layout and stores its holder as the view's tag; a recycled
			// row reuses that holder.
			if(convertView==null)
			{
					holder=new ViewHolder();
					convertView=mInflater.inflate(R.layout.parkingfeelist_item, null);
					holder.name=(TextView)convertView.findViewById(R.id.name);
					holder.cost_savings=(TextView)convertView.findViewById(R.id.cost_savings);
					holder.parkingtype = (TextView)convertView.findViewById(R.id.parking_type);
					holder.carno = (TextView)convertView.findViewById(R.id.carno);
					holder.qujian=(TextView)convertView.findViewById(R.id.qujian);
					holder.jiaofeibt=(Button) convertView.findViewById(R.id.jiaofeibt);
					holder.qujianlabel=(LinearLayout)convertView.findViewById(R.id.qujianlabel);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}
			try{
				
				JSONObject jsonobj2=list.get(position);
				// The title joins area, spot number and the address in brackets.
				holder.name.setText(jsonobj2.getString("area")+jsonobj2.getString("parking_no")+"号"+"["+jsonobj2.getString("parking_address")+"]");
				
				// A non-numeric allfee throws here and is caught below, so no hashMap entry is
				// written and the row keeps whatever the recycled view showed.
				float allfee_n= Float.parseFloat(jsonobj2.getString("allfee"));
				String parking_type = jsonobj2.getString("parking_type");
				String carno = jsonobj2.getString("carno");

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("allfee", allfee_n);
                map.put("parking_type", parking_type);
                map.put("carno", carno);
                map.put("ids", jsonobj2.getString("ids"));
                map.put("parkingid", jsonobj2.getString("id"));
                map.put("qujian", jsonobj2.getString("feerange"));
                // Rewritten each time the row is bound, so the entry always matches the latest
                // list contents for that position.
                hashMap.put(position, map);
				holder.cost_savings.setText(jsonobj2.getString("allfee")+"元");
				holder.qujian.setText(jsonobj2.getString("feerange"));
				holder.parkingtype.setText(parking_type);
				holder.carno.setText(carno);
				
				// New listeners are attached on every bind so that a recycled row acts on its
				// current position.
				holder.jiaofeibt.setOnClickListener(new lvButtonListener(position));
				holder.qujianlabel.setOnClickListener(new showRange(position));
			}catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
         

	 //声明控件集合 
    public final class ViewHolder1{
        public TextView text = null;      
	}
	
	
	class showRange implements android.view.View.OnClickListener {
        private int position;

        showRange(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {

            try {
                // feerange is split on ";" and each piece becomes one dialog item, e.g. "a;b"
                // gives two lines; a position with no hashMap entry throws and is caught below.
                final String[] mList = ((String) hashMap.get(position).get("qujian")).split(";");
                AlertDialog.Builder listDia =new AlertDialog.Builder (ParkingFeeActivity.this);
                listDia.setTitle("欠费区间详情");
                // Tapping an item or the button only closes the dialog.
                listDia.setItems(mList, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    }
                });
                listDia.setPositiveButton("确定",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which){
                    }
                });
                listDia.create().show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    class lvButtonListener implements android.view.View.OnClickListener{
        private int position;           
        lvButtonListener(int pos) {            	
        	position = pos;
		}
        public void onClick(View v) {
            try {
                Map ttmap = hashMap.get(position);
                // allfee was stored as a boxed float in getView, so the cast to Float matches.
                ttheji= (Float) ttmap.get("allfee");
                // A total of zero or less shows a toast and creates no order.
                if(ttheji<=0){ 
                    Toast.makeText(ParkingFeeActivity.this,"该房间暂不欠费",Toast.LENGTH_SHORT).show();
                    return ;
                }
                
                // The selected row's values are copied into activity fields, from which the worker
                // thread reads ids and ttheji.
                roomid    = ttmap.get("parkingid").toString();
                qujian = ttmap.get("qujian").toString();
                mianji    = ttmap.get("parking_type").toString();
                biaozhun  = ttmap.get("carno").toString();
                ids=ttmap.get("ids").toString();
                
                alertFlag=0;
                myDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            // The amount is sent as Java's float text, e.g. 120.5f becomes
                            // "120.5".
                            jiaofei(ttroomidnumber,ids,""+ttheji);
                            // As with the list request, cancelling with Back stops the order reply
                            // from being handled.
                            if(alertFlag==0) 
                                messageHandler.sendEmptyMessage(1);
                            }catch(Exception e){
                                 e.printStackTrace();
                            }
                    }
                }.start();  
            }catch(Exception e){
                 e.printStackTrace();
            }
		}	
	}
}
