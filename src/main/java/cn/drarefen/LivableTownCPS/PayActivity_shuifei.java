/*
 * Reuses the electricity payment screen for water: the initializer swaps the endpoint and refresh
 * action, and onCreate takes the addr extra as orgno.
 */
package cn.drarefen.LivableTownCPS;

import android.os.Bundle;

/**
 * 水费支付：与电费支付相同，提交 paywater.php，地址代替供电单位
 */
public class PayActivity_shuifei extends PayActivity_dianfei {
	{
		payName = "paywater.php";
		refreshAction = "refreshshuifei";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orgno = getIntent().getExtras().getString("addr");
	}
}
