/*
 * Fills a form from the private "user" shared preferences, reading name, mobile and project name
 * once when the activity is created and placing them into three text fields.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

public class AppiontmentInfo extends Activity {
	EditText username = null;
	EditText mobile = null;
	EditText address = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appiontmentinfo);

		username = (EditText) findViewById(R.id.username);
		mobile = (EditText) findViewById(R.id.mobile);
		address = (EditText) findViewById(R.id.address);

		username.setText(getData("name"));
		mobile.setText(getData("mobile"));
		// The address field is filled from the stored "project_name" value.
		address.setText(getData("project_name"));
	}

	private String getData(String key) {
		SharedPreferences preferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// A key that was never stored returns an empty string, so its field stays blank.
		return preferences.getString(key, "");
	}
}
