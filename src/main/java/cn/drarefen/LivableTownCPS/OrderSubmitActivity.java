/*
 * Shows an order confirmation screen for one product, lets the user change the quantity, payment
 * type and delivery address, then posts the order to a server. Product details come from Intent
 * extras and buyer details from the "user" shared preferences. Addresses are fetched by getaddress
 * on a worker thread and listed by MyAdapter inside a right-hand SlidingMenu; orders are sent by
 * ordersubmit on another worker thread. Each worker stores its raw response in the shared field
 * result or result1, then posts to Handler h, which parses it on the main thread. A loading Dialog
 * from InitView is shown before each request and dismissed in each request's finally block, and
 * every POST parameter is DES-encrypted by DESCoder and then URL-encoded.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
import cn.drarefen.LivableTownCPS.tools.CallbackImp;
import cn.drarefen.LivableTownCPS.tools.DESCoder;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSubmitActivity extends Activity {
	/**
	 * Built in onCreate before the list is attached; Handler h calls notifyDataSetChanged on it,
	 * so h must not receive message 2 before onCreate has run that far.
	 */
	private MyAdapter adapter = null;
	String url = "";
	Dialog myDialog = null;
	private boolean reload = false;
	ListView lv = null;
	/**
	 * Address strings shown in the side menu; rebuilt by message 2 and read by both MyAdapter and
	 * the item click listener.
	 */
	List<String> list = new ArrayList<String>();
	/**
	 * Set to 1 when back is pressed on the loading dialog; the address worker only posts message 2
	 * while this is still 0.
	 */
	int alertFlag = 0;
	/**
	 * Raw address response written by the worker thread in getaddress and parsed by message 2;
	 * getaddress only replaces it on HTTP 200, so any other status leaves the previous text here.
	 */
	String result = "";
	/**
	 * Raw order response; ordersubmit clears it first, so a failed request leaves "" and message 1
	 * falls into the failure toast.
	 */
	String result1 = "";
	int user_id = 0;
	int project_id = 0;
	RadioGroup group = null;
	int goods_id = 0;
	/**
	 * Quantity, kept between 1 and store_nums by jia and jian.
	 */
	int goods_num = 1;
	String goods_name = "";
	double price = 0;
	int store_nums = 0;
	String img = "";
	int cat_id = 0;
	/**
	 * Sent as the delivery address unless the user picks an entry from the side menu; MyAdapter
	 * also compares rows with it to draw the check mark.
	 */
	String address = "自行领取";
	int product_id = 0;
	String product_name = "";
	String product_value = "";
	/**
	 * Stays 0 until the radio group reports a change; 2 also switches ordersubmit to a different
	 * endpoint.
	 */
	int pay_type = 0;
	String goods_no = "";
	String name = "";
	String username = "";
	/**
	 * Always price * goods_num, recomputed by jia and jian and sent as all three amount fields.
	 */
	double order_price = 0;
	RadioGroup trg = null;
	TimePicker tp1 = null;
	TimePicker tp2 = null;
	LinearLayout timeline = null;
	DatePicker dp = null;
	String time = "";
	String date = "";
	String time1 = "";
	String time2 = "";
	TextView addressTV = null;
	TextView order_priceTV = null;
	TextView nameTV = null;
	TextView usernameTV = null;
	TextView good_nameTV = null;
	TextView product_guige_nameTV = null;
	TextView product_priceTV = null;
	TextView product_numTV = null;
	EditText messageET = null;
	ImageView headimg = null;
	
	SlidingMenu menu = null;
    private AsyncHandler handler = new AsyncHandler();
    
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch views even though the messages come from worker threads.
	 */
	Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				try {
					System.out.println("result:" + result);
					JSONArray jsonarray = new JSONArray(result);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 1:
				try {
					JSONObject jsonobj1 = new JSONObject(result1);
					System.out.println("result1=" + result1);
					String success =jsonobj1.getString("success");
					
					// The server reports "1" for success (with an order_id), "-1" for insufficient
					// stock, and anything else counts as failure.
					if("1".equals(success)){
						Toast.makeText(OrderSubmitActivity.this, "订单提交成功!", Toast.LENGTH_SHORT).show();
						try {
							Intent intent = new Intent(OrderSubmitActivity.this,
									OrderInfoActivity.class);

							intent.putExtra("order_id", jsonobj1.getString("order_id"));
							
							startActivity(intent);
							// Closing this screen after starting the order details screen keeps
							// back navigation from returning to the submitted order.
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}else if("-1".equals(success)){
						Toast.makeText(OrderSubmitActivity.this, "商品数量不够!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(OrderSubmitActivity.this, "订单提交失败!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(OrderSubmitActivity.this, "订单提交失败!", Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 2:
				try {
					System.out.println("result==" + result);
					list.clear();
					// An empty response leaves the list cleared rather than being parsed, so the
					// menu shows no addresses.
					if (!"".equals(result)) {
						JSONArray jsonarray = new JSONArray(result);
						
						int num = jsonarray.length();
						
						for (int i = 0; i < num; i++) {
							// Each array element is expected to be a plain address string, e.g.
							// ["A","B"] gives two rows.
							list.add(jsonarray.getString(i));
						}
					}
				} catch (Exception ex) {
					Toast.makeText(OrderSubmitActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
				}
				// Runs even after a parse failure, so the menu then shows whatever the list held
				// when parsing stopped.
				adapter.notifyDataSetChanged();
				
				break;
			}
		}
	};
	
	 TextWatcher mTextWatcher = new TextWatcher() {  
          
	        @Override  
	        public void onTextChanged(CharSequence s, int start, int before, int count) {  
	        }  
	          
	        @Override  
	        public void beforeTextChanged(CharSequence s, int start, int count,  
	                int after) {  
	        }  
	          
	        @Override  
	        public void afterTextChanged(Editable arg0) {  
	        }  
	    }; 

	/**
	 * Returns "" for a missing key, which the callers below feed into parseInt or into the request
	 * body.
	 */
	private String getData(String key) {
		return this.getSharedPreferences("user", Activity.MODE_PRIVATE).getString(key, "");
	}
	
	/**
	 * Compares the picked day at 00:00:00 with the current moment, so today returns false and
	 * tomorrow returns true; milliseconds keep their current value because set() does not clear
	 * them.
	 */
	private boolean isDateAfter(DatePicker tempView) {
		Calendar mCalendar = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(tempView.getYear(), tempView.getMonth(),
				tempView.getDayOfMonth(), 0, 0, 0);

		return tempCalendar.after(mCalendar);
	}

	/**
	 * Raises the quantity by one unless that would exceed store_nums; e.g. price 12.5 and quantity
	 * 2 becomes 3 and the total shows 37.5. The total and label are rewritten even when the stock
	 * toast is shown.
	 */
	public void jia(View v) {

		if (goods_num + 1 > store_nums)
			Toast.makeText(this, "商品数量不够!", Toast.LENGTH_SHORT).show();
		else
			goods_num++;
		order_price = price * goods_num;
		order_priceTV.setText("￥" + order_price);
		product_numTV.setText("x " + goods_num);
	}

	/**
	 * Lowers the quantity by one but never below 1; at 1 it only shows a toast and redraws the
	 * unchanged total.
	 */
	public void jian(View v) {

		if (goods_num - 1 < 1)
			Toast.makeText(this, "购买数量不能为0!", Toast.LENGTH_SHORT).show();
		else
			goods_num--;
		order_price = price * goods_num;
		order_priceTV.setText("￥" + order_price);
		product_numTV.setText("x " + goods_num);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordersubmit);
        
        addressTV=(TextView)findViewById(R.id.addressTV);
        order_priceTV=(TextView)findViewById(R.id.order_price);
        nameTV=(TextView)findViewById(R.id.name);
        usernameTV=(TextView)findViewById(R.id.username);
        good_nameTV=(TextView)findViewById(R.id.good_name);
        product_guige_nameTV=(TextView)findViewById(R.id.product_guige_name);
        product_priceTV=(TextView)findViewById(R.id.product_price);
        product_numTV=(TextView)findViewById(R.id.product_num);
        messageET=(EditText)findViewById(R.id.message);
        headimg=(ImageView)findViewById(R.id.headimg);
        
    	url = (String) getResources().getText(R.string.url);
    	// Expects numeric id and project_id in the "user" preferences; an empty value makes
    	// parseInt throw and onCreate fails.
    	user_id=Integer.parseInt(getData("id"));
    	project_id=Integer.parseInt(getData("project_id"));
    	name=getData("name");
    	username=getData("mobile");
    	// Every extra below is read from getExtras(), so the caller must always supply a Bundle.
    	goods_id=getIntent().getExtras().getInt("goods_id");
    	goods_name=getIntent().getExtras().getString("goods_name");
    	price=getIntent().getExtras().getDouble("price");
    	// Starts with quantity 1, so the total equals the unit price.
    	order_price=price;
    	store_nums=getIntent().getExtras().getInt("store_nums");
    	img=getIntent().getExtras().getString("headimg");
    	cat_id=getIntent().getExtras().getInt("cat_id");
    	product_id=getIntent().getExtras().getInt("product_id");
    	product_name=getIntent().getExtras().getString("product_name");
    	product_value=getIntent().getExtras().getString("product_value");
    	goods_no=getIntent().getExtras().getString("goods_no");
    	group = (RadioGroup) findViewById(R.id.radioGroup);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0,
					int arg1) {
				int radioButtonId = arg0
						.getCheckedRadioButtonId();

				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				// The checked button's label decides the code: the first label gives 0, the second
				// gives 1, any other label gives 2.
				if (rb.getText().equals("货到付款")) {
					pay_type = 0;
				} else if (rb.getText().equals("社区物业卡")) {
					pay_type = 1;
				}else{
					pay_type = 2;
				}
			}

		});
        
    	nameTV.setText(name);
    	usernameTV.setText(username);
    	good_nameTV.setText(goods_name);
    	// A product_id of 0 means no specification was chosen, so the spec line is left unset.
    	if(product_id!=0){
    		product_guige_nameTV.setText(product_name+":"+product_value);
    	}
    	product_priceTV.setText("￥" + price);
		order_priceTV.setText("￥" + price);
		
		// Width factor 0 keeps the image view's layout size and only swaps the drawable.
		loadImage(url+getIntent().getExtras().getString("headimg"),headimg,0);

		// menu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.RIGHT);
		// 设置触摸屏幕的模式
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.shadow);
		// 设置滑动菜单视图的宽度
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置渐入渐出效果的值
		menu.setFadeDegree(0.35f);
		/**
		 * SLIDING_WINDOW will include the Title/ActionBar in the content
		 * section of the SlidingMenu, while SLIDING_CONTENT does not.
		 */
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// 为侧滑菜单设置布局
		menu.setMenu(R.layout.useraddress);
	
        lv = (ListView) findViewById(R.id.my_list);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		// Picking a row stores it as the delivery address, redraws the list so the check mark
		// moves, and closes the menu.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					// 选中项的position即为传过来itemPosition
					address = list.get(position);
					addressTV.setText("配送："+address);
					// 记得点击时要通过adapter的notifyDataSetChanged()刷新
					adapter.notifyDataSetChanged();
					menu.toggle();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		});
         // Must run before show() and before the worker starts, because both the show and
         // getaddress's finally use myDialog.
         InitView();
         alertFlag = 0;
         myDialog.show();
         
         new Thread(){
 			
 			@Override
 			public void run(){
 				// Gives the worker thread its own Looper; the result is delivered through h, which
 				// belongs to the main thread.
 				Looper.prepare();
 				
 				getaddress();
 				
 				if(alertFlag == 0)
 					h.sendEmptyMessage(2);
 			}
 		}.start();
         
    }

    public void chooseaddress(View v){
    	menu.toggle();
    }
    
    /**
     * Asks AsyncHandler for a drawable and shows it right away if one comes back, otherwise the
     * imgnull placeholder. With w nonzero the view is sized to screen width / w with the
     * drawable's aspect ratio: a 1080 px screen and w=3 give 360 px, and a 200x100 drawable then
     * gets height 180.
     */
    private void loadImage(String url,ImageView imageView,int w) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		final CallbackImp callbackImpl = new CallbackImp(imageView,metric,w);
		Drawable cacheImage = handler.loadDrawable(url, callbackImpl);
		if(cacheImage==null){
			System.out.println("url1="+url);
		}
		if (cacheImage != null && imageView != null) {
			if(w!=0){
				int pwidth=metric.widthPixels/w;
				int pheight=cacheImage.getMinimumHeight()*pwidth/cacheImage.getMinimumWidth();
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.width = pwidth;//设置图片宽度  
				lp.height = pheight;//设置图片高度  
				imageView.setLayoutParams(lp);
			}
			imageView.setImageDrawable(cacheImage);
		} else {
			imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.imgnull));
		}
	}
	
	/**
	 * Builds the transparent loading dialog with its back-key handling; returning false leaves the
	 * key event unconsumed.
	 */
	private void InitView(){
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new Dialog.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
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
	 * Posts the encrypted project and user ids and collects the reply as one string with each line
	 * trimmed and the lines joined without separators.
	 */
	protected void getaddress() {
		reload = true;
		URL requestUrl = null;
		try {
			requestUrl = new URL(url+"getaddress.php");
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream dataStream = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		if (url != null)
		{
			try {
				urlConn = (HttpURLConnection) requestUrl.openConnection();

				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST"); 
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true); 
				urlConn.connect();
				out = urlConn.getOutputStream();
				dataStream = new DataOutputStream(out);
				String para;
				
				para = "project_id=" + URLEncoder.encode(DESCoder.encrypt(getData("project_id")+""), "UTF-8")
				+ "&user_id=" + URLEncoder.encode(DESCoder.encrypt(getData("id")+""), "UTF-8");

				System.out.println(requestUrl + "?" + para);
				dataStream.writeBytes(para);
				dataStream.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result="";
					for (String inputLine = reader.readLine(); inputLine != null; inputLine = reader.readLine()) {
						result += inputLine.trim();
					}
					// 去掉 UTF-8 BOM
					if(result != null && result.startsWith("\ufeff")){
						result = result.substring(1);
			        }
				}
			}  catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Dismissing here means the dialog closes whether the request succeeded, failed or
				// threw.
				myDialog.dismiss();
				try {
					reload = false;
					if (dataStream != null)
						dataStream.close();
					if (out != null)
						out.close();
					if (reader != null)
						reader.close();
					if (inputReader != null)
						inputReader.close();
					if (input != null)
						input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				urlConn.disconnect();
			}

		}
	}
	
	/**
	 * Shows the loading dialog, then runs ordersubmit off the main thread and posts message 1 so h
	 * can report the outcome.
	 */
	public void tijiao(View v){
		
		myDialog.show();
		
		new Thread(){
			
			@Override
			public void run(){
				Looper.prepare();
				
				ordersubmit();
				
				if(alertFlag == 0)
					h.sendEmptyMessage(1);
			}
		}.start();
		
	}
	
	
	protected void ordersubmit( ) {
		reload = true;
		result1 = "";
		URL requestUrl = null;
		try {
			// Payment type 2 is sent to addorder1.php and types 0 and 1 to addorder.php; both
			// receive the same parameter list.
			if(pay_type==2){
				requestUrl = new URL(url+"addorder1.php");
			}else{
				requestUrl = new URL(url+"addorder.php");
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream dataStream = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		if (url != null)
		{
			try {
				urlConn = (HttpURLConnection) requestUrl.openConnection();

				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST"); 
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true); 
				urlConn.connect();
				out = urlConn.getOutputStream();
				dataStream = new DataOutputStream(out);
				String para;
				
				// Every value goes through toString before encryption, so a double such as 37.5 is
				// sent as "37.5"; status is fixed at "0", and the buyer's name and phone come
				// straight from preferences rather than from the text views.
				para = "project_id=" + URLEncoder.encode(DESCoder.encrypt(getData("project_id")+""), "UTF-8")
				+ "&user_id=" + URLEncoder.encode(DESCoder.encrypt(getData("id")+""), "UTF-8")
				+ "&pay_type=" + URLEncoder.encode(DESCoder.encrypt(pay_type + ""), "UTF-8") 
				+ "&status=" + URLEncoder.encode(DESCoder.encrypt("0"), "UTF-8") 
				+ "&accept_name=" + URLEncoder.encode(DESCoder.encrypt(getData("name")+""), "UTF-8") 
				+ "&telphone=" + URLEncoder.encode(DESCoder.encrypt(getData("mobile")+""), "UTF-8") 
				+ "&address=" + URLEncoder.encode(DESCoder.encrypt(address+""), "UTF-8") 
				+ "&img=" + URLEncoder.encode(DESCoder.encrypt(img+""), "UTF-8") 
				+ "&payable_amount=" + URLEncoder.encode(DESCoder.encrypt(order_price + ""), "UTF-8") 
				+ "&real_amount=" + URLEncoder.encode(DESCoder.encrypt(order_price + ""), "UTF-8") 
				+ "&order_amount=" + URLEncoder.encode(DESCoder.encrypt(order_price + ""), "UTF-8") 
				+ "&postscript=" + URLEncoder.encode(DESCoder.encrypt(messageET.getText().toString()+""), "UTF-8") 
				+ "&goods_num=" + URLEncoder.encode(DESCoder.encrypt(goods_num+""), "UTF-8") 
				+ "&goods_name=" + URLEncoder.encode(DESCoder.encrypt(goods_name+""), "UTF-8") 
				+ "&goods_no=" + URLEncoder.encode(DESCoder.encrypt(goods_no+""), "UTF-8") 
				+ "&product_name=" + URLEncoder.encode(DESCoder.encrypt(product_name+""), "UTF-8") 
				+ "&product_value=" + URLEncoder.encode(DESCoder.encrypt(product_value+""), "UTF-8") 
				+ "&goods_id=" + URLEncoder.encode(DESCoder.encrypt(goods_id+""), "UTF-8") 
				+ "&product_id=" + URLEncoder.encode(DESCoder.encrypt(product_id+""), "UTF-8") 
				+ "&goods_price=" + URLEncoder.encode(DESCoder.encrypt(price+""), "UTF-8") ;

				System.out.println(requestUrl + "?" + para);
				dataStream.writeBytes(para);
				dataStream.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result1="";
					for (String inputLine = reader.readLine(); inputLine != null; inputLine = reader.readLine()) {
						result1 += inputLine.trim();
					}
					// 去掉 UTF-8 BOM
					if(result1 != null && result1.startsWith("\ufeff")){
						result1 = result1.substring(1);
			        }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				myDialog.dismiss();
				// Resets alertFlag before tijiao's thread reads it, so that thread always posts
				// message 1 after this method returns.
				alertFlag = 0;
				try {
					reload = false;
					if (dataStream != null)
						dataStream.close();
					if (out != null)
						out.close();
					if (reader != null)
						reader.close();
					if (inputReader != null)
						inputReader.close();
					if (input != null)
						input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				urlConn.disconnect();
			}

		}
	}
	

	public void toback(View v) {
		this.finish();
	}

	/**
	 * Feeds the address list into the side menu's ListView; getItem and getItemId return
	 * placeholders because the click listener reads list directly by position.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			// 调用LayoutInflater的from方法创建对象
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

			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.useraddress_item, null);

				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.img = (ImageView) convertView.findViewById(R.id.img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				String taddress = list.get(position);
				holder.text.setText(taddress);
				
				// Exact string match with the current address decides the check mark, so two equal
				// addresses would both appear checked.
				if(taddress.equals(address)){
					holder.img.setImageResource(R.drawable.user_checked);
				}else{
					holder.img.setImageResource(R.drawable.user_unchecked);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Holds one row's label and check image so getView can rebind a recycled row without searching
	 * its view tree.
	 */
	public final class ViewHolder {
		public TextView text;
		public ImageView img;
	}
}
