/*
 * Declares static native entry points that the Java player calls into for playback control (start
 * from a byte buffer, play next, replay, stop, exit), for reading URL and result state, for
 * filling a ByteBuffer with audio output, and for license and log calls that take a Context. The
 * class holds no state; every method is implemented natively.
 */
package dalrodor.player;

import android.content.Context;
import android.net.wifi.WifiInfo;

import java.nio.ByteBuffer;

public class PlayerJNI
{
	public static native boolean Play(byte[] cbuff,int dwSize,PlayerPCMOut audio,boolean bNoParse,boolean bEncrypted);

	public static native boolean PlayNext(PlayerPCMOut audio,boolean bLoop,boolean bFromCurrent);
	
	public static native boolean Replay(PlayerPCMOut audio);
	
	public static native void PStop();
	
	public static native void SetForceStop(boolean bForce);
	
	public static native void PExit();
	
	public static native int getFinalURLCount();
	
	public static native int getPlayURLIndex();
	
	public static native int getPlayRes();
    
	public static native String payPalCheck( Context cx, String uid, String param);
	 
	public static native boolean reportLog( Context cx, String sdCardPath, String albumName, String filename, WifiInfo wifiInfo);
    
	public static native String transferLicense( Context cx, String licenseProxy, WifiInfo wifiInfo);
    
	public static native int C_fill_audio_out_buffers(ByteBuffer mByteBuffer, int out_size);
    
	public static native void setVersionCode(int versionCode);
	
	public static native boolean listenLog(Context cx, String url, String userID, String client, String drm, String pcKey, String deviceKey);
}
