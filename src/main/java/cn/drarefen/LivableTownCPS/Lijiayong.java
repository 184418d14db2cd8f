/*
 * Menu screen whose buttons each open one fee screen: water, electricity, property or parking.
 * Each handler starts its screen with a plain explicit Intent carrying no extras, so this menu
 * stays underneath; toback closes it.
 */
package cn.drarefen.LivableTownCPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Lijiayong extends Activity{

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lijiayong);
		
	}
	public void waterfee(View v){
		Intent intent = new Intent(this, JiaoshuifeiActivity.class);
		startActivity(intent);
	}
	public void powerfee(View v){
		Intent intent = new Intent(this, JiaodianfeiActivity.class);
		startActivity(intent);
	}
	public void wuyefei(View v){
		Intent intent = new Intent(this, WuyefeiPdsActivity.class);
		startActivity(intent);
	}
	public void parkingfee(View v){
		Intent intent = new Intent(this, ParkingFeeActivity.class);
		startActivity(intent);
	}
	public void toback(View v){
		finish();
	}
}
