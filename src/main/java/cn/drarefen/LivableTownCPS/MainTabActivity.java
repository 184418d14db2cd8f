/*
 * Builds the main screen as a TabHost with one tab, tagged shouye and labelled 首页, whose content
 * is ShouyeActivity started from an intent.
 */
package cn.drarefen.LivableTownCPS;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * 主界面：一个标签页，即首页
 */
public class MainTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("shouye").setIndicator("首页")
				.setContent(new Intent(this, ShouyeActivity.class)));
	}
}
