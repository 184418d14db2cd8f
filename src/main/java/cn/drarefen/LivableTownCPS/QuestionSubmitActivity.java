/*
 * Lets the user type a question, posts it to the server's addquestion.php endpoint, and reports
 * the outcome. tijiao shows a modal waiting dialog and starts a worker thread that runs
 * doQuestion. doQuestion builds a POST body from the stored user id, the stored project id and the
 * typed text, each encrypted with DESCoder and then URL-encoded, and leaves the reply in the
 * shared result field. If the dialog was not cancelled with the back key, the worker then posts
 * message 0 to the handler h. h reads result on the main thread, shows a toast and, on success,
 * broadcasts a refresh and closes the screen.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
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
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class QuestionSubmitActivity extends Activity {

	public EditText et = null;
	Dialog myDialog = null;
	/**
	 * Set to 1 when the back key dismisses the waiting dialog; the worker thread then skips
	 * posting to h, so a cancelled submit shows no toast.
	 */
	int alertFlag = 0;
	/**
	 * Server reply, written by the worker thread and read by h; it stays empty when the request
	 * throws or the status is not 200.
	 */
	String result = "";
	String url = "";
	String id = "";
	String question_id = "";
	boolean reload = false;
	private static final int requestCode = 888;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionsubmit);		
		// Base server address; endpoint names such as addquestion.php are appended to it directly.
		url=(String)getResources().getText(R.string.url);
		et = (EditText) findViewById(R.id.questiontext);
		
		myDialog=new Dialog(this, R.style.Transparent1);
		// The back key closes the dialog and marks the submit as cancelled; returning false lets
		// the key event continue to be handled normally.
		myDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}
	
	public void toback(View v){
		finish();
	}
	
	public void qingkong(View v){
		et.setText("");
	}
	
	public void tijiao(View v){
		// Clearing result and alertFlag before each submit keeps an earlier reply or cancel from
		// affecting this one.
		result = "";
		alertFlag = 0;
		myDialog.show();
		new Thread(){
			public void run() {
				Looper.prepare();
				doQuestion();
				if(alertFlag==0) {
					h.sendEmptyMessage(0); 
			    }
			}
		}.start();
		
	}
	
	private void saveData(String key, String value) {

		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Reads from the private "user" preferences file; a missing key yields an empty string, which
	 * is then encrypted and sent like any other value.
	 */
	private String getData(String key) {
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}
	
    public void doQuestion() {
		reload = true;

		URL url1 = null;
		try {
			url1 = new URL(url + "addquestion.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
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
				urlConn.setDoOutput(true); // 传递参给服务器器必写这句话
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				String para = "user_id="
						+ URLEncoder.encode(DESCoder.encrypt(getData("id")),
								"UTF-8") + "&project_id="
						+ URLEncoder.encode(DESCoder.encrypt(getData("project_id")),
								"UTF-8") + "&question="
						+ URLEncoder.encode(DESCoder.encrypt(et.getText().toString()),
								"UTF-8");

				System.out.println(url + "addquestion.php?" + para);
				data.writeBytes(para);
				data.flush();

				// Only a 200 reply is read; any other status leaves result empty, which h reports
				// as a data failure.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					result = "";
					// Lines are trimmed and joined with no separator, so a reply of "1" followed
					// by "ok" becomes "1ok".
					while (true) {
						String readLine = reader.readLine();
						if (readLine == null) {
							break;
						} else {
							result += readLine.trim();
						}
					}
					// 去除返回数据中的BOM符
					if (result != null && result.startsWith("\uFEFF")) {

						result = result.substring(1);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			finally {
				// Runs whether the request succeeded or threw, so the waiting dialog always closes
				// once the worker reaches this point.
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
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and may show toasts and call finish.
     */
    Handler h=new Handler() {
    	@Override
	   	public void handleMessage(Message msg) {
	        switch (msg.what) {
		        case 0:
		        	if(!"".equals(result)){
		        		// Any reply containing the character 1 counts as success; for example "1"
		        		// passes and "0" fails.
		        		if (result.indexOf("1")>-1) {
		        			Toast.makeText(QuestionSubmitActivity.this, "提交成功!", Toast.LENGTH_SHORT).show();
		        			Intent intent = new Intent("refreshquestionlist");
		        			sendBroadcast(intent);
		        			finish();	
			        	} else{
			        		Toast.makeText(QuestionSubmitActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();	        		
			        	}
		        	} else{
		        		Toast.makeText(QuestionSubmitActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();		        		
		        	}
		        	break;
	        }
	    }
    };
    
}
