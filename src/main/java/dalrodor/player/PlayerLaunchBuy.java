/*
 * Shows a purchase screen with two buttons: one opens a store details page for the full edition,
 * the other starts PlayerLaunchPayPal and waits for its result. The screen's content comes from a
 * separate scroll-view layout inflated into the root RelativeLayout. The screen closes itself only
 * when that activity returns RESULT_OK with its check extra set to true.
 */
package dalrodor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class PlayerLaunchBuy extends Activity implements View.OnClickListener
{
	/**
	 * Request code for the PlayerLaunchPayPal launch, matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_FINISH=1;

	RelativeLayout mRLLaunchBuy=null;
	private Button mBtnBuyFromMarket=null;
	private Button mBtnPayWithPayPal=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.launch_buy);
	    
	    mRLLaunchBuy= findViewById(R.id.RLLaunchBuy);
	    
    	LayoutInflater layoutInflater = (LayoutInflater)PlayerLaunchBuy.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Passing the parent with attachToRoot false gives the view RelativeLayout layout params
    	// without attaching it, so it is added explicitly on the next line.
    	ScrollView sv=(ScrollView)layoutInflater.inflate(R.layout.launch_buy_scrollview, mRLLaunchBuy, false);
	    mRLLaunchBuy.addView(sv);

	    mBtnBuyFromMarket= findViewById(R.id.BtnBuyOnMarket);
	    mBtnBuyFromMarket.setOnClickListener(this);
	    
	    mBtnPayWithPayPal= findViewById(R.id.BtnPayWithPayPal);
	    mBtnPayWithPayPal.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
	    if (v==mBtnBuyFromMarket)
	    {
	    	String sPackageName=getPackageName();
	    	
	    	// The dot must be escaped because split takes a regex; the array is empty only for a
	    	// name made of dots alone.
	    	String[] sArray=sPackageName.split("\\.");
	    	
	    	if (sArray.length>0)
	    	{
		    	// The full version's package differs only in its first segment
		    	sPackageName=sPackageName.replace(sArray[0],"dalrodor_full");
		    	
		    	// With a package named a.b the page opened is for dalrodor_full.b; String.replace
		    	// swaps every occurrence of the first segment's text, not only the leading one.
		    	Intent marketIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+sPackageName));
				startActivity(marketIntent);
	    	}
	    }
	    else if (v==mBtnPayWithPayPal)
	    {
	    	Intent paypalIntent=new Intent(this,PlayerLaunchPayPal.class);
	    	startActivityForResult(paypalIntent,REQUEST_CODE_FINISH);
	    }
	}

	/**
	 * Reapplies the dialog background after a configuration change; if loading it throws, the
	 * current background stays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);        
		
		try
		{
			Drawable drawable=getResources().getDrawable(R.drawable.dlg_buy_bk);
	        mRLLaunchBuy.setBackgroundDrawable(drawable);
		}
		catch (Exception e)
		{}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        switch(requestCode)	//判断是否为该Activity传出的Intent
        {
           	case REQUEST_CODE_FINISH:
           		
        		switch (resultCode)	//使用结果码进行判断
        		{
           			case RESULT_OK:
           				
        				if (data!=null)
        				{
        					// A missing extra defaults to false, so the screen stays open unless
        					// the check explicitly passed.
        					boolean bCheck=data.getBooleanExtra("dalrodor.player.launch.paypal_check_res",false);
        					if (bCheck)
        						finish();
        				}
        				
        				break;
           							        				
           			default:
           				break;
        		}
        		
           		break;
           		
           	default:
           		break;           		
         }
	}
}
