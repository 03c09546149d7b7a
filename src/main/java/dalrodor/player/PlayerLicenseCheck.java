/*
 * Checks a license against a remote server and reports the result through a listener. Each check
 * sends a hand-built HTTP GET over PlayerNetwork's TCP calls. start records the license, sets
 * mbIsChecking, spawns LicenseCheckThread if none exists and posts LICENSE_CHECKING. The thread
 * runs licenseCheck, which maps the reply to a LICENSE_CHECK_* code, then posts
 * LICENSE_CHECK_COMPLETE with that code unless mbForceStop is set. mbIsChecking, mbForceStop,
 * msLicense and mLicenseCheckThread are shared by the caller and the worker without locks.
 */
package dalrodor.player;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import dalrodor.player.common.PlayerNetwork;

public class PlayerLicenseCheck 
{
	/**
	 * status is LICENSE_CHECKING with errid 0, or LICENSE_CHECK_COMPLETE with the code
	 * licenseCheck returned.
	 */
	public interface OnLicenseCheckListener 
	{
		/**
		 * Called when license check status updated. You could make some reactions to various status.
		 *  
		 * @param status The status, LICENSE_CHECKING or LICENSE_CHECK_COMPLETE. 
		 * @param errid The check result.
		 * @see #getErrorString(int)
		 */
		public abstract void onLicenseCheckUpdate(int status, int errid);		
	}	
	
	public static final int LICENSE_CHECKING = 30;
	public static final int LICENSE_CHECK_COMPLETE = 31;

	/**
	 * Codes passed as errid. getErrorString maps the failure codes to short display strings.
	 */
	public static final int LICENSE_CHECK_OK = 20;
	public static final int LICENSE_CHECK_OK_REPLACE = 21;
	public static final int LICENSE_CHECK_LICENSE_BLOCK = 22;
	public static final int LICENSE_CHECK_INVALID_LICENSE = 23;
	public static final int LICENSE_CHECK_UNMATCH_PID = 24;
	public static final int LICENSE_CHECK_INVALID_PID = 25;
	public static final int LICENSE_CHECK_INVALID_VALUE = 26;
	public static final int LICENSE_CHECK_LICENSE_REPLACE = 27;
	public static final int LICENSE_CHECK_RTN_ERROR = 28;
	
	private final String mCHK_URL = "/embedded/kidcheck_Android.php";
	
	private Context mContext = null;
	private StringBuilder msbHOST = null;
	private PlayerNetwork mNetwork = null;
	
	private String msLicense = null;
	private String msLicenseTransfer = null;
	
	private boolean mbIsChecking = false;
	private boolean mbForceStop = false;
	
	LicenseCheckThread mLicenseCheckThread = null;
	private OnLicenseCheckListener mOnLicenseCheckListener;
	
	/**
	 * Package-private. Each checker gets its own PlayerNetwork and a fixed host.
	 */
	PlayerLicenseCheck(Context ct) 
	{
		mContext = ct;
		msbHOST = new StringBuilder("b1.player.example");
		mNetwork = new PlayerNetwork();
	}
	
	public boolean isChecking()
	{
		return mbIsChecking;
	}
	
	public String getLicense()
	{
		return msLicense;
	}
	
	public String getTransferLicense()
	{
		return msLicenseTransfer;
	}
	
	/**
	 * OK, OK_REPLACE, RTN_ERROR and any unknown value give the empty string.
	 */
	public static String getErrorString(int nErrId)
	{
		String sError;
		switch (nErrId)
		{
			case LICENSE_CHECK_LICENSE_BLOCK:
				sError = "KE05";
				break;
			case LICENSE_CHECK_INVALID_LICENSE:
				sError = "KE07";
				break;
			case LICENSE_CHECK_UNMATCH_PID:
				sError = "KE11";
				break;
			case LICENSE_CHECK_INVALID_PID:
				sError = "KE22";
				break;
			case LICENSE_CHECK_INVALID_VALUE:
				sError = "KE60";
				break;
			case LICENSE_CHECK_LICENSE_REPLACE:
				sError = "KE61";
				break;
			default:
				sError = "";
				break;
		}
		
		return sError;
	}
	
	//=========================================================================
	// Transfer algorithm
	//=========================================================================
	private String getLicenseTransfer(Context ctx, String sLicense)
	{
		// Returns null when the native call throws an Error, such as UnsatisfiedLinkError; both
		// catch blocks only log.
		String sLicenseTransfer = null;
		
		try
		{
			if (sLicense == null)
			{
				sLicenseTransfer = "";
			}
			
			// Get the wifi connection info
			WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);   
			// The current Wi-Fi connection info goes to the native transform together with the
			// license.
			WifiInfo info = wifi.getConnectionInfo();
			sLicenseTransfer = 
				PlayerJNI.transferLicense(ctx.getApplicationContext(), sLicense, info);
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}
		
		return sLicenseTransfer;
	}
	
	//=========================================================================
	// TCP connection functions
	//=========================================================================
	private int licenseCheck()
	{
		// Builds "GET <path>?<transfer> HTTP/1.1" with the headers, Host and Connection: close. It
		// uses port 8080 when the host starts with "dev" and 80 otherwise, and makes one blocking
		// request.
		StringBuilder url = new StringBuilder();
		StringBuilder sendbuf = new StringBuilder();
		int nRes;
		String get_req_head = "Accept: */*\r\n" +
				"Accept-Language: zh-tw\r\nUser-Agent: Mozilla/4.0\r\n";
		
		url.append(mCHK_URL);
		
		url.append("?");
		
		// Also stored in msLicenseTransfer, so getTransferLicense returns the value last sent. A
		// null result is appended as "null".
		msLicenseTransfer = getLicenseTransfer(mContext, msLicense);
		
		url.append(msLicenseTransfer);
		
		sendbuf.append("GET ");
        sendbuf.append(url);
		sendbuf.append(" HTTP/1.1\r\n");   		
		sendbuf.append(get_req_head);
		sendbuf.append("Host: ");
        sendbuf.append(msbHOST);
        
        // substring(0, 3) requires a host of at least three characters.
        if (msbHOST.substring(0, 3).compareTo("dev") == 0)
        	sendbuf.append(":8080");
        else
	        sendbuf.append(":80");
        
        sendbuf.append("\r\nConnection: close\r\n\r\n");
		
		int len = 0, tcp_conn;
		int rval = 0;
		
		if (msbHOST.substring(0, 3).compareTo("dev") == 0)
			tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 8080, true);
		else
			tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 80, true);
		
		// A positive handle means the connection succeeded; anything else is
		// LICENSE_CHECK_RTN_ERROR.
		if (tcp_conn > 0)
		{
			len = sendbuf.length();	
			try {
				rval = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
			} catch (IOException e) {
				e.printStackTrace();
			}		
			// The whole request must be sent. An IOException leaves rval at 0, which gives
			// LICENSE_CHECK_RTN_ERROR.
			if (rval == len)
			{
				// A single receive of at most 1023 bytes, headers included, is all that gets
				// classified. The "\n" prefixed searches therefore find markers at the start of a
				// body line.
				byte byteBuf[] = new byte[1024];
				rval = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, byteBuf.length-1);
				
				if (rval > 0)
				{
					String str = new String(byteBuf, 0, rval);
		
					sendbuf.delete(0, sendbuf.length());
					sendbuf.append(str);
					sendbuf.delete(rval, sendbuf.length());
					
					// Tested in order and the first match wins. A reply with none of these
					// markers, such as an HTTP error page, gives LICENSE_CHECK_RTN_ERROR.
					if (str.startsWith("OK") ||
						str.indexOf("\nOK") != -1 ||
						str.indexOf("\nOK^M03") != -1) {
						nRes = LICENSE_CHECK_OK;
					}
					else if (str.startsWith("Replace") ||
							 str.indexOf("\nReplace") != -1) {
						nRes = LICENSE_CHECK_OK_REPLACE;
					}
					else if (str.indexOf("\nNG^E05") != -1) {
						nRes = LICENSE_CHECK_LICENSE_BLOCK;
					}
					else if (str.indexOf("NG^E07") != -1)	{
						nRes = LICENSE_CHECK_INVALID_LICENSE;
					}
					else if (str.indexOf("NG^E60") != -1) {
						nRes = LICENSE_CHECK_INVALID_VALUE;
					}
					else if (str.indexOf("NG^E61") != -1) {
						nRes = LICENSE_CHECK_LICENSE_REPLACE;
					}			
					else {
						nRes = LICENSE_CHECK_RTN_ERROR;
					}
				}
				else {
					nRes = LICENSE_CHECK_RTN_ERROR;
				}
			}
			else {
				nRes = LICENSE_CHECK_RTN_ERROR;
			}
			// Closed on every path where the connection opened.
			mNetwork.Tcp_Close();
		}
		else {
			nRes = LICENSE_CHECK_RTN_ERROR;
		}
		
		return nRes;
	}
	
    /**
     * For a new license, it sets mbForceStop and spins until any running check clears
     * mbIsChecking, so that check's COMPLETE is suppressed. Calling start again with the same
     * license while a check runs just clears mbForceStop and returns, posting nothing.
     */
    public void start(String sLicense) {
    	if (msLicense == null || !msLicense.equals(sLicense)) {
        	while(mbIsChecking) {
        		mbForceStop = true;
        		try {
        			Thread.sleep(0);
        		} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
        	}
        	
        	msLicense = sLicense;
    	}
    	
    	if (mbIsChecking) {
    		mbForceStop = false;
    		return;
    	}

    	mbIsChecking = true;
    	if (mLicenseCheckThread == null) {
    		mLicenseCheckThread = new LicenseCheckThread();
    		mLicenseCheckThread.start();
    	}
			
    	if (mbForceStop != true)
    		postEventMessage(LICENSE_CHECKING, 0, 0, 0);
    	
    	mbForceStop = false;
     }
    
    /**
     * Only clears the flag; a running thread is not interrupted and still posts
     * LICENSE_CHECK_COMPLETE.
     */
    public void stop() {
    	if (!mbIsChecking) {
    		return;
    	}

    	mbIsChecking = false;
    	
    }
    
    public int getStatus() {
    	return mbIsChecking ? LICENSE_CHECKING : LICENSE_CHECK_COMPLETE;
    }
	
	public void setOnLicenseCheckListener(OnLicenseCheckListener listener) {
		mOnLicenseCheckListener = listener;
	}

    /**
     * Delivers on the looper of the thread that created this object; arg1 carries errid.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LICENSE_CHECKING:
            case LICENSE_CHECK_COMPLETE:
            	if (mOnLicenseCheckListener != null) {
					mOnLicenseCheckListener.onLicenseCheckUpdate(msg.what, msg.arg1);
				}                  	
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    };
    
    private void postEventMessage(int what, int arg1, int arg2, Object obj) {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(what, arg1, arg2, obj);
			mHandler.sendMessage(m);
		}    	
    }
    
    private class LicenseCheckThread extends Thread {
    	@Override
    	public void run() {
    		int nRes;
    		// When the check ends, the flag is cleared and the thread reference nulled, so the
    		// next start creates a new thread.
    		mbIsChecking = true;
    		nRes = licenseCheck();
        	mbIsChecking = false;
        	mLicenseCheckThread = null;
        	
        	// Suppressed while mbForceStop is set, that is, while start is replacing the license.
        	if (mbForceStop != true)
        		postEventMessage(LICENSE_CHECK_COMPLETE, nRes, 0, 0);
    	}
    }
}
