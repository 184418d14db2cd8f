/*
 * Shows an about screen: it fills the ver text view with this package's version name and
 * underlines the flsm text view. showFlsm opens HtmlActivity with a title and a page name as
 * extras, and toback closes the screen.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Version extends Activity {
	TextView flsm = null;
	TextView ver = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		flsm = (TextView) findViewById(R.id.flsm);
		// setFlags replaces the paint's whole flag set with UNDERLINE_TEXT_FLAG alone, so other
		// paint flags on this view are cleared.
		flsm.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ver = (TextView) findViewById(R.id.ver);
		ver.setText("Version " + getAppVersionName(this));
	}

	/**
	 *  获取应用程序版本号
	 *  上下文
	 *  返回应用程序版本号;
	 */
	public String getAppVersionName(Context context) {
		// Gives "" when the package lookup throws or the version name is null or empty, so the
		// label then reads "Version ".
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo("cn.drarefen.LivableTownCPS", 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	public void showFlsm(View v) {
		Intent intent = new Intent(this, HtmlActivity.class);  
		intent.putExtra("title", "法律声明");  
		intent.putExtra("url", "falvshengming.html");  
		startActivity(intent); 
	}
	public void toback(View v){
		finish();
	}
}
