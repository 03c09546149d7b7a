/*
 * Activity that shows the outcome of a payment check passed in as Intent extras. The success flag
 * switches the two hint texts, and the transaction id and serial are shown when present. The first
 * press of the back key is swallowed, so the confirm button is the way out; it broadcasts the
 * check result within this app's package and then finishes the activity.
 */
package dalrodor.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlayerPayPalResult extends Activity implements View.OnClickListener{

	private RelativeLayout mRLPayPalResult = null;
	private Button mBtnConfirm = null;

	private TextView mTVHintOne = null;
	private TextView mTVHintTwo = null;
	private TextView mTVTransactionId = null;
	private TextView mTVSerial = null;
	private boolean mbPayPalCheckRes = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal_result);

		mRLPayPalResult = findViewById(R.id.RLPayPalResult);

		mTVHintOne = findViewById(R.id.TVPayPalHintOne);
		mTVHintTwo = findViewById(R.id.TVPayPalHintTwo);
		mTVTransactionId = findViewById(R.id.TVTransactionId);
		mTVSerial = findViewById(R.id.TVSerial);

		Bundle bd = getIntent().getExtras();
		if (null != bd) {
			// Bundle.getBoolean yields false when the key is missing, so a missing result is
			// treated as a failed check and the hints set in the layout stay.
			mbPayPalCheckRes = bd.getBoolean("dalrodor.player.launch.paypal_check_res");
			String sTransactionId = bd.getString("dalrodor.player.launch.paypal_transactionid");
			String sSerial = bd.getString("dalrodor.player.launch.paypal_serial");

			if (mbPayPalCheckRes) {
				mTVHintOne.setText(R.string.paypal_check_success_hint_one);
				mTVHintTwo.setText(R.string.paypal_check_success_hint_two);
			}

			if (null != sTransactionId) {

				mTVTransactionId.setText(sTransactionId);
			}
			if (null != sSerial) {
				mTVSerial.setText(sSerial);
			}
		}


		mBtnConfirm = findViewById(R.id.BtnPayPalSuccessConfirm);
		mBtnConfirm.setOnClickListener(this);
	}

	//consume the back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the initial press is consumed; repeat events break out of the switch and
				// reach the default handling.
				if (event.getRepeatCount() == 0) {
					return true;
					
				}
				break;//end keyback
		}//end switch()
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// sendBC runs before finish, because sendBC does nothing once the activity is finishing.
		if (v == mBtnConfirm) {
			sendBC(mbPayPalCheckRes);
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// The background is reapplied on each configuration change, and any failure to load it
			// is ignored.
			Drawable drawable = getResources().getDrawable(R.drawable.dlg_buy_bk);
			mRLPayPalResult.setBackgroundDrawable(drawable);
		}
		catch (Exception e) {

		}
	}//end onConfigurationChanged


	private void sendBC(boolean bRes) {
		if (!isFinishing()) {
			Intent intent = new Intent();
			intent.setAction("dalrodor.player.to_activity");
			// setPackage limits delivery to receivers in this app's own package.
			intent.setPackage(getPackageName());
			intent.putExtra("dalrodor.player.launch.paypal_check_res", bRes);
			sendBroadcast(intent);
		}
	}
}
