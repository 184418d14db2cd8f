/*
 * Shows one order's details, lets the user pay, cancel, confirm receipt or request a refund, and
 * sends each action to the server. onCreate reads a numeric order_id from the launching Intent,
 * and initData fetches the order on a worker thread with getorder. Every request method blocks on
 * an HTTP POST whose values are DES-encrypted and URL-encoded, stores the reply text in a shared
 * field, and its worker thread then posts a message to h on the main thread. Handler h parses that
 * text into tjsonobj, and review() renders it into the views and decides which action panels to
 * show. Actions share state through the status field: each caller sets status before starting
 * updateorder, and case 1 of h reads the same status to pick its toasts and panel changes, then
 * broadcasts "refreshorderlist".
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.tools.AsyncHandler;
import cn.drarefen.LivableTownCPS.tools.CallbackImp;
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
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends Activity {
	Button cancel;
	private IntentFilter filter;
	private myBroadcastReceiver receiver;
	String flag = "-1";
	String url = "";
	/**
	 * Loading dialog shown before each request and dismissed in each request method's finally
	 * block; pressing back on it dismisses it and sets alertFlag to 1.
	 */
	Dialog myDialog = null;
	private boolean reload = false;
	ListView lv = null;
	/**
	 * Set to 1 by the dialog's back-key listener and reset to 0 in every request method's finally
	 * block; worker threads post their message to h only while it is 0.
	 */
	int alertFlag = 0;
	int id = 0;
	/**
	 * Reply text of the last getorder, updateorder or tuihuo call, with line breaks removed and a
	 * leading byte-order mark stripped; written on a worker thread and parsed by h on the main
	 * thread.
	 */
	String result = "";
	boolean autologin = true;
	int order_id = 0;
	TextView goods_numTV = null;
	TextView goods_nameTV = null;
	TextView product_guige_nameTV = null;
	TextView goods_priceTV = null;
	TextView order_amountTV = null;
	TextView statusTV = null;
	TextView order_noTV = null;
	TextView create_timeTV = null;
	TextView nameTV = null;
	TextView usernameTV = null;
	TextView addressTV = null;
	ImageView img = null;
	LinearLayout weizhifu = null;
	LinearLayout yifahuo = null;
	LinearLayout yiwancheng = null;
	LinearLayout cancleorder = null;
	/**
	 * Target status sent by updateorder and the selector for case 1 of h: 1 pay, -1 cancel, 3
	 * confirm receipt, 4 refund request. It must be assigned before the worker thread starts.
	 */
	int status = 0;
	String order_num = "";
	String result1 = "";
	/**
	 * Reply text of addcredit, kept apart from result; h never reads it.
	 */
	String result2 = "";
	/**
	 * Sent as seller_credit by addcredit; nothing in this class changes it from 1.
	 */
	int seller_credit = 1;
	/**
	 * Last parsed server reply. After the initial load it holds the order (goods_id, serial, tn,
	 * pay_type and so on) that pay, tuihuo and addcredit read, so those actions depend on that
	 * load having succeeded.
	 */
	JSONObject tjsonobj = null;
	int pay_type = 0;
	int goods_id = 0;
	int product_id = 0;
	int goods_num = 0;
	String order_no = "";
	TextView beizhu = null;
	/**
	 * Image loader used by loadImage; loadDrawable either returns a drawable at once or null, and
	 * receives a CallbackImp bound to the target view.
	 */
	private AsyncHandler handler = new AsyncHandler();

	/**
	 * Built in a field initializer with the no-argument constructor, so it binds to the Looper of
	 * the thread creating the activity, the main thread; messages sent from worker threads are
	 * handled there, where views may be touched.
	 */
	Handler h = new Handler() {
		@SuppressWarnings({ "unused" })
		public void handleMessage(Message msg) {
			
        	// 0 follows the initial getorder load, 1 follows updateorder or tuihuo; any other
        	// value, including the 2 sent by submitcredit, falls to default and does nothing.
        	switch(msg.what)
        	{
            	case 0:
            		System.out.println("result:"+result);
            		try {
            			// Empty or non-JSON text, for example the initial "" left by a non-200
            			// reply, throws JSONException here and shows the load-failure toast.
            			tjsonobj = new JSONObject(result);
            			review();
					} catch (JSONException ex) {
						ex.printStackTrace();
						Toast.makeText(OrderInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
					}
            		
            		break;
            	case 1:
            		System.out.println("result:"+result);
            		try {
            			tjsonobj = new JSONObject(result);
            			// getString throws when "success" is absent; the outer catch only prints
            			// the trace, so no toast appears in that case.
            			String success = tjsonobj.getString("success");
            			// status was set by the action that started this request, so it decides
            			// which outcome is reported.
            			if(status==1){//订单付款
                			if("1".equals(success)){
                				weizhifu.setVisibility(View.GONE);
                				// tjsonobj now holds the update reply, so review() reads its order
                				// fields from that reply; a missing field ends review() early
                				// inside its own catch.
                				review();
                				// Broadcast with the refreshorderlist action, sent after every
                				// successful action so registered receivers can reload.
                				Intent intent = new Intent("refreshorderlist");
            			        sendBroadcast(intent);
                			}else{
                				Toast.makeText(OrderInfoActivity.this, "订单操作失败!", Toast.LENGTH_SHORT).show();
                			}
                		}else if(status ==-1){//订单取消
                			if("1".equals(success)){
                				Toast.makeText(OrderInfoActivity.this, "订单取消成功!", Toast.LENGTH_SHORT).show();
                				// Both panels are hidden here because review() below only ever
                				// makes panels visible.
                				weizhifu.setVisibility(View.GONE);
                				cancleorder.setVisibility(View.GONE);
                				review();
                				Intent intent = new Intent("refreshorderlist");
            			        sendBroadcast(intent);
                			}else{
                				Toast.makeText(OrderInfoActivity.this, "订单取消失败!", Toast.LENGTH_SHORT).show();
                			}
                		}else if(status ==3){//确认收货
                			if("1".equals(success)){
                				Toast.makeText(OrderInfoActivity.this, "确认收货成功!", Toast.LENGTH_SHORT).show();
                				yifahuo.setVisibility(View.GONE);
                				review();
                				Intent intent = new Intent("refreshorderlist");
            			        sendBroadcast(intent);
                			}else{
                				Toast.makeText(OrderInfoActivity.this, "确认收货失败!", Toast.LENGTH_SHORT).show();
                			}
                		}else if(status == 4){//申请退款
                			if("1".equals(success)){
                				Toast.makeText(OrderInfoActivity.this, "申请退款成功!", Toast.LENGTH_SHORT).show();
                				yifahuo.setVisibility(View.GONE);
           		                review();
           		             	Intent intent = new Intent("refreshorderlist");
		        			    sendBroadcast(intent);
                			}else{
                				Toast.makeText(OrderInfoActivity.this, "申请退款失败!", Toast.LENGTH_SHORT).show();
                			}
                			
                		}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
            		break;
            	default:
                break;
        	 }
        
    }
	
};
	/**
	 * Copies order fields from tjsonobj into the fields and views. Each getString or getJSONObject
	 * throws JSONException for a missing key, and the single outer catch then skips everything
	 * after it: a missing "postscript", for example, leaves the status text, panels and image
	 * unchanged. goods_id, product_id, goods_num, pay_type and status must be integer text or
	 * parseInt stops it the same way.
	 */
	public void review(){
		try {
			// goods_array must be a nested JSON object here; pay() also accepts it as a JSON
			// string.
			JSONObject good_json = tjsonobj.getJSONObject("goods_array");
			goods_id = Integer.parseInt(tjsonobj.getString("goods_id"));
			product_id = Integer.parseInt(tjsonobj.getString("product_id"));
			goods_num = Integer.parseInt(tjsonobj.getString("goods_num"));
			// Kept in a field because updateorder sends it and showDetail passes it on.
			order_no = tjsonobj.getString("order_no");
			goods_nameTV.setText(good_json.getString("name"));
			product_guige_nameTV.setText(good_json.getString("value"));
			try{
				float goodPri = Float.parseFloat(tjsonobj.getString("goods_price"));
				// "#.00" always prints two decimals and drops a zero integer part: 12.5 becomes
				// "12.50", 0.5 becomes ".50".
				DecimalFormat df = new DecimalFormat("#.00");
				goods_priceTV.setText("￥"+df.format(goodPri));
			}catch (Exception ex) {
				// Non-numeric text is shown unchanged after the ￥ sign.
				goods_priceTV.setText("￥"+tjsonobj.getString("goods_price"));
			}
			try{
				float orderAmt = Float.parseFloat(tjsonobj.getString("order_amount"));
				DecimalFormat df = new DecimalFormat("#.00");
				order_amountTV.setText("￥"+df.format(orderAmt));
			}catch (Exception ex) {
				order_amountTV.setText("￥"+tjsonobj.getString("order_amount"));
			}  
			
			order_noTV.setText(tjsonobj.getString("order_no"));
			create_timeTV.setText(tjsonobj.getString("create_time"));
			// Name and mobile come from the "user" preferences, not from the order reply.
			nameTV.setText(getData("name"));
			usernameTV.setText(getData("mobile"));
			addressTV.setText(tjsonobj.getString("address"));
			goods_numTV.setText("次数："+tjsonobj.getString("goods_num")+" 次");
			pay_type = Integer.parseInt(tjsonobj.getString("pay_type"));
			int temp_status = Integer.parseInt(tjsonobj.getString("status"));
			beizhu.setText(tjsonobj.getString("postscript"));
			//0生成订单，+1 已付款，+2 已发货，+3 已完成，-1取消
			if(pay_type==1 ||pay_type ==2){
				// Panels are only made visible in these branches; statuses 1, 4, 5 and -1 set text
				// only, and a value outside the list leaves statusTV as it was.
				if(temp_status ==0){
					statusTV.setText("未支付");
					weizhifu.setVisibility(View.VISIBLE);
				}else if(temp_status ==1 ){
					statusTV.setText("已支付");
				}else if(temp_status ==2){
					statusTV.setText("已派工");
					yifahuo.setVisibility(View.VISIBLE);
				}else if(temp_status ==3){
					statusTV.setText("已完成");
					yiwancheng.setVisibility(View.VISIBLE);
				}else if(temp_status ==4){
					statusTV.setText("待退款");
				}else if(temp_status ==5){
					statusTV.setText("已退款");
				}else if(temp_status ==-1){
					statusTV.setText("已取消");
				}
				
			}else{
				if(temp_status ==0){
					statusTV.setText("待派工");
					cancleorder.setVisibility(View.VISIBLE);
				}else if(temp_status ==2){
					statusTV.setText("已派工");
					yifahuo.setVisibility(View.VISIBLE);
				}else if(temp_status ==3){
					statusTV.setText("已完成");
					yiwancheng.setVisibility(View.VISIBLE);
				}else if(temp_status ==-1){
					statusTV.setText("已取消");
				}
				
			}
			// The img path is appended to the base url; w is 0, so the view keeps its layout size.
			loadImage(url+tjsonobj.getString("img"), img, 0);
			} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Asks AsyncHandler for the drawable; if one comes back it is set at once, otherwise the
	 * imgnull placeholder is shown. A non-zero w resizes the view to a 1/w share of the screen
	 * width with the drawable's aspect ratio: a 1080-pixel screen, w = 2 and a 200 by 100 drawable
	 * give 540 by 270.
	 */
	private void loadImage(String url, ImageView imageView, int w){
    	DisplayMetrics metric = new DisplayMetrics();  
    	getWindowManager().getDefaultDisplay().getMetrics(metric);
    	Drawable cacheImage = null;
    	CallbackImp callbackImpl = new CallbackImp(imageView, metric, w);
    	cacheImage = handler.loadDrawable(url, callbackImpl);
    	if(cacheImage==null) System.out.println("url1="+url);
		if (cacheImage != null&&imageView!=null) {
			if(w!=0){
				int pwidth = metric.widthPixels/w;
				// Integer arithmetic, multiplying before dividing: 540 * 100 / 200 = 270.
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
	
	/**
	 * Writes one string into the "user" preferences; commit writes synchronously.
	 */
	private void saveData(String key , String value){
		SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Returns "" for an absent key, so the request methods send an encrypted empty value rather
	 * than failing.
	 */
	private String getData(String key){
		SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
		return preferences.getString(key, "");
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.order_info);
        receiver = new myBroadcastReceiver();  
	    filter = new IntentFilter("refreshorderinfo");
	    // Registered here and unregistered in onDestroy; the two calls must stay paired, since
	    // unregisterReceiver throws for a receiver that is not registered.
	    registerReceiver(receiver, filter);
	    goods_numTV = (TextView) findViewById(R.id.goods_num);
	    goods_nameTV = (TextView) findViewById(R.id.good_name);
	    goods_priceTV = (TextView) findViewById(R.id.goods_price);
	    product_guige_nameTV = (TextView) findViewById(R.id.product_guige_name);
	    order_amountTV = (TextView) findViewById(R.id.order_amount);
	    statusTV = (TextView) findViewById(R.id.status);
	    order_noTV = (TextView) findViewById(R.id.order_no);
	    create_timeTV = (TextView) findViewById(R.id.create_time);
	    nameTV = (TextView) findViewById(R.id.name);
	    usernameTV = (TextView) findViewById(R.id.username);
	    addressTV = (TextView) findViewById(R.id.address);
	    img = (ImageView) findViewById(R.id.headimg);
	    weizhifu = (LinearLayout) findViewById(R.id.weizhifu);
	    yifahuo = (LinearLayout) findViewById(R.id.yifahuo);
	    yiwancheng = (LinearLayout) findViewById(R.id.yiwancheng);
	    cancleorder = (LinearLayout) findViewById(R.id.cancleorder);
	    beizhu = (TextView) findViewById(R.id.beizhu);
	    
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			// Returning false lets the back key continue to default handling after the dialog is
			// dismissed.
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		Window win = myDialog.getWindow();
		// 0 means no animation style for the dialog window.
		win.setWindowAnimations(0);
		// Base address for every request endpoint and for order images.
		url = (String) this.getResources().getText(R.string.url);
		// The launching Intent must carry "order_id" as a decimal String; a missing extra or
		// non-numeric text throws out of onCreate.
		order_id = Integer.parseInt(getIntent().getExtras().getString("order_id"));
		
		initData();
	}
    
    /**
     * Shows the dialog on the calling main thread, then runs getorder on a new thread so the
     * blocking network call stays off the main thread.
     */
    public void initData() {
    	myDialog.show();
    	new Thread() {
			public void run() {
				// Each worker is a fresh thread, so prepare runs once per thread; loop() is never
				// called.
				Looper.prepare();
				getorder();
				// The request's finally block has just reset alertFlag to 0, so this is false only
				// if back was pressed after that reset.
				if(alertFlag ==0){
					h.sendEmptyMessage(0);
				}
			}
		}.start();
    }
    public void oporder(){
    	
    }
	/**
	 * Posts only the encrypted order_id to getorderinfo.php and stores the reply in result,
	 * waiting up to 30 seconds to connect and 30 seconds per read. The other request methods
	 * repeat this pattern and differ only in endpoint, parameters and target field.
	 */
	protected void getorder() {
		reload = true;
		URL url1 = null;
        try {
			url1 = new URL(url+"getorderinfo.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        HttpURLConnection urlConn = null;
        OutputStream out = null;
        DataOutputStream writer = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
		if (url != null) {
			try {
				String inputLine;
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false); // 禁止缓存
				urlConn.setInstanceFollowRedirects(true); // 设置本次连接是否自动处理重定向
				urlConn.connect();

				// 发送到服务器
				out = urlConn.getOutputStream();
				writer = new DataOutputStream(out);
				// Each value is encrypted with DESCoder and then URL-encoded as UTF-8; writeBytes
				// keeps only the low byte of each char, which loses nothing because URLEncoder
				// output is ASCII.
				String para = "order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id), "UTF-8");
				writer.writeBytes(para);
				writer.flush();

				// getResponseCode completes the exchange; a non-200 reply returns without touching
				// result, leaving its previous value for h to parse.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					while ((inputLine = reader.readLine()) != null) {
						// Lines are trimmed and joined with no separator: "  {"a":" followed by "
						// 1}" becomes {"a":1}.
						result += inputLine.trim();
					}
					// Drops a leading U+FEFF byte-order mark, which JSONObject would not accept as
					// the start of JSON.
					if (result != null&&result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
					return;
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}finally {
				
				// Runs on success, failure and early return alike: the dialog is dismissed and
				// alertFlag cleared before the worker thread checks it.
				myDialog.dismiss();
				alertFlag = 0;
				try {
					reload = false;
					if (writer != null) writer.close();
					if (out != null) out.close();
					if (reader != null) reader.close();
					if (inputReader != null) inputReader.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();

			}
		}
	}
	/**
	 * Posts order_id, user and company identifiers from the "user" preferences and the order's
	 * serial to tuihuo.php, storing the reply in result. A null tjsonobj or missing serial throws
	 * inside the try, so result keeps its prior value.
	 */
	protected void tuihuo() {
		reload = true;
		URL url1 = null;
        try {
			url1 = new URL(url+"tuihuo.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        HttpURLConnection urlConn = null;
        OutputStream out = null;
        DataOutputStream writer = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
		if (url != null) {
			try {
				String inputLine;
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false); // 禁止缓存
				urlConn.setInstanceFollowRedirects(true); // 设置本次连接是否自动处理重定向
				urlConn.connect();

				// 发送到服务器
				out = urlConn.getOutputStream();
				writer = new DataOutputStream(out);
				String para = "order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id), "UTF-8")
						+ "&owner_id="+URLEncoder.encode(DESCoder.encrypt(getData("id")), "UTF-8")
						+ "&name="+URLEncoder.encode(DESCoder.encrypt(getData("name")), "UTF-8")
						+ "&comid="+URLEncoder.encode(DESCoder.encrypt(getData("com_id")), "UTF-8")
						+ "&comna="+URLEncoder.encode(DESCoder.encrypt(getData("companyname")), "UTF-8")
						+ "&own_acct="+URLEncoder.encode(DESCoder.encrypt(getData("acct")), "UTF-8")
						+ "&com_acct="+URLEncoder.encode(DESCoder.encrypt(getData("com_acct")), "UTF-8")
						+ "&oserial_no="+URLEncoder.encode(DESCoder.encrypt(tjsonobj.getString("serial")), "UTF-8");
				// Prints the endpoint and the full encrypted request body to standard output.
				System.out.println(url1+"?"+para);
				writer.writeBytes(para);
				writer.flush();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					if (result != null&&result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
					return;
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}finally {
				
				myDialog.dismiss();
				alertFlag = 0;
				try {
					reload = false;
					if (writer != null) writer.close();
					if (out != null) out.close();
					if (reader != null) reader.close();
					if (inputReader != null) inputReader.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();

			}
		}
	}
	/**
	 * Same request as tuihuo sent to shouhuo.php without the serial field, so it does not read
	 * tjsonobj.
	 */
	protected void shouhuo() {
		reload = true;
		URL url1 = null;
        try {
			url1 = new URL(url+"shouhuo.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        HttpURLConnection urlConn = null;
        OutputStream out = null;
        DataOutputStream writer = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
		if (url != null) {
			try {
				String inputLine;
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false); // 禁止缓存
				urlConn.setInstanceFollowRedirects(true); // 设置本次连接是否自动处理重定向
				urlConn.connect();

				// 发送到服务器
				out = urlConn.getOutputStream();
				writer = new DataOutputStream(out);
				String para = "order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id), "UTF-8")
						+ "&owner_id="+URLEncoder.encode(DESCoder.encrypt(getData("id")), "UTF-8")
						+ "&name="+URLEncoder.encode(DESCoder.encrypt(getData("name")), "UTF-8")
						+ "&comid="+URLEncoder.encode(DESCoder.encrypt(getData("com_id")), "UTF-8")
						+ "&comna="+URLEncoder.encode(DESCoder.encrypt(getData("companyname")), "UTF-8")
						+ "&own_acct="+URLEncoder.encode(DESCoder.encrypt(getData("acct")), "UTF-8")
						+ "&com_acct="+URLEncoder.encode(DESCoder.encrypt(getData("com_acct")), "UTF-8");
				System.out.println(url1+"?"+para);
				writer.writeBytes(para);
				writer.flush();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					if (result != null&&result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
					return;
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}finally {
				
				myDialog.dismiss();
				alertFlag = 0;
				try {
					reload = false;
					if (writer != null) writer.close();
					if (out != null) out.close();
					if (reader != null) reader.close();
					if (inputReader != null) inputReader.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();

			}
		}
	}
	/**
	 * Sends order_id, the current status and order_no (set by review) to updateorderstatus.php.
	 * status must not change between starting the thread and h handling message 1, because case 1
	 * reads it again.
	 */
	protected void updateorder() {
		reload = true;
		URL url1 = null;
        try {
			url1 = new URL(url+"updateorderstatus.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        HttpURLConnection urlConn = null;
        OutputStream out = null;
        DataOutputStream writer = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
		if (url != null) {
			try {
				String inputLine;
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false); // 禁止缓存
				urlConn.setInstanceFollowRedirects(true); // 设置本次连接是否自动处理重定向
				urlConn.connect();

				// 发送到服务器
				out = urlConn.getOutputStream();
				writer = new DataOutputStream(out);
				String para = "order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id), "UTF-8")
						+ "&status="+URLEncoder.encode(DESCoder.encrypt(""+status), "UTF-8")
						+ "&order_no="+URLEncoder.encode(DESCoder.encrypt(""+order_no), "UTF-8");
				System.out.println(url+"updateorderstatus.php?"+para);
				writer.writeBytes(para);
				writer.flush();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					if (result != null&&result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
					return;
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}finally {
				
				myDialog.dismiss();
				alertFlag = 0;
				try {
					reload = false;
					if (writer != null) writer.close();
					if (out != null) out.close();
					if (reader != null) reader.close();
					if (inputReader != null) inputReader.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();

			}
		}
	}
	/**
	 * Posts a credit rating for this order's goods with the buyer "id" and seller "user_id" from
	 * preferences; the reply goes to result2.
	 */
	protected void addcredit() {
		reload = true;
		URL url1 = null;
        try {
			url1 = new URL(url+"addcredit.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        HttpURLConnection urlConn = null;
        OutputStream out = null;
        DataOutputStream writer = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
		if (url != null) {
			try {
				String inputLine;
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false); // 禁止缓存
				urlConn.setInstanceFollowRedirects(true); // 设置本次连接是否自动处理重定向
				urlConn.connect();

				// 发送到服务器
				out = urlConn.getOutputStream();
				writer = new DataOutputStream(out);
				String para = "order_id="+URLEncoder.encode(DESCoder.encrypt(""+order_id), "UTF-8")
						+ "&goods_id="+URLEncoder.encode(DESCoder.encrypt(tjsonobj.getString("goods_id")), "UTF-8")
						+ "&buyer="+URLEncoder.encode(DESCoder.encrypt(getData("id")), "UTF-8")
						+ "&seller="+URLEncoder.encode(DESCoder.encrypt(getData("user_id")), "UTF-8")
						+ "&seller_credit="+URLEncoder.encode(DESCoder.encrypt(""+seller_credit), "UTF-8");
				System.out.println(url+"addcredit.php?"+para);
				writer.writeBytes(para);
				writer.flush();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result2 = "";
					while ((inputLine = reader.readLine()) != null) {
						result2 += inputLine.trim();
					}
					if (result2 != null&&result2.startsWith("\ufeff")) {
						result2 = result2.substring(1);
					}
					return;
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}finally {
				
				myDialog.dismiss();
				alertFlag = 0;
				try {
					reload = false;
					if (writer != null) writer.close();
					if (out != null) out.close();
					if (reader != null) reader.close();
					if (inputReader != null) inputReader.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();

			}
		}
	}
    
    public void showDetail(View v){
    	Intent intent = new Intent(OrderInfoActivity.this,ShowDetailActivity.class);
		// Passes order_no, not the numeric order_id, under the "order_id" key.
		intent.putExtra("order_id", order_no);
		startActivity(intent);
    }
    /**
     * After confirmation, sends status -1 through updateorder; on success h hides the pay and
     * cancel panels.
     */
    public void quxiao(View v){
    	new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage("确定取消订单吗？")
        .setCancelable(false)
        .setPositiveButton("确定",new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialoginterface, int i)
          {
        	  try{
            	  
            	  // Cleared first so a failed request leaves empty text, which case 1 of h rejects
            	  // without any toast.
            	  result = "";
            	  status = -1;
            	  myDialog.show();
          		new Thread() {
  					public void run() {
  						Looper.prepare();
  						updateorder();
  						if(alertFlag ==0){
  							h.sendEmptyMessage(1);
  						}
  					}
  				}.start();
        	  }catch(Exception e){}
          }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		})
        .show();
    }
    /**
     * After confirmation, sends status 4 through updateorder; shengqingtuikuan runs the same flow.
     */
    public void shenqingtuikuan(View v){
    	new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage("确定要退款吗？")
        .setCancelable(false)
        .setPositiveButton("确定",new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialoginterface, int i)
          {
        	  try{
            	  
            	  
            	  status = 4;
            	  myDialog.show();
          		new Thread() {
  					public void run() {
  						Looper.prepare();
  						updateorder();
  						if(alertFlag ==0){
  							h.sendEmptyMessage(1);
  						}
  					}
  				}.start();
        	  }catch(Exception e){}
          }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		})
        .show();
    }
    public void querentuikuan(View v){
    	
    }
    /**
     * After confirmation, sends status 3 through updateorder; on success h hides the yifahuo
     * panel.
     */
    public void querenshouhuo(View v){
    	new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage("确定收货吗？")
        .setCancelable(false)
        .setPositiveButton("确定",new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialoginterface, int i)
          {
        	  try{
            	  
            	  
            	  status = 3;
            	  myDialog.show();
            	  System.out.println("status====="+status);
          		new Thread() {
  					public void run() {
  						Looper.prepare();
  						updateorder();
  						if(alertFlag ==0){
  							h.sendEmptyMessage(1);
  						}
  					}
  				}.start();
        	  }catch(Exception e){}
          }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		})
        .show();
    }
    
    /**
     * Same confirmation and status 4 update as shenqingtuikuan.
     */
    public void shengqingtuikuan(View v){
    	new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage("确定要退款吗？")
        .setCancelable(false)
        .setPositiveButton("确定",new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialoginterface, int i)
          {
        	  try{
            	  
            	  
            	  status = 4;
            	  myDialog.show();
          		new Thread() {
  					public void run() {
  						Looper.prepare();
  						updateorder();
  						if(alertFlag ==0){
  							h.sendEmptyMessage(1);
  						}
  					}
  				}.start();
        	  }catch(Exception e){}
          }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		})
        .show();
    }
    /**
     * Runs tuihuo without a confirmation dialog and reports through case 1 of h, which uses
     * whatever status currently holds.
     */
    public void reasonsubmit(View v){
    	result = "";
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				tuihuo();
				if(alertFlag ==0){
					h.sendEmptyMessage(1);
				}
			}
		}.start();
    }
    public void reasoncancel(View v){
    	
    }
    public void credit(View v){
    	Intent intent = new Intent(OrderInfoActivity.this,CreditActivity.class);
		// Passes the numeric order_id as an int extra under "id", unlike showDetail, which passes
		// a String.
		intent.putExtra("id",order_id);
		startActivity(intent);
    }
    
    public void creditcancel(View v){
    	
    }
    /**
     * pay_type 2 starts the payment plugin with the order's tn; any other value opens
     * PayPdsActivity with the order's serial, goods, time, amount and order number.
     */
    public void pay(View v){
		//支付--------start
    	try{
    		if(tjsonobj.getInt("pay_type") == 2){
    			System.out.println("tn="+tjsonobj.getString("tn"));
    			// The "00" mode argument is passed as is; the outcome comes back through the
    			// pay_result extra read in onActivityResult.
    			UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, tjsonobj.getString("tn"), "00");
    		}else{
    			Intent intent = new Intent(OrderInfoActivity.this,PayPdsActivity.class);
    			intent.putExtra("order_id", order_id);
    			intent.putExtra("serial", tjsonobj.getString("serial"));
    			intent.putExtra("prodid", tjsonobj.getString("goods_id"));
    			// goods_array is re-parsed from its text, which works whether the reply holds it
    			// as a nested object or as a JSON string.
    			intent.putExtra("prodna", new JSONObject(tjsonobj.getString("goods_array")).getString("name"));
    			intent.putExtra("ordertm", tjsonobj.getString("create_time"));
    			intent.putExtra("tranam", tjsonobj.getString("order_amount"));
    			intent.putExtra("payid", tjsonobj.getString("order_no"));
        		startActivity(intent);
    		}
    		
    	}catch(Exception e){e.printStackTrace();}
    	
		//支付--------end
    }
    
	/**
	 * Runs addcredit on a worker thread; the message 2 it sends has no case in h, so nothing
	 * updates on screen.
	 */
	public void submitcredit(View v){
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				addcredit();
				if(alertFlag ==0){
					h.sendEmptyMessage(2);
				}
			}
		}.start();
		
	}
    
    /**
     * On "refreshorderinfo" runs the same status 1 update as a successful payment result in
     * onActivityResult.
     */
    private class myBroadcastReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            // The registered filter admits only this action, so action is non-null here.
            if (action.equals("refreshorderinfo")) {
            	//支付
            	result = "";
        		status = 1;
        		myDialog.show();
        		new Thread() {
					public void run() {
						Looper.prepare();
						updateorder();
						if(alertFlag ==0){
							h.sendEmptyMessage(1);
						}
					}
				}.start();
            }
        }  
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    public void toback(View v){
    	
		finish();
	}
    
    /**
     * Only a result carrying pay_result "success" acts: it sends status 1 through updateorder;
     * "fail" and "cancel" take no action.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if (data == null) {  
            return;  
        }  
        String str = data.getExtras().getString("pay_result");  
        // equalsIgnoreCase also accepts "SUCCESS" or "Success".
        if (str.equalsIgnoreCase("success")) {  
        	Toast.makeText(OrderInfoActivity.this,"支付成功！", Toast.LENGTH_SHORT).show();
        	status = 1;
    		myDialog.show();
    		new Thread() {
				public void run() {
					Looper.prepare();
					updateorder();
					if(alertFlag ==0){
						h.sendEmptyMessage(1);
					}
				}
			}.start();
        } else if (str.equalsIgnoreCase("fail")) {  
        } else if (str.equalsIgnoreCase("cancel")) {  
        }  
    }  
}
