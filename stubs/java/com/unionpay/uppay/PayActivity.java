// Stand-in for the UnionPay payment plug-in's screen: no bank is reachable, so 支付 answers
// "pay_result" = "fail" and back answers "cancel". Only a test may set payNextSuccess.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PayActivity extends Activity {
	// A test sets this to have the next payment answer "success"; it is cleared when used.
	public static boolean payNextSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFFFFFFFF);
		TextView tnTV = new TextView(this);
		tnTV.setTextColor(0xFF333333);
		tnTV.setText("银联支付 交易流水号：" + getIntent().getStringExtra("tn"));
		layout.addView(tnTV);
		Button payBtn = new Button(this);
		payBtn.setText("支付");
		payBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(payNextSuccess ? "success" : "fail");
				payNextSuccess = false;
			}
		});
		layout.addView(payBtn);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		answer("cancel");
	}

	private void answer(String payResult) {
		Intent data = new Intent();
		data.putExtra("pay_result", payResult);
		setResult(RESULT_OK, data);
		finish();
	}
}
