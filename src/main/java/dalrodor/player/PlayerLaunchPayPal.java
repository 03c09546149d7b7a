/*
 * Shows a purchase screen with a PayPal checkout button and sends a locale-priced payment through
 * PayPalActivity. When a transaction ID comes back, it confirms the purchase on a background
 * thread through PlayerJNI.payPalCheck. onCreate builds the layout around one static PayPal
 * instance, and onClick builds the payment and starts checkout. onActivityResult shows the
 * progress dialog and posts PAYPAL_CHECK; mHandler then starts PayPalCheckThread, which retries or
 * posts PAYPAL_CHECK_ACK. The ACK closes the dialog, opens PlayerPayPalResult and finishes.
 * msTransactionID, msSenderEmail, msSerial, mbPayPalCheckRes and mnPayPalCheckCount are shared by
 * the UI thread and the check thread without locks.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import java.util.Locale;
import java.util.MissingResourceException;

public class PlayerLaunchPayPal extends Activity implements View.OnClickListener 
{
//=============================================================================
	// Define constant
	//=========================================================================
	//PayPal setting
 	private final String PAYPAL_APP_ID = "YOUR_PAYPAL_APP_ID";
 	private final int PAYPAL_ENV = 1;
 	private final String PAYPAL_RECEIPIANT = "billing@merchant.example";  
 	 	
	/**
	 * Message codes for mHandler: PAYPAL_CHECK starts a verification thread, and PAYPAL_CHECK_ACK
	 * reports that thread's outcome on the UI thread.
	 */
	private final int PAYPAL_CHECK = 0;
	private final int PAYPAL_CHECK_ACK = 1;
	

	//=========================================================================
	// global variable
	//=========================================================================
	static PayPal mPaypal = null;
	
	private Context mContext = null; 
	private CheckoutButton mCheckoutBtnPaypal = null;
	private RelativeLayout mRLLaunchPayPal = null;
	
	private PayPalPayment mNewPayPalPayMent = null;
	private String msTransactionID = null;
	private String msSenderEmail = null;
	private String msSerial = null;
	
	/**
	 * Retries made so far for a null serial; with mnPayPalCheckMax 3 the counts 0 and 1
	 * reschedule, and at 2 (2+1 is not below 3) the thread gives up, so there are at most three
	 * attempts.
	 */
	private int mnPayPalCheckCount = 0;
	/**
	 * Written by the check thread before it posts PAYPAL_CHECK_ACK and read by the handler when it
	 * builds the result intent.
	 */
	private boolean mbPayPalCheckRes = false; 	//check 1st payment
	private final int mnPayPalCheckMax = 3; 	//the count of checking
	//=========================================================================	
	
	//=========================================================================
	//Override method of Ativity
	//=========================================================================	
 	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		mContext = this;
	
        // Set the layout from the xml
        setContentView(R.layout.launch_buy);

        // Only the first onCreate in the process creates the static PayPal object and disables
        // shipping; later instances reuse it and only refresh its language from the current
        // locale.
        if (mPaypal == null)
        {
        	//Create new PayPal object
    		mPaypal = PayPal.initWithAppID(getBaseContext(), PAYPAL_APP_ID, PAYPAL_ENV);
    		//Disable PayPal's support for shipping.
    		mPaypal.setShippingEnabled(false);		
        }
        
	    //setting the language
	    mPaypal.setLang(getPayPalLanguage());
	    	
	    //create new button
	    mCheckoutBtnPaypal = mPaypal.getPaymentButton(3, this, 1);
	    mCheckoutBtnPaypal.setGravity(Gravity.CENTER);	
	    //addListener
	    mCheckoutBtnPaypal.setOnClickListener(this);	    
	    
	    //setLayoutParams
	    RelativeLayout.LayoutParams rlLaunchCheckout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the button to the bottom edge with 10-pixel margins at the bottom, left and right,
		// leaving the rest of the layout to the scroll view.
		rlLaunchCheckout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlLaunchCheckout.bottomMargin = 10;
		rlLaunchCheckout.leftMargin = 10;
		rlLaunchCheckout.rightMargin = 10;
	    
	    mCheckoutBtnPaypal.setLayoutParams(rlLaunchCheckout); 
	    
	    //find the launchbuy layout
		mRLLaunchPayPal = findViewById(R.id.RLLaunchBuy);	    
	    
	    //Set Checkout Button to layout
	    mCheckoutBtnPaypal.setId(1); //the ID is referenced by the scrollview layout rule
	    // setId(1) has to run before the scroll view's ABOVE rule reads getId(), or that rule
	    // would point at no view.
	    mRLLaunchPayPal.addView(mCheckoutBtnPaypal);
	    	    
	    //Create scrollview and textview form XML
	    LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated against the parent with attachToRoot false, so it can get its own layout params
	    // before the explicit addView below.
	    ScrollView sv = (ScrollView)layoutInflater.inflate(R.layout.launch_paypal_scrollview, mRLLaunchPayPal, false);
	    
	    //setLayoutParams
	    RelativeLayout.LayoutParams rlScrollview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		rlScrollview.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The scroll view stretches from the top of the layout down to the button's top edge, so
		// its text never runs under the button.
		rlScrollview.addRule(RelativeLayout.ABOVE, mCheckoutBtnPaypal.getId());

		sv.setLayoutParams(rlScrollview);
	    
	    //add scrollview to layout
	    mRLLaunchPayPal.addView(sv);
    }
 	
	@Override
	public void onClick(View v) 
	{	
		// Only the checkout button is wired to this listener, so any other view is ignored.
		if (v == mCheckoutBtnPaypal)
		{
			//get the default locale
			Locale loc = Locale.getDefault();	
			String sCurrency = null;
			float fAccoun = 0f;
			
			// getISO3Country and getISO3Language throw MissingResourceException when the locale
			// has no three-letter code. The empty catch blocks keep these defaults, which match
			// none of the checks below.
			String sISO3Coun = "eng";
			try
			{
				//get the country
				sISO3Coun = loc.getISO3Country();
			}
			catch (MissingResourceException e)
			{
				
			}
			
			String sISO3Lan = "eng";
			try
			{
				//get the language
				sISO3Lan = loc.getISO3Language();			
			}
			catch (MissingResourceException e)
			{
			}
			
			// Price by locale: language zho with country twn (zh_TW) pays 60 TWD. Every other
			// locale, including zh_CN, whose country is chn, pays 1.99 USD.
			if (sISO3Lan.equalsIgnoreCase("ZHO") && sISO3Coun.equalsIgnoreCase("twn"))
			{
				sCurrency = "TWD";
				fAccoun = 60f;
			}
			else
			{
				sCurrency = "USD";
				fAccoun = 1.99f;	
			}			
			
			//New PayPal payment
			mNewPayPalPayMent = new PayPalPayment();
			 
			//Set a recipient email address.		    	    		
			mNewPayPalPayMent.setRecipient(PAYPAL_RECEIPIANT);
			
			//Set app name for merchant name
			mNewPayPalPayMent.setMerchantName(getString(R.string.app_name));
			
			//Set the currency type. 			
			mNewPayPalPayMent.setCurrency(sCurrency);
			
			//Set the payment amount, excluding tax and shipping costs.			
			mNewPayPalPayMent.setAmount(fAccoun);
			
			//Sets the item description. This gets shown to the user also.
			mNewPayPalPayMent.setItemDescription(getString(R.string.paypal_item_description));
			
			// The payment travels as an extra under the key PayPalActivity reads. Request code 1
			// is the only one onActivityResult handles, and mNewPayPalPayMent is kept so the
			// sender email can be read back afterwards.
			Intent checkoutIntent = new Intent(this, PayPalActivity.class);
		    checkoutIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", mNewPayPalPayMent);
			startActivityForResult(checkoutIntent, 1);					
				
		}	
	}	
	
	/**
	 * Reloads the dlg_buy_bk background on each configuration change so the resource variant
	 * matching the new configuration is used. Any exception is swallowed and the old background
	 * stays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig); 
	        	    	    
	    try 
	    {
			Drawable d= getResources().getDrawable(R.drawable.dlg_buy_bk); 
			mRLLaunchPayPal.setBackgroundDrawable(d);			 
	    }
	    catch (Exception e) 
	    {
	    }   
	}	
	
	//override onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Only the checkout started with request code 1 is handled. Result code 2 is treated as a
	    // payment error, and any other code, such as RESULT_CANCELED, does nothing.
	    if (requestCode == 1) 
	    {
	    	switch(resultCode)
	    	{
	    		case Activity.RESULT_OK:      	
	    			//The payment returned a transaction.
	    			boolean bPayment = true;
	    			// Cleared first so a transaction ID left from an earlier purchase can never
	    			// reach the check thread.
	    			msTransactionID = null;
	    			if (data != null)
	    			{
	    				msTransactionID = data.getStringExtra("com.paypal.android.TRANSACTION_ID");				
	    				// A missing ID or "-1" counts as no transaction: the wrong-transaction-id
	    				// toast is shown and no check starts.
	    				if (msTransactionID == null || msTransactionID.equals("-1"))
	    				{
	    					bPayment = false;
	    				}
	    			}
	    			else
	    			{
	    				bPayment = false;
	    			}	    		
	    			
					if (bPayment)
					{
						if (mNewPayPalPayMent != null)
						{
							// Read from the payment built in onClick; this stays null if no
							// checkout was started from this instance.
							msSenderEmail = mNewPayPalPayMent.getSenderEmail();
						}
						
						// The dialog is shown only when it is not already visible, so a second
						// result during a running check does not stack dialogs.
						if (mProgressDialog == null || !mProgressDialog.isShowing())
						{
							showDialog(DIALOG_PROGRESS);
						}						
					
						// The first attempt goes through the handler, the same path the delayed
						// retries use.
						mHandler.sendEmptyMessage(PAYPAL_CHECK);
					}
					else
					{
	    				Toast.makeText(this, R.string.payment_failed_wrong_transaction_id, Toast.LENGTH_LONG).show(); 
					}	    		
	    			
	    			break;
	    			
	    		case 2:    			
	    			//An error occurred during the payment.
	    			String errorID = null;
	    			String errorMessage = null;
	    			
	    			if (data != null)
	    			{
	    				errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
	    				errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE"); 
	    			}
	    			
	        		// Error ID "-1" is reported as PayPal still initializing. Otherwise the toast
	        		// is payment_failed plus "(id):message"; with no data intent both are null, so
	        		// it ends in "(null):null".
	        		if (errorID != null && errorID.equals("-1"))
	        		{
	        			Toast.makeText(this, R.string.paypal_initializing, Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
						String sPrompt = getString(R.string.payment_failed);
						sPrompt += "(" + errorID + "):" + errorMessage; 
	    				Toast.makeText(this, sPrompt, Toast.LENGTH_LONG).show();
	        		} 	
	    			
	    			break;    			    			
	    	}
	    }
	}	
	
	/**
	 * Builds language_country from the default locale and folds it onto a smaller set of codes.
	 * For example, en_AU becomes en_US, es_CO becomes es_MX, fr_BE becomes fr_FR, nl_SR becomes
	 * nl_NL, pt_PT becomes pt_BR, ja_JP becomes jp_JP and zh_CN becomes zh_TW, while de_DE passes
	 * through unchanged. The check thread also sends this code to payPalCheck.
	 */
	private String getPayPalLanguage()
	{
		//get the locale for default
		Locale locale = Locale.getDefault();  
		String sPayPalLang = null;
		String sLang = locale.getLanguage();
		String sCoun = locale.getCountry(); 
		// With no country the result ends in an underscore, such as "de_". For en, es, fr, nl and
		// pt the prefix checks still match and replace it with a full code.
		sPayPalLang = sLang + "_" + sCoun;
		
		//zh_CN is mapped to zh_TW 	
		if (sPayPalLang.equalsIgnoreCase("zh_CN"))
		{
			sPayPalLang = "zh_TW";
		}
		else if (sPayPalLang.startsWith("en_"))
		{
			// Only the exact country code UK is kept; en_GB does not match and becomes en_US.
			if (sPayPalLang.equalsIgnoreCase("en_UK"))
			{
				//keep lang
			}
			else
			{
				sPayPalLang = "en_US";	
			}
		}
		else if (sPayPalLang.startsWith("es_"))
		{
			if (sPayPalLang.equalsIgnoreCase("es_AR") || sPayPalLang.equalsIgnoreCase("es_ES"))
			{
				//keep lang
			}
			else
			{
				//all other Spanish locales use es_MX
				sPayPalLang = "es_MX";	
			}
		}
		else if (sPayPalLang.startsWith("fr_"))
		{
			if (sPayPalLang.equalsIgnoreCase("fr_CA"))
			{
				//keep lang
			}
			else
			{
				//all other French locales use fr_FR
				sPayPalLang = "fr_FR";	
			}
		}
		else if (sPayPalLang.equalsIgnoreCase("ja_JP"))
		{
			//change lang to jp_JP
			sPayPalLang = "jp_JP";	
		}
		else if (sPayPalLang.startsWith("nl_"))
		{
			if (sPayPalLang.equalsIgnoreCase("nl_BE"))
			{
				//keep lang
			}
			else
			{
				//all other Dutch locales use nl_NL
				sPayPalLang = "nl_NL";	
			}
		}
		else if (sPayPalLang.startsWith("pt_"))
		{
			//all Portuguese locales use pt_BR
			sPayPalLang = "pt_BR";	
		}
		
		return sPayPalLang;
	}
		
	//=========================================================================
	//Handler
	//=========================================================================
    private Handler mHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what) 
    		{ 
    			// Every PAYPAL_CHECK, including delayed retries, starts a fresh thread with the
    			// current transaction ID. The return skips super.handleMessage.
    			case PAYPAL_CHECK:
    			{
    				PayPalCheckThread PayPalCheckThd = new PayPalCheckThread(msTransactionID, msSenderEmail); 
    				PayPalCheckThd.start();
    				
    				return;
    			}
    			
    			case PAYPAL_CHECK_ACK:
    			{
    				// The dialog is dismissed only if it is showing, because it may never have
    				// been shown.
    				if (mProgressDialog != null && mProgressDialog.isShowing())
    				{
    					dismissDialog(DIALOG_PROGRESS);
    				}
    				
    				Intent intent = new Intent();
    				intent.setClass(PlayerLaunchPayPal.this, PlayerPayPalResult.class);
					
    				Bundle bundle = new Bundle();
    				// msSerial is null or "NG" (any case) when the check failed. The result screen
    				// reads these three values under these keys.
    				bundle.putString("dalrodor.player.launch.paypal_serial", msSerial);
    				bundle.putString("dalrodor.player.launch.paypal_transactionid", msTransactionID);
    				bundle.putBoolean("dalrodor.player.launch.paypal_check_res", mbPayPalCheckRes);
    				intent.putExtras(bundle);
    		       
    				try
    				{
    					startActivity(intent);
    					
    					// Only a successful check sets RESULT_OK. On failure no result is set, so
    					// the caller sees the default RESULT_CANCELED.
    					if (mbPayPalCheckRes)
    					{
    						Intent returnIntent = new Intent();
    						returnIntent.putExtra("dalrodor.player.launch.paypal_check_res", mbPayPalCheckRes);
    						setResult(Activity.RESULT_OK, returnIntent);    						
    					}   
    					
    					// Reached only if startActivity did not throw; if it did, this activity
    					// stays open with the dialog already dismissed.
    					finish();
    				}
    				catch (Exception e)
    				{
        						
    				}
    				
    				break;    
    			}
    		}
    		
    		super.handleMessage(msg);
    	}
    };
    
	/**
	 * Runs the blocking payPalCheck call off the UI thread. It writes the outer fields msSerial,
	 * mbPayPalCheckRes and mnPayPalCheckCount, and talks back only through mHandler messages.
	 */
	private class PayPalCheckThread extends Thread
	{
		String msTransactionId = null;
		
		PayPalCheckThread(String sTransactionId, String sSenderEmail)
		{			
			msTransactionId = sTransactionId;
		}
		
		@Override
		public void run()
		{
			boolean bCheckFail = false;
			
			String sLan_code = getPayPalLanguage();
			msSerial = PlayerJNI.payPalCheck(mContext, msTransactionId, sLan_code);
			
			// Both null and "NG" in any case count as failure, but only a null serial is retried
			// below.
			if (msSerial == null || msSerial.equalsIgnoreCase("NG"))
			{
				bCheckFail = true;			
			}
			else
			{
				//set SharedPreference when get the serial 
				SharedPreferences prefs = mContext.getSharedPreferences(
						mContext.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("serial_verified", true);
				prefEditor.putString("serial", msSerial);		
				prefEditor.commit();
			}			
			
			if (bCheckFail)
			{
				if (msSerial == null && (mnPayPalCheckCount + 1) < mnPayPalCheckMax)
				{
					//no serial returned and the max count is not reached
					mnPayPalCheckCount++;
					//20sec will re-check
					mHandler.sendEmptyMessageDelayed(PAYPAL_CHECK, 20000);			
				}
				else
				{
					//go back to the page
					mbPayPalCheckRes = false; 
					// Reset so a later purchase in the same activity gets its full set of
					// attempts.
					mnPayPalCheckCount = 0;
					mHandler.sendEmptyMessage(PAYPAL_CHECK_ACK);
				}
			}		
			else
			{
				//go back to the page
				mbPayPalCheckRes = true;
				mnPayPalCheckCount = 0;
				mHandler.sendEmptyMessage(PAYPAL_CHECK_ACK); 
			}				
		}
	}
	
    //=========================================================================
    // Progress dialog
    //=========================================================================
    private final int DIALOG_PROGRESS = 0;
    /**
     * Set by onCreateDialog so other code can test isShowing; it stays null until the dialog is
     * first shown.
     */
    private ProgressDialog mProgressDialog = null;
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        ProgressDialog dialog = null;
        switch (id) 
        {
	        case DIALOG_PROGRESS:
		        {
		        	// The activity calls onCreateDialog once per id and reuses the dialog on later
		        	// showDialog calls. It is non-cancelable, so only PAYPAL_CHECK_ACK dismisses
		        	// it.
		        	mProgressDialog = new ProgressDialog(this);
		        	mProgressDialog.setMessage(getString(R.string.get_license_wait));
		        	mProgressDialog.setIndeterminate(true);
		        	mProgressDialog.setCancelable(false);
		            dialog = mProgressDialog;    
		 
		            break;
		        }                
        }           
        
        // Any id other than DIALOG_PROGRESS returns null.
        return dialog;
    }
}
