/*
 * Lists the rooms of the stored user and project with their unpaid fees, and starts a UnionPay
 * payment for a chosen room. initData shows a waiting dialog and runs getList on a worker thread.
 * The worker stores the server reply in the shared result field and posts message 0 to h, which
 * parses it into list on the main thread for MyAdapter. getView stores each row's values in
 * hashMap. The pay button reads that map into shared fields, runs jiaofei on another worker and
 * posts message 1, so h can pass the returned tn to the payment activity. A "success" result in
 * onActivityResult reloads the list.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
import cn.drarefen.LivableTownCPS.tools.DESCoder;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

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

public class WuyefeiActivity extends Activity {
	public int position=0;
	String flag="-1";
	String url="";
	Dialog myDialog=null;
	private int MaxDateNum=0;
	private int page=1;
	private int pageSize=0;
	private boolean reload=false;
	ListView lv=null;
	/**
	 * The back-key listener on myDialog sets this to 1, and each worker checks it after its
	 * request, so a request the user backed out of posts no message to h.
	 */
	int alertFlag=0;//1:取消按钮
	int status = 0;//0:待付款,1:已支付
	int id = 0;
	/**
	 * Raw response body shared by both requests: a worker thread writes it and h reads it on the
	 * main thread, so one request's reply replaces the other's.
	 */
	String result="";
	/**
	 * Filled by getView for each bound position; the button and range listeners read their row
	 * from it.
	 */
	Map<Integer,Map> hashMap=new HashMap<Integer, Map>();
	private AsyncHandler handler = new AsyncHandler();
	List<JSONObject> list = new ArrayList<JSONObject>();
	int user_id = 0;
	int class_id = 0;
	String book_name = "";
	String result1 = "";
	TextView titleTV = null;
	String title = "";
	EditText text=null;
	private MyAdapter adapter=null;
	/** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.wuyefeilist);  
        // Base address; each request appends an endpoint name such as "payfee.php" to it.
        url = (String) getResources().getText(R.string.url);
        InitView();
        initData();
    }  
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a "success" pay_result acts: it sets status to 1 and reloads through initData.
		// "fail" and "cancel" fall through with no action.
		if (data != null) {
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show();
				status = 1;
				initData();
			} else if (str.equalsIgnoreCase("fail")) {

			} else if (str.equalsIgnoreCase("cancel")) {

			}
		}
	}
	/**
	 * Must run before initData, which uses adapter and myDialog.
	 */
	private void InitView(){
		lv=(ListView) findViewById(R.id.my_list);  
		
			adapter=new MyAdapter(this);   
			lv.setAdapter(adapter);
        //创建等待Dialog
		myDialog = new Dialog(WuyefeiActivity.this, R.style.Transparent1);
		// Returning false leaves the key event unconsumed after the dialog is dismissed and
		// alertFlag is set.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					myDialog.dismiss();
					alertFlag=1;
				}
				return false;
			}
		});
        myDialog.setContentView(R.layout.dialog);
        final Window mWindow = myDialog.getWindow();
        mWindow.setWindowAnimations(0);
	}
	/**
	 * The list is cleared and the adapter notified before the request, so old rows vanish while
	 * the dialog shows. The selected-row amount and room number are also reset.
	 */
	public void initData(){
		list.clear();
		adapter.notifyDataSetChanged();
		ttheji=0;
		ttroomidnumber ="";
		alertFlag=0;
		myDialog.show();
		//执行线程
		(new Thread(){
            @Override
            public void run() {            
				Looper.prepare();
				getList();
				// Skips the message when the user dismissed the dialog with back during the
				// request.
				if(alertFlag == 0){
					h.sendEmptyMessage(0);
				}
            }
        }).start();
	}
	/**
	 * Amount and room number of the row whose pay button was pressed last; lvButtonListener sets
	 * them and jiaofei sends them.
	 */
	float ttheji = 0;
	String ttroomidnumber = ""; 
	/**
	 * POSTs the stored id and project_id, each DES-encrypted and then URL-encoded, and collects
	 * the reply into result. On a non-200 response or an exception, result stays "".
	 */
	protected void getList(){
		reload = true;
		URL urlObj =null; 
		try {
			urlObj = new URL(url + "getwuyefeiroomlist1.php");
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		
		HttpURLConnection urlConn=null;
		OutputStream out=null;
		DataOutputStream data = null;
		InputStream in=null;
		InputStreamReader din=null;
		BufferedReader bin=null;
		if(url!=null){
			result="";
			try {
				urlConn= (HttpURLConnection)urlObj.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true); 
				urlConn.setConnectTimeout(30000);   
				urlConn.setReadTimeout(30000); 
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out  = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// getData gives "" for a missing key, so an empty string is encrypted and sent in
				// that case.
				String para="id="+ URLEncoder.encode(DESCoder.encrypt(getData("id")+""),"UTF-8")
				+"&project_id="+ URLEncoder.encode(DESCoder.encrypt(getData("project_id")+""),"UTF-8");
				System.out.println(urlObj+"?"+para);
				System.out.println("testssss="+DESCoder.encrypt(book_name));
				data.writeBytes(para);
				data.flush();
				if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
					in = urlConn.getInputStream();
					din = new InputStreamReader(in, "utf-8");
					bin= new BufferedReader(din);
					String line="";         
					while ((line = bin.readLine()) != null) {
				        // Each line is trimmed and joined with no separator, so line breaks in the
				        // reply are lost.
				        result += line.trim();
				    }
					System.out.println("result=="+result);
					// Drops a leading byte-order mark so that JSONObject can parse the text in h.
					if(result!=null && result.startsWith("\ufeff"))
					{
						result = result.substring(1);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The dialog is dismissed on every path out of the request, whether it succeeded
				// or threw.
				myDialog.dismiss();
				try {
					reload = false;
					if(data!=null)
					{
						data.close(); 
					}
					if(out!=null)
					{
						out.close(); 
					}
					if(bin!=null)
					{
						bin.close();
					}
					if(din!=null)
					{
						din.close();
					}
					if(in!=null)
					{
						in.close(); 
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
		
	}
	/**
	 * Same POST and read steps as getList, sent to payfee.php with five encrypted fields. The
	 * row's ids value goes out as reqReserved, and the reply again lands in result.
	 */
	protected void jiaofei(String roomidnumber,String ids,String money){
		reload = true;
		URL urlObj =null; 
		try {
			urlObj = new URL(url + "payfee.php");
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		
		HttpURLConnection urlConn=null;
		OutputStream out=null;
		DataOutputStream data = null;
		InputStream in=null;
		InputStreamReader din=null;
		BufferedReader bin=null;
		if(url!=null){
			result="";
			try {
				urlConn= (HttpURLConnection)urlObj.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true); 
				urlConn.setConnectTimeout(30000);   
				urlConn.setReadTimeout(30000); 
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out  = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				
				// money comes from ttheji + "", so a fee of 120.5f is sent as the encrypted text
				// "120.5".
				String para="roomidnumber="+ URLEncoder.encode(DESCoder.encrypt(roomidnumber),"UTF-8")
				     +"&order_amount="+ URLEncoder.encode(DESCoder.encrypt(money),"UTF-8")
				     +"&user_id="+ URLEncoder.encode(DESCoder.encrypt(getData("id")+""),"UTF-8")
				     +"&reqReserved="+ URLEncoder.encode(DESCoder.encrypt(ids),"UTF-8")
				     +"&project_id="+ URLEncoder.encode(DESCoder.encrypt(getData("project_id")+""),"UTF-8");
				System.out.println(urlObj+"?"+para);
				data.writeBytes(para);
				data.flush();
				if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
					in = urlConn.getInputStream();
					din = new InputStreamReader(in, "utf-8");
					bin= new BufferedReader(din);
					String line="";         
					while ((line = bin.readLine()) != null) {
				        result += line.trim();
				    }
					System.out.println("result=="+result);
					if(result!=null && result.startsWith("\ufeff"))
					{
						result = result.substring(1);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				myDialog.dismiss();
				try {
					reload = false;
					if(data!=null)
					{
						data.close(); 
					}
					if(out!=null)
					{
						out.close(); 
					}
					if(bin!=null)
					{
						bin.close();
					}
					if(din!=null)
					{
						din.close();
					}
					if(in!=null)
					{
						in.close(); 
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
		
	}
	/**
	 * Created on the main thread, so handleMessage runs there. It reads the result string that the
	 * worker left before posting.
	 */
	Handler h=new Handler(){
		public void handleMessage(Message m){
			switch (m.what) {
			case 0:
				try {
					JSONObject jsonobj = new JSONObject(result);
					// A "result" value of "" means no rows and skips the array. A missing key
					// throws, and the catch leaves list empty.
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray= jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for(int i=0;i<num;i++){
							// Appends to list, which initData cleared before the request.
							list.add(jsonarray.getJSONObject(i));
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1: 
				try {
					System.out.println("resulttttttttt="+result);
					JSONObject jsonobj = new JSONObject(result);
					// On "1", the tn from the reply goes to the UnionPay helper, and its outcome
					// comes back through onActivityResult.
					if (jsonobj.getString("success").equals("1")) {
						String tn = jsonobj.getString("tn");
						UPPayAssistEx.startPayByJAR(WuyefeiActivity.this, PayActivity.class, null, null, tn, "00");
					}else{
						// Any other success value shows the server's msg text.
						Toast.makeText(WuyefeiActivity.this, jsonobj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Reached when the reply is not JSON or lacks the keys read above, for example
					// when result stayed "" after a failed request.
					Toast.makeText(WuyefeiActivity.this, "缴费失败，数据库格式返回错误", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	/**
	 * Stores a string in the private "user" preferences. commit writes it synchronously.
	 */
	private void saveData(String key, String value)
    {
        // 活动模式为Context.MODE_PRIVATE
        SharedPreferences preferences =
            getSharedPreferences("user", Activity.MODE_PRIVATE);
        // 使用getSharedPreferences函数获得Preferences对象，以“user”作为配置文件的名字
        // 将所需要的字符串存储到Preferences中
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();//提交修改
    }
    
    // 从Share Preferences中更具标记读取数据
    private String getData(String key)
    {
        SharedPreferences preferences =
            getSharedPreferences("user", Activity.MODE_PRIVATE);
        return preferences.getString(key, "");
    }
    public void toback(View v) {
		finish();
	}
	/**
	 * Row count follows list. getItem and getItemId return fixed placeholders, so rows are reached
	 * by position through list and hashMap.
	 */
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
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
		 * A recycled row reuses its ViewHolder. Each bind rebuilds the hashMap entry and attaches
		 * fresh listeners for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
 			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wuyefeilist_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.cost_savings = (TextView) convertView.findViewById(R.id.cost_savings);
				holder.room_size = (TextView) convertView.findViewById(R.id.room_size);
				holder.cost_level = (TextView) convertView.findViewById(R.id.cost_level);
				holder.qujian = (TextView) convertView.findViewById(R.id.qujian);
				holder.jiaofeibt = (Button) convertView.findViewById(R.id.jiaofeibt);
				holder.qujianlabel = (LinearLayout) convertView.findViewById(R.id.qujianlabel);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject jsonobj2 = list.get(position);
				// With building_no "3", floor_no "5" and room_no "02", the label reads "35层02号".
				holder.name.setText(jsonobj2.getString("building_no")+jsonobj2.getString("floor_no")+"层"+jsonobj2.getString("room_no")+"号");
				// A non-numeric fee, size or rate throws here. The catch then leaves this row's
				// other views showing whatever a recycled view held, and no map entry is stored.
				float allfee_n=Float.parseFloat(jsonobj2.getString("allfee"));
				float room_size_n=Float.parseFloat(jsonobj2.getString("room_size"));
				float cost_level=Float.parseFloat(jsonobj2.getString("cost_level"));
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("allfee", allfee_n);
				// Monthly amount is rate times area, for example 2.5 × 80 gives 200.0.
				map.put("meiyue", cost_level*room_size_n);
				map.put("mianji", room_size_n);
				map.put("biaozhun", cost_level);
				map.put("ids", jsonobj2.getString("ids"));
				map.put("roomidnumber", jsonobj2.getString("roomidnumber"));
				map.put("roomid", jsonobj2.getString("id"));
				map.put("qujian", jsonobj2.getString("feerange"));
				hashMap.put(position, map);
				holder.cost_savings.setText(jsonobj2.getString("allfee")+"元");
				holder.qujian.setText(jsonobj2.getString("feerange"));
				// Shown in float form, so a size of "80" appears as "80.0".
				holder.room_size.setText(""+room_size_n);
				holder.cost_level.setText(cost_level+"元/平方");
				holder.jiaofeibt.setOnClickListener(new lvButtonListener(position));
				holder.qujianlabel.setOnClickListener(new showRange(position));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
	/**
	 * Caches one row's views so that a recycled row skips its findViewById calls.
	 */
	public final class ViewHolder {
		public TextView name = null;
		public TextView room_size = null;
		public TextView cost_level = null;
		public TextView cost_savings = null;
		public TextView qujian = null;
		public Button jiaofeibt = null;
		public LinearLayout qujianlabel = null;
		
	} 
	public final class ViewHolder1 {
		public TextView text;
		
	} 
	/**
	 * Relies on getView having stored hashMap for this position. A missing entry throws inside
	 * onClick, and the catch stops the payment from starting.
	 */
	class lvButtonListener implements View.OnClickListener {
		private int position;
		lvButtonListener(int pos) {
			position = pos;
		}
		public void onClick(View v) {
			try {
				Map ttmap=hashMap.get(position);
				 // The cast works because getView boxed allfee as a Float.
				 ttheji=(Float)ttmap.get("allfee");
				 ttroomidnumber=ttmap.get("roomidnumber").toString();
				 roomid=ttmap.get("roomid").toString();
				 qujian=ttmap.get("qujian").toString();
				 mianji=ttmap.get("mianji").toString();
				 biaozhun=ttmap.get("biaozhun").toString();
				 ids=ttmap.get("ids").toString();
				alertFlag=0;
				myDialog.show();
				//执行线程
				(new Thread(){
		            @Override
		            public void run() {
		            	Looper.prepare();
						try {
							jiaofei(ttroomidnumber,ids,ttheji+"");
							if(alertFlag == 0){
								h.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
		        }).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Selected-row details copied from hashMap by lvButtonListener.
	 */
	String mianji="";
	String biaozhun="";
	String qujian="";
	String ids;
	String roomid="";
	/**
	 * Splits the row's fee-range text on ";" into dialog items, so "a;b" shows two lines. Tapping
	 * an item or the button only closes the dialog.
	 */
	class showRange implements View.OnClickListener {
		private int position;
		showRange(int pos) {
			position = pos;
		}
		public void onClick(View v) {
			try {
				
				String[] mList = ((String) hashMap.get(position).get("qujian")).split(";");  
				AlertDialog.Builder listDia  = new AlertDialog.Builder(WuyefeiActivity.this);  
				listDia.setTitle("欠费区间详情");  
				listDia.setItems(mList, new DialogInterface.OnClickListener(){  
					public void onClick(DialogInterface dialog, int which) {  
					   }  
				});  
				listDia.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					  
					}
				});
				listDia.create().show(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
