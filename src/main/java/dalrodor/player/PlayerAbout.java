/*
 * Shows the about screen: a logo chosen by whether the app counts as the full version, the
 * installed software version, and the database version formatted as year/month/day when the number
 * is high enough. Everything is set up once in onCreate, and the back button closes the activity.
 */
package dalrodor.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PlayerAbout extends Activity implements View.OnClickListener 
{
	private Button mBtnAboutBack		=	null;
	private ImageView mImgLogo			=	null;
	private TextView mTextAboutTitle	=	null;
	private TextView mTextSoftVer		=	null;
	private TextView mTextDBVer			=	null;
	
	private final String mVersion  = "p.1.3.0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		SharedPreferences playerPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		boolean bFullVersion = false;
		// The beta flag always counts as the full version. Otherwise the stored serial_verified
		// flag decides, and it is false when absent.
		if(Player.mbBeta)
		{
			bFullVersion = true;
		}
		else
		{
			bFullVersion = playerPref.getBoolean("serial_verified", false);
		}
		    		
		mImgLogo			= findViewById(R.id.AboutLogo);
		mBtnAboutBack		= findViewById(R.id.BtnAboutBack);
		mBtnAboutBack.setOnClickListener(this);
		
		mTextAboutTitle		= findViewById(R.id.AboutTitle);
		mTextAboutTitle.setText(R.string.aboutTitle);
		
		if(bFullVersion)
		{
			mImgLogo.setBackgroundResource(R.drawable.dlg_about_logo);
		}
		else
		{
			mImgLogo.setBackgroundResource(R.drawable.dlg_about_logo_lite);
		}
		
		mTextSoftVer = findViewById(R.id.SoftwareVersion);
		
		String sSoftVersion;
		try 
		{
			// Shows the installed package's versionName. If the package can't be found, the
			// constant above is shown instead.
			sSoftVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).versionName;
		} 
		catch( PackageManager.NameNotFoundException e ) 
		{
			sSoftVersion = mVersion;
		    e.printStackTrace();
		}

		mTextSoftVer.setText(sSoftVersion);
		
	    SharedPreferences configPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	    
	    int nOldStorageLocation = configPref.getInt("set_storage_location", 0);
	    String sVersion = "";
	    // A nonzero stored storage location is passed as true.
	    int nVersion = PlayerDBOperate.getDBVersion(this, nOldStorageLocation != 0);
	    // Smaller values leave the DB version view as the layout defines it. Otherwise the digits
	    // are split four, two and two into year, month and day, and printed zero-padded with
	    // slashes.
	    if( nVersion >= 20100101 )
	    {
	    	int nYear =	nVersion / 10000;
	    	int nMonth =	( nVersion % 10000 ) / 100;
	    	int nDay =	( nVersion % 10000 ) % 100;
	    	
	    	sVersion = new String(String.format("%04d/%02d/%02d", nYear, nMonth, nDay));
	    	
		    mTextDBVer = findViewById(R.id.DBVersion);
			mTextDBVer.setText(sVersion);
	    }
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the back button is wired to this listener, and it closes the screen.
		if(v == mBtnAboutBack)
		{
			finish();
		}
	}
}
