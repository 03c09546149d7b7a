// Stand-in for the PayPal MPL SDK (com.paypal.android.MEP): the checkout screen of the billing
// service. It takes no payment: it answers with no transaction (RESULT_CANCELED) and closes.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
