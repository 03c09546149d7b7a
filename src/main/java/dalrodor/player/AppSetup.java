package dalrodor.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All setup runs in this constructor. Any exception skips every later step and is swallowed, so
 * later fields may stay unset.
 */
public class AppSetup {
	 public AppSetup(Activity context) {
		 try {
			// Get the package info
		    PackageManager pm = context.getPackageManager();
		    String pkgName = context.getPackageName();
		    PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0); 
		    // The version code is stored in retryCount and later sent as the version request
		    // parameter, so this must run before line 66.
		    PlayerState.retryCount = pkgInfo.versionCode;
		    
		    // get the user language
		    PlayerState.currentLocale = Locale.getDefault();
		    String localz = PlayerState.currentLocale.toString().trim();
			new LocaleResolver(localz);	
		
			/*current font scale*/
	        PlayerState.lastError = String.valueOf(context.getResources().getConfiguration().fontScale);
			// Set up the storage directories
						
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				// root files dir
				PlayerState.rootDirectory = context.getExternalFilesDir(null);
				// RADIO dir
				PlayerState.subtitleFile = context.getExternalFilesDir("RADIO");					
				// Find the dir to save user files
				PlayerState.trackFile = context.getExternalFilesDir("myU");
				// GENRE dir
				PlayerState.updateFile = context.getExternalFilesDir("GENRE");											
			}else{
				// root files dir
				PlayerState.rootDirectory = context.getFilesDir();
				// RADIO dir
				PlayerState.subtitleFile = new File(context.getFilesDir(), "RADIO");					
				// Find the dir to save user files
				PlayerState.trackFile = new File(context.getFilesDir(), "myU");
				// GENRE dir
				PlayerState.updateFile = new File(context.getFilesDir(), "GENRE");									
			}
				
			// The directories are created only when missing. The return value of mkdirs is
			// ignored.
			if(PlayerState.rootDirectory.exists()==false){PlayerState.rootDirectory.mkdirs();}							
			if(PlayerState.subtitleFile.exists()==false){PlayerState.subtitleFile.mkdirs();}
			if(PlayerState.trackFile.exists()==false){PlayerState.trackFile.mkdirs();}	
			if(PlayerState.updateFile.exists()==false){PlayerState.updateFile.mkdirs();}	
						
			// set up the request parameters	
			PlayerState.artistName = "os=Android&version="+PlayerState.retryCount+"&type="+PlayerState.defaultScope+"&lan="+PlayerState.defaultLanguage;   
			// local files	
			PlayerState.backupFile = new File(PlayerState.rootDirectory, "gen_"+PlayerState.defaultLanguage+".json");  
			PlayerState.playlistFile = new File(PlayerState.rootDirectory, "loc_"+PlayerState.defaultLanguage+".json");   
			PlayerState.posterFile = new File(PlayerState.rootDirectory, "prov_"+PlayerState.defaultLanguage+".json");
			PlayerState.artworkFile = new File(PlayerState.rootDirectory, "city_"+PlayerState.defaultLanguage+".json"); 
			PlayerState.thumbnailFile = new File(PlayerState.rootDirectory, "top.json");
			PlayerState.downloadDirectory = new File(PlayerState.rootDirectory, "highlight.json");
			PlayerState.cacheDirectory = new File(PlayerState.rootDirectory, "sleep.json");
            
            // Build the continent list
           
        	try {          		
           		// Create a new continent list        			
					PlayerState.playlistItems = new JSONArray();
	    			// Ids are strings from "1" to "8", not numbers.
	    			JSONObject jsonItem = new JSONObject();
	    			// first add id's followed by names to the list	
					jsonItem.put("id", "1");
					jsonItem.put("name", context.getResources().getString(R.string.africa));
					PlayerState.playlistItems.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "2");					   
					jsonItem.put("name", context.getResources().getString(R.string.asia));
	    			PlayerState.playlistItems.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "3");   
					jsonItem.put("name", context.getResources().getString(R.string.eur));
	    			PlayerState.playlistItems.put(jsonItem);	    			
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "4");
					jsonItem.put("name", context.getResources().getString(R.string.sa));
	    			PlayerState.playlistItems.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "5");
					jsonItem.put("name", context.getResources().getString(R.string.me));
	    			PlayerState.playlistItems.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "6");
					jsonItem.put("name", context.getResources().getString(R.string.na));
	    			PlayerState.playlistItems.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "7");
					jsonItem.put("name", context.getResources().getString(R.string.op));
	    			PlayerState.playlistItems.put(jsonItem);
	    			//sort by name
	    			PlayerState.playlistItems = new JsonNameSorter().sortByName(PlayerState.playlistItems);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "8");
					jsonItem.put("name", context.getResources().getString(R.string.io));
	    			PlayerState.playlistItems.put(jsonItem);
			} 
			catch (Exception e) {    	               
	        	// Nothing to do!	
			} 
           	    			
			// Build the genre list	   
						
			if(PlayerState.searchResults.length() == 0){
		        if(PlayerState.backupFile.exists()==true){
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.backupFile);	 				 		
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();									 		
			 				 		
			 		  // Lines are joined without separators, which still yields valid JSON for a
			 		  // file with line breaks only between tokens.
			 		  while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}		 			       			 			 			 			 		 
			 		  
					 // If this parse throws, the outer catch ends setup, so the location, province
					 // and city lists and everything after are not built.
					 PlayerState.searchResults = new JSONArray(localArray.toString());
					 PlayerState.searchResults = new JsonNameSorter().sortByName(PlayerState.searchResults);									 			 	
					 localReading.close();
			 		
					 final int genresLength = PlayerState.searchResults.length();
					 // Both arrays are one longer than the JSON list. Index 0 holds the
					 // placeholder "0" / "", so genre i sits at i+1; for example, 3 genres give
					 // arrays of length 4.
					 PlayerState.genreList = new String[genresLength+1];
					 PlayerState.pathList = new String[genresLength+1];																									 
					 // Now first 0
					 PlayerState.genreList[0] = "0";
					 PlayerState.pathList[0] = "";
			 		 // Now the rest
			 		 for(int idx = 0; idx < genresLength; idx++){
			 			 final JSONObject jsonItem = PlayerState.searchResults.getJSONObject(idx);
			 			 // An entry without gen_id or name gives "" instead of throwing.
			 			 final String entryID = jsonItem.optString((String)"gen_id", (String)"");
			 			 final String entryLabel = jsonItem.optString((String)"name", (String)"");

			 			 PlayerState.genreList[idx+1] = entryID;
			 			 PlayerState.pathList[idx+1] = entryLabel;
			 		 } //end for 		 
			 	} //end if 		        	      	
			} //end if		

						
			// Build the location list	   
				
			if(PlayerState.subtitleTracks.length() == 0){
		        if(PlayerState.playlistFile.exists()==true){
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.playlistFile);	 	 		
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();	 		
			 		 while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}
			 		 
					 PlayerState.subtitleTracks = new JSONArray(localArray.toString());
					 PlayerState.subtitleTracks = new JsonNameSorter().sortByName(PlayerState.subtitleTracks);	 			 
					 localReading.close();
			 		
			 		 final JSONArray locArray = PlayerState.subtitleTracks;
			 		 final int locListLength = locArray.length();
					 PlayerState.urlList = new String[locListLength+1];
					 PlayerState.idList = new String[locListLength+1];
					 // Prepare first 0
					 PlayerState.urlList[0] = "0";
					 PlayerState.idList[0] = "";
			 		 // Now the rest
			 		 for(int idx = 0; idx < locListLength; idx++){
			 			 final JSONObject jsonItem = locArray.getJSONObject(idx);
			 			 // Locations use the loc_id key, where genres use gen_id.
			 			 final String entryID = jsonItem.optString((String)"loc_id", (String)"");
			 			 final String entryLabel = jsonItem.optString((String)"name", (String)"");
			 			 
			 			 PlayerState.urlList[idx+1] = entryID;
			 			 PlayerState.idList[idx+1] = entryLabel;
			 		 } //end for 
			 	} //end if 	    	   
			} //end if		
			
			
			// Build the province list	   
			
			if(PlayerState.audioTracks.length() == 0){
		        // Province and city data are only loaded and sorted. No id/name arrays are built
		        // for them.
		        if(PlayerState.posterFile.exists()==true){
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.posterFile);	 	
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();									
			 		 while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}
					 PlayerState.audioTracks = new JSONArray(localArray.toString());
					 PlayerState.audioTracks = new JsonNameSorter().sortByName(PlayerState.audioTracks);									 		 				 
					 localReading.close();
			 	} //end if 	    	   
			} //end if
			
			// Build the city list	   
						
			if(PlayerState.videoTracks.length() == 0){
		        if(PlayerState.artworkFile.exists()==true){
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.artworkFile);	 			 		 		
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();									 		
			 		 while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}
			 		 
			 		 PlayerState.videoTracks = new JSONArray(localArray.toString());
			 		 PlayerState.videoTracks = new JsonNameSorter().sortByName(PlayerState.videoTracks);								 			 		
			 		 localReading.close();
			 	} //end if 	    	   
			} //end if		
						
			 // initialise the bitmap decode options
			PlayerState.decodeOptions = new BitmapFactory.Options();
			// False means the full bitmap is decoded, not just its size.
			PlayerState.decodeOptions.inJustDecodeBounds = false;
			
			// U files
			PlayerState.exportFile = new File(PlayerState.trackFile, "U_folder.json");
			PlayerState.configFile = new File(PlayerState.trackFile, "U_fav.json");
			PlayerState.logFile = new File(PlayerState.trackFile, "U_option.json");  
			PlayerState.databaseFile = new File(PlayerState.trackFile, "U_local.json");  
			PlayerState.indexFile = new File(PlayerState.trackFile, "U_manual.json");  				
			
			SharedPreferences settings = context.getSharedPreferences("myU", Context.MODE_PRIVATE);			
			// Missing keys come back as "".
			PlayerState.apiBaseUrl = settings.getString("id", "");
			PlayerState.authToken = settings.getString("pw", "");
			PlayerState.userId = settings.getString("from", "");	
			PlayerState.regionCode ="";
			   
			// This keeps the switch below from throwing on null.
			if(PlayerState.userId == null){
				PlayerState.userId ="";
	 			 }
			
			// regionCode gets a prefix only for "FB" or "GG". Otherwise it stays "" from line 243.
			switch(PlayerState.userId) {						
			case "FB": PlayerState.regionCode = "magicFB_";
			 	break;
			case "GG": PlayerState.regionCode = "magicGG_";
			 	break;
			default:
				 	break;
			 }
					
			
		 } catch (Exception e) {
		        // Setting up failed
     } 			
	} //end constructor		
} //end class
