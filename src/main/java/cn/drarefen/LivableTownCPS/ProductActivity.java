/*
 * Shows one product's details and passes them on to order submission. onCreate shows a loading
 * dialog and starts a thread that POSTs the encrypted goods_id to getgoodsinfo.php and leaves the
 * JSON text in result. The thread then sends message 0, and the handler parses that text into
 * goods and fills in the name, price and picture. buy builds its order from goods, so it only
 * works once that answer has been parsed.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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

import org.json.JSONObject;

/*
 * 商品详情
 */
public class ProductActivity extends Activity {
	TextView titleTV = null, nameTV = null, priceTV = null;
	ImageView headimg = null;
	Dialog myDialog = null;
	/**
	 * Set to 1 when back closes the loading dialog. It is checked before the result message is
	 * sent, and getGoods' finally block resets it to 0.
	 */
	int alertFlag = 0;
	/**
	 * result is written by the worker thread and read by the handler. url is the server base from
	 * resources and is also put in front of image paths.
	 */
	String result = "", url = "";
	String goods_id = "";
	/**
	 * Parsed product; null until the handler has read a valid answer.
	 */
	JSONObject goods = null;
	private AsyncHandler handler = new AsyncHandler();

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty result, from a failed or non-200 request, leaves the fields blank with
				// no toast. Only a malformed answer or a missing field shows the failure toast.
				if (!"".equals(result)) {
					try {
						goods = new JSONObject(result);
						nameTV.setText(goods.getString("name"));
						// sell_price is shown as text with a ￥ prefix, while buy reads the same
						// field as a double.
						priceTV.setText("￥" + goods.getString("sell_price"));
						// Image paths in the answer are relative to the server base url.
						loadImage(url + goods.getString("img"), headimg);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ProductActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);
		url = (String) getResources().getText(R.string.url);
		// The starting intent must carry extras. getExtras returns null without them, and this
		// line would then throw.
		goods_id = getIntent().getExtras().getString("goods_id");
		titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText(getIntent().getExtras().getString("title"));
		nameTV = (TextView) findViewById(R.id.name);
		priceTV = (TextView) findViewById(R.id.price);
		headimg = (ImageView) findViewById(R.id.headimg);
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				getGoods();
				if (alertFlag == 0) {
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 获取商品信息
	 */
	public void getGoods() {
		// Blocking network call, meant for the worker thread only. It waits up to 30 s to connect
		// and up to 30 s per read.
		URL url1 = null;
		try {
			url1 = new URL(url + "getgoodsinfo.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url1 != null) {
			HttpURLConnection urlConn = null;
			OutputStream out = null;
			DataOutputStream data = null;
			InputStream input = null;
			InputStreamReader inputReader = null;
			BufferedReader reader = null;
			try {
				urlConn = (HttpURLConnection) url1.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30 * 1000);
				urlConn.setReadTimeout(30 * 1000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// goods_id is encrypted, then URL-encoded, because Base64 output can contain +, /
				// and =.
				String para = "goods_id=" + URLEncoder.encode(DESCoder.encrypt("" + goods_id), "UTF-8");
				System.out.println(url1 + "?" + para);
				data.writeBytes(para);
				data.flush();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					String line = null;
					// Lines are trimmed and joined without breaks. A leading U+FEFF byte-order
					// mark is then dropped so that JSON parsing starts at the brace.
					while ((line = reader.readLine()) != null) {
						result += line.trim();
					}
					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The dialog closes in every outcome, exceptions included, before the thread
				// decides whether to send the message.
				myDialog.dismiss();
				alertFlag = 0;
				try {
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
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
	}

	private void loadImage(String url, ImageView imageView) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		CallbackImp callbackImpl = new CallbackImp(imageView, metric, 0);
		// loadDrawable returns a drawable it can give right away, or null; when it returns null,
		// the imgnull drawable fills the view.
		Drawable cacheImage = handler.loadDrawable(url, callbackImpl);
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		} else {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.imgnull));
		}
	}

	/**
	 * 购买
	 */
	public void buy(View v) {
		try {
			Intent intent = new Intent(ProductActivity.this, OrderSubmitActivity.class);
			// Every field read here must be present in the answer. One missing key, or goods still
			// being null, throws, and the catch leaves the user on this screen with no message.
			// The goods_id passed on is the int id from the answer, not the string extra.
			intent.putExtra("goods_id", goods.getInt("id"));
			intent.putExtra("store_nums", goods.getInt("store_nums"));
			intent.putExtra("cat_id", goods.getInt("cat_id"));
			intent.putExtra("product_id", goods.getInt("product_id"));
			intent.putExtra("price", goods.getDouble("sell_price"));
			intent.putExtra("goods_name", goods.getString("name"));
			intent.putExtra("headimg", goods.getString("img"));
			intent.putExtra("product_name", goods.getString("product_name"));
			intent.putExtra("product_value", goods.getString("product_value"));
			intent.putExtra("goods_no", goods.getString("goods_no"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void toback(View v) {
		finish();
	}
}
