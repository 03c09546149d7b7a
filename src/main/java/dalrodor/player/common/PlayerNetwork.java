/*
 * Keeps one TCP socket in SC and reports results as int codes instead of exceptions. TCP_Connect
 * must succeed first, because Tcp_SendData and Tcp_ReceiveData use SC without a null check.
 * Tcp_Close ends the session. isNetworkAvailable is a separate static connectivity check, and
 * mHOST is the server name that other classes build URLs from.
 */
package dalrodor.player.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PlayerNetwork
{
	public final static int SOCKET_ERROR = -94; 
	
	public static final String mHOST = "b1.radiohost.example";
	
	private Socket SC = null; 
	/**
	 * When true, a read timeout in Tcp_ReceiveData returns SOCKET_ERROR; when false it returns 0.
	 */
	private boolean mbRegardTimeOutAsError = true; 

    /**
     * Returns 1 once the socket is open, even if setting the timeout fails, and 0 when the name
     * does not resolve or the connection fails.
     */
    public int TCP_Connect(String serName, int nPort, boolean bSetTimeOut)
    {
    	InetAddress IA;

		try {
			IA = InetAddress.getByName(serName);
		} 
		catch (UnknownHostException e) {
			e.printStackTrace();
			return 0;
		}
		
		try {
			SC = new Socket(IA, nPort);
		} 
		catch (IOException e) {
			e.printStackTrace();
			SC = null;
		}
				
    	if(SC == null)
   			return 0; 
    	else{
    		if(bSetTimeOut)
					try {
						// Sets a read timeout of 4102 ms only when bSetTimeOut is true; otherwise
						// reads block until data arrives.
						SC.setSoTimeout(4102);
					} catch (SocketException e) {						
						e.printStackTrace();
					} 
    		return 1; 
    	}
    }
     
    public void Tcp_Close()
    {
    	try {
			if(SC != null)
				SC.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
    }
     
    /**
     * I/O errors propagate to the caller here instead of mapping to SOCKET_ERROR.
     */
    public int Tcp_SendData(int sockid, byte[] data, int len) throws IOException{   
        SC.getOutputStream().write(data, 0, len);         
        return len;    
    } 
         
    public int Tcp_ReceiveData(int sockid, byte[] data, int len){
    	int nRet = 0; 
    	
    	InputStream inputStream = null; 
		try {
			inputStream = SC.getInputStream();			
		} catch (IOException e) {
			e.printStackTrace();
			return SOCKET_ERROR; 
		}       
			    
        // SocketTimeoutException subclasses InterruptedIOException, so its catch must come first
        // or every timeout would return SOCKET_ERROR whatever mbRegardTimeOutAsError says.
        try {
        	nRet = inputStream.read(data, 0, len);        	
		}
        catch (SocketTimeoutException stioe){
       	 //设置超时时try出错
       	 stioe.printStackTrace();
       	 if(mbRegardTimeOutAsError)
       		 return SOCKET_ERROR;	
       	 return 0;
        }
        catch (InterruptedIOException stioe) {
        	stioe.printStackTrace();
	   		return SOCKET_ERROR;	
		}
        catch (IOException e) {
        	e.printStackTrace();
        	return SOCKET_ERROR;	
		}
              
        // A zero-byte read becomes SOCKET_ERROR; any other value, including -1 at end of stream,
        // is returned unchanged.
        if(nRet == 0) 
        	return SOCKET_ERROR; 
        else
        	return nRet; 
    }

	public void setTimeOutError(boolean bRegardTimeOutAsError) {
		mbRegardTimeOutAsError = bRegardTimeOutAsError; 
	}
	
	/**
	 * True as soon as any mobile or Wi-Fi network reports CONNECTED; false when the connectivity
	 * service is missing or nothing is connected.
	 */
	public static boolean isNetworkAvailable(Context ctx)
	{		
		boolean bResult = false; 
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connectivity == null) {  
			bResult = false;
		} else {  
			NetworkInfo[] info = connectivity.getAllNetworkInfo();  
			if (info != null) {  
				for (int i = 0; i < info.length; i++) {  
					if (info[i].getType() == ConnectivityManager.TYPE_MOBILE  
							&& info[i].getState() == NetworkInfo.State.CONNECTED) {  
						return true;  
					}  
					if (info[i].getType() == ConnectivityManager.TYPE_WIFI  
							&& info[i].getState() == NetworkInfo.State.CONNECTED) {  
						return true;  
					}  
				}  
			}  
		}  
		return bResult;

	}
}
