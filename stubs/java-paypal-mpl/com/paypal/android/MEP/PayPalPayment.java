// Stand-in for the PayPal MPL SDK (com.paypal.android.MEP): the payment asked for. The sender is
// known only once a payment is made, which never happens here.
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable {
	String recipient, merchantName, currency, itemDescription, senderEmail;
	float amount;

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public String getSenderEmail() {
		return senderEmail;
	}
}
