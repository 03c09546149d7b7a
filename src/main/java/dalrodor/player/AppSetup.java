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
 * All setup runs in this constructor. A malformed cached list leaves only that list unbuilt; any
 * other exception skips every later step and is swallowed, so later fields may stay unset.
 */
public class AppSetup {
	 public AppSetup(Activity context) {
		 try {
			// Get the package info
		    PackageManager pm = context.getPackageManager();
		    String pkgName = context.getPackageName();
		    PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0); 
		    // The version code is stored in versionCode and later sent as the version request
		    // parameter, so this must run before baseQuery is built below.
		    PlayerState.versionCode = pkgInfo.versionCode;
		    
		    // get the user language
		    PlayerState.currentLocale = Locale.getDefault();
		    String localz = PlayerState.currentLocale.toString().trim();
			new LocaleResolver(localz);	
		
			/*current font scale*/
	        PlayerState.fontScale = String.valueOf(context.getResources().getConfiguration().fontScale);
			// Set up the storage directories
						
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				// root files dir
				PlayerState.rootDirectory = context.getExternalFilesDir(null);
				// RADIO dir
				PlayerState.radioDirectory = context.getExternalFilesDir("RADIO");					
				// Find the dir to save user files
				PlayerState.myUDirectory = context.getExternalFilesDir("myU");
				// GENRE dir
				PlayerState.genreDirectory = context.getExternalFilesDir("GENRE");											
			}else{
				// root files dir
				PlayerState.rootDirectory = context.getFilesDir();
				// RADIO dir
				PlayerState.radioDirectory = new File(context.getFilesDir(), "RADIO");					
				// Find the dir to save user files
				PlayerState.myUDirectory = new File(context.getFilesDir(), "myU");
				// GENRE dir
				PlayerState.genreDirectory = new File(context.getFilesDir(), "GENRE");									
			}
				
			// The directories are created only when missing. The return value of mkdirs is
			// ignored.
			if(PlayerState.rootDirectory.exists()==false){PlayerState.rootDirectory.mkdirs();}							
			if(PlayerState.radioDirectory.exists()==false){PlayerState.radioDirectory.mkdirs();}
			if(PlayerState.myUDirectory.exists()==false){PlayerState.myUDirectory.mkdirs();}	
			if(PlayerState.genreDirectory.exists()==false){PlayerState.genreDirectory.mkdirs();}	
						
			// set up the request parameters	
			PlayerState.baseQuery = "os=Android&version="+PlayerState.versionCode+"&type="+PlayerState.defaultScope+"&lan="+PlayerState.defaultLanguage;   
			// local files	
			PlayerState.genresFile = new File(PlayerState.rootDirectory, "gen_"+PlayerState.defaultLanguage+".json");  
			PlayerState.locationsFile = new File(PlayerState.rootDirectory, "loc_"+PlayerState.defaultLanguage+".json");   
			PlayerState.provincesFile = new File(PlayerState.rootDirectory, "prov_"+PlayerState.defaultLanguage+".json");
			PlayerState.citiesFile = new File(PlayerState.rootDirectory, "city_"+PlayerState.defaultLanguage+".json"); 
			PlayerState.topFile = new File(PlayerState.rootDirectory, "top.json");
			PlayerState.highlightFile = new File(PlayerState.rootDirectory, "highlight.json");
			PlayerState.sleepFile = new File(PlayerState.rootDirectory, "sleep.json");
            
            // Build the continent list
           
        	try {          		
           		// Create a new continent list        			
					PlayerState.continents = new JSONArray();
	    			// Ids are strings from "1" to "8", not numbers.
	    			JSONObject jsonItem = new JSONObject();
	    			// first add id's followed by names to the list	
					jsonItem.put("id", "1");
					jsonItem.put("name", context.getResources().getString(R.string.africa));
					PlayerState.continents.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "2");					   
					jsonItem.put("name", context.getResources().getString(R.string.asia));
	    			PlayerState.continents.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "3");   
					jsonItem.put("name", context.getResources().getString(R.string.eur));
	    			PlayerState.continents.put(jsonItem);	    			
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "4");
					jsonItem.put("name", context.getResources().getString(R.string.sa));
	    			PlayerState.continents.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "5");
					jsonItem.put("name", context.getResources().getString(R.string.me));
	    			PlayerState.continents.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "6");
					jsonItem.put("name", context.getResources().getString(R.string.na));
	    			PlayerState.continents.put(jsonItem);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "7");
					jsonItem.put("name", context.getResources().getString(R.string.op));
	    			PlayerState.continents.put(jsonItem);
	    			//sort by name
	    			PlayerState.continents = new JsonNameSorter().sortByName(PlayerState.continents);
	    			jsonItem  = new JSONObject();
	    			jsonItem.put("id", "8");
					jsonItem.put("name", context.getResources().getString(R.string.io));
	    			PlayerState.continents.put(jsonItem);
			} 
			catch (Exception e) {    	               
	        	// Nothing to do!	
			} 
           	    			
			// Build the genre list	   
						
			if(PlayerState.genres.length() == 0){
		        if(PlayerState.genresFile.exists()==true){
			       try {
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.genresFile);	 				 		
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();									 		
			 				 		
			 		  // Lines are joined without separators, which still yields valid JSON for a
			 		  // file with line breaks only between tokens.
			 		  while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}		 			       			 			 			 			 		 
			 		  
					 // If this parse throws, only the genre list stays unbuilt.
					 PlayerState.genres = new JSONArray(localArray.toString());
					 PlayerState.genres = new JsonNameSorter().sortByName(PlayerState.genres);									 			 	
					 localReading.close();
			 		
					 final int genresLength = PlayerState.genres.length();
					 // Both arrays are one longer than the JSON list. Index 0 holds the
					 // placeholder "0" / "", so genre i sits at i+1; for example, 3 genres give
					 // arrays of length 4.
					 PlayerState.genreIds = new String[genresLength+1];
					 PlayerState.genreNames = new String[genresLength+1];																									 
					 // Now first 0
					 PlayerState.genreIds[0] = "0";
					 PlayerState.genreNames[0] = "";
			 		 // Now the rest
			 		 for(int idx = 0; idx < genresLength; idx++){
			 			 final JSONObject jsonItem = PlayerState.genres.getJSONObject(idx);
			 			 // An entry without gen_id or name gives "" instead of throwing.
			 			 final String entryID = jsonItem.optString((String)"gen_id", (String)"");
			 			 final String entryLabel = jsonItem.optString((String)"name", (String)"");

			 			 PlayerState.genreIds[idx+1] = entryID;
			 			 PlayerState.genreNames[idx+1] = entryLabel;
			 		 } //end for 		 
			       } catch (Exception e) {
			           // A malformed file leaves the list empty
			       }
			 	} //end if 		        	      	
			} //end if		

						
			// Build the location list	   
				
			if(PlayerState.locations.length() == 0){
		        if(PlayerState.locationsFile.exists()==true){
			       try {
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.locationsFile);	 	 		
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();	 		
			 		 while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}
			 		 
					 PlayerState.locations = new JSONArray(localArray.toString());
					 PlayerState.locations = new JsonNameSorter().sortByName(PlayerState.locations);	 			 
					 localReading.close();
			 		
			 		 final JSONArray locArray = PlayerState.locations;
			 		 final int locListLength = locArray.length();
					 PlayerState.locationIds = new String[locListLength+1];
					 PlayerState.locationNames = new String[locListLength+1];
					 // Prepare first 0
					 PlayerState.locationIds[0] = "0";
					 PlayerState.locationNames[0] = "";
			 		 // Now the rest
			 		 for(int idx = 0; idx < locListLength; idx++){
			 			 final JSONObject jsonItem = locArray.getJSONObject(idx);
			 			 // Locations use the loc_id key, where genres use gen_id.
			 			 final String entryID = jsonItem.optString((String)"loc_id", (String)"");
			 			 final String entryLabel = jsonItem.optString((String)"name", (String)"");
			 			 
			 			 PlayerState.locationIds[idx+1] = entryID;
			 			 PlayerState.locationNames[idx+1] = entryLabel;
			 		 } //end for 
			       } catch (Exception e) {
			           // A malformed file leaves the list empty
			       }
			 	} //end if 	    	   
			} //end if		
			
			
			// Build the province list	   
			
			if(PlayerState.provinces.length() == 0){
		        // Province and city data are only loaded and sorted. No id/name arrays are built
		        // for them.
		        if(PlayerState.provincesFile.exists()==true){
			       try {
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.provincesFile);	 	
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();									
			 		 while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}
					 PlayerState.provinces = new JSONArray(localArray.toString());
					 PlayerState.provinces = new JsonNameSorter().sortByName(PlayerState.provinces);									 		 				 
					 localReading.close();
			       } catch (Exception e) {
			           // A malformed file leaves the list empty
			       }
			 	} //end if 	    	   
			} //end if
			
			// Build the city list	   
						
			if(PlayerState.cities.length() == 0){
		        if(PlayerState.citiesFile.exists()==true){
			       try {
			        // Read the local backup file if it exists.
			 		FileReader localReading = new FileReader(PlayerState.citiesFile);	 			 		 		
			 		BufferedReader localReader = new BufferedReader(localReading);
			 		String localLine;
			 		StringBuilder localArray = new StringBuilder();									 		
			 		 while((localLine = localReader.readLine()) != null)
					     {localArray.append(localLine);}
			 		 
			 		 PlayerState.cities = new JSONArray(localArray.toString());
			 		 PlayerState.cities = new JsonNameSorter().sortByName(PlayerState.cities);								 			 		
			 		 localReading.close();
			       } catch (Exception e) {
			           // A malformed file leaves the list empty
			       }
			 	} //end if 	    	   
			} //end if		
						
			 // initialise the bitmap decode options
			PlayerState.decodeOptions = new BitmapFactory.Options();
			// False means the full bitmap is decoded, not just its size.
			PlayerState.decodeOptions.inJustDecodeBounds = false;
			
			// U files
			PlayerState.myUFolderFile = new File(PlayerState.myUDirectory, "U_folder.json");
			PlayerState.myUFavFile = new File(PlayerState.myUDirectory, "U_fav.json");
			PlayerState.myUOptionFile = new File(PlayerState.myUDirectory, "U_option.json");  
			PlayerState.myULocalFile = new File(PlayerState.myUDirectory, "U_local.json");  
			PlayerState.myUManualFile = new File(PlayerState.myUDirectory, "U_manual.json");  				
			
			SharedPreferences settings = context.getSharedPreferences("myU", Context.MODE_PRIVATE);			
			// Missing keys come back as "".
			PlayerState.loginId = settings.getString("id", "");
			PlayerState.loginPassword = settings.getString("pw", "");
			PlayerState.loginProvider = settings.getString("from", "");	
			PlayerState.loginPrefix ="";
			   
			// This keeps the switch below from throwing on null.
			if(PlayerState.loginProvider == null){
				PlayerState.loginProvider ="";
	 			 }
			
			// loginPrefix gets a prefix only for "FB" or "GG". Otherwise it stays "" as set above.
			switch(PlayerState.loginProvider) {						
			case "FB": PlayerState.loginPrefix = "magicFB_";
			 	break;
			case "GG": PlayerState.loginPrefix = "magicGG_";
			 	break;
			default:
				 	break;
			 }
					
			
		 } catch (Exception e) {
		        // Setting up failed
     } 			
	} //end constructor		
} //end class
