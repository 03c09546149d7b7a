// Stand-in for the PayPal MPL SDK (com.paypal.android.MEP), which no registry serves: the
// library object that hands out the checkout button. Payments go through PayPalActivity.
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {
	private String mLang;

	public static PayPal initWithAppID(Context context, String appId, int environment) {
		return new PayPal();
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setLang(String lang) {
		mLang = lang;
	}

	public CheckoutButton getPaymentButton(int type, Context context, int textType) {
		CheckoutButton button = new CheckoutButton(context);
		button.setText("PayPal (" + mLang + ")");
		return button;
	}
}
