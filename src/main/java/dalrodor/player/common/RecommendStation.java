/*
 * Posts a station recommendation as a UTF-8 form to a fixed script on PlayerNetwork.mHOST and
 * turns the reply text into a result code. send builds the URL, fills four form fields, executes
 * the request with a new DefaultHttpClient and reads the whole response body. Each caught
 * exception returns RECOMMEND_FAIL. A reply with neither an OK nor an NG marker returns
 * RECOMMEND_SERVER_UNAVAILABLE.
 */
package dalrodor.player.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

// Recommends a station to the server
public class RecommendStation {
	
	public static final int RECOMMEND_SUCCESS = 0;
	public static final int RECOMMEND_FAIL = 1;
	public static final int RECOMMEND_SERVER_UNAVAILABLE = 2; 
	private final String mRECOMMEND_URL = "/embedded/GetRecommend_Android.php"; 
			
	public int send(String sStationName, String sUrlWeb, String sUrlPlay)
	{
		// Sent as lan when getISO3Country throws MissingResourceException for the default locale.
		String sISO3Coun = "eng"; 
		int nPort = 80; 
				
		String sSource = PlayerNetwork.mHOST; 
		// Port 8080 is used only when the host name begins with dev, otherwise 80; mHOST needs at
		// least three characters for this substring.
		String sHead = sSource.substring(0, 3); 				
		if(sHead.compareTo("dev")==0)
			nPort = 8080;

		
		Locale loc = Locale.getDefault();	
		try{
			sISO3Coun = loc.getISO3Country(); 
		}catch(MissingResourceException e){
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = null;
		
		try {
			post = new HttpPost("http://" + sSource + ":" + nPort + "/" + mRECOMMEND_URL);
		}
		catch(IllegalArgumentException e) {  			
			e.printStackTrace();		
			return RECOMMEND_FAIL;				
		}	

		List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
		try{
			// lan carries the locale's ISO3 country code, radio the station name, and web and info
			// the two URLs passed in.
			postData.add(new BasicNameValuePair("lan", sISO3Coun));
			postData.add(new BasicNameValuePair("radio", sStationName));
			postData.add(new BasicNameValuePair("web", sUrlWeb));
			postData.add(new BasicNameValuePair("info", sUrlPlay));
		}
		catch(UnsupportedOperationException e){			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}
		catch(ClassCastException e){			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}
		catch(IllegalArgumentException e){			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}			
		
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
		}			
		catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}
		
		post.setEntity(entity);

		HttpResponse response = null;
		
		try {
			response = httpClient.execute(post);	
			
			if(response == null)
				return RECOMMEND_FAIL;
		}
		catch (ClientProtocolException e) {			
			e.printStackTrace();	
			return RECOMMEND_FAIL; 
		}
		catch (IOException e) {			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}

		final HttpEntity responseEntity = response.getEntity();	
		
		String responseText = null;
		
		try {
			responseText = EntityUtils.toString(responseEntity);
		}
		catch(ParseException e) {			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}
		catch(IOException e) {			
			e.printStackTrace();
			return RECOMMEND_FAIL; 
		}
		
		// OK is tested before NG, so a reply holding both markers counts as success. A marker
		// matches at the very start or at the start of any later line, e.g. a first line of text
		// followed by a line beginning OK gives RECOMMEND_SUCCESS.
		int nRes = RECOMMEND_SERVER_UNAVAILABLE; 
		if( (responseText!=null && responseText.startsWith("OK")) || (responseText.indexOf("\nOK") != -1) ) {
			nRes =  RECOMMEND_SUCCESS;
		}
		else if( (responseText!=null && responseText.startsWith("NG")) || (responseText.indexOf("\nNG") != -1) ) {
			nRes = RECOMMEND_FAIL;			
		}
		
		return nRes;
	}
}
