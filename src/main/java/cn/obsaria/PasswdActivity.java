/*
 * Screen that takes a password and hands it, with an account number, to native jniAPI calls, then
 * returns the resulting cipher text to the launching activity. onCreate stops the system soft
 * keyboard from showing and calls KeyboardUtil's showKeyboard on each touch of the field. It also
 * reads the account from the intent extras. On submit, each of three failures shows a dialog: a
 * length other than 6, a negative result from the license read, or a result beginning with ERROR.
 * On success the cipher text and account go back with RESULT_OK and the activity finishes.
 */
package cn.obsaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Method;

public class PasswdActivity extends Activity {
	private static final String TAG = "PasswdActivity";
	private EditText edPasswd;
	private Button btSummitPay;
	private Bundle bundle;
	private Intent intent;
	private String account;
	private Context context;
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwd);
		context = this;
		activity = this;
		edPasswd = (EditText) findViewById(R.id.edPasswd);
		btSummitPay = (Button) findViewById(R.id.btSummitPay);

		// 隐藏系统自带的输入法
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Reflection calls setShowSoftInputOnFocus(false) so that focusing the field does not
		// raise the system keyboard; if this fails, the exception is only logged.
		Method method = null;
		try
		{
			method = edPasswd.getClass().getMethod(
					"setShowSoftInputOnFocus", boolean.class);
			method.setAccessible(true);
			method.invoke(edPasswd, false);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		edPasswd.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				new KeyboardUtil(activity, context, edPasswd).showKeyboard();
				// Returning false lets the EditText still handle the touch itself, for example
				// taking focus.
				return false;
			}
		});
		intent = getIntent();
		bundle = intent.getExtras();
		account = bundle.getString("account");
		// A missing account falls back to a fixed default number, so the native call always
		// receives an account.
		if(account == null)
			account="0000000000000000";
		btSummitPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String passwd = edPasswd.getText().toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(PasswdActivity.this);
				builder.setPositiveButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){}
				});
				if (passwd.length() != 6)
				{
					builder.setTitle("\ufffd\ufffd\ufffd\ufffd");
					builder.setMessage("\ufffd\ufffd\ufffd\ubce4\ufffd\u0231\ufffd\ufffd\ufffd\u03aa6\u03bb\ufffd\ufffd");
					builder.show();
				}
				else
				{
					jniAPI passwdJni = new jniAPI();
					int ret = passwdJni.HisuReadLicFromAssets(getAssets(),
							"jni.lic");
					if (ret < 0)
					{
						builder.setTitle("\ufffd\ufffd\ufffd\ufffd");
						builder.setMessage("\ufffd\ufffd\ufffd\u043a\ufffd\ufffd\ufffd\u05a4\u02a7\ufffd\ufffd[" + ret + "]");
						builder.show();
					}
					else
					{
						String cipherText = passwdJni
								.HisuGetPinCipherOfSpecAccount(passwd,
										passwd.length(), account,
										account.length());
						// A failed native call returns text with an ERROR prefix, and the part
						// after the sixth character is shown as the detail.
						if (cipherText.substring(0, 5).equals("ERROR"))
						{
							builder.setTitle("\ufffd\ufffd\ufffd\ufffd");
							builder.setMessage("\ufffd\ufffd\ufffd\ubd26\ufffd\ufffd\u02a7\ufffd\ufffd["
									+ cipherText.substring(6) + "]");
							builder.show();
						}
						else
						{
							getIntent().putExtra("cipherText", cipherText);
							bundle.putString("cipherText", cipherText);
							bundle.putString("account", account);
							// The caller receives the launching intent itself as result data, with
							// cipherText added to it.
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		});
	}
}
