/*
 * Orders radio stations for display. When there are more than ten, the entries with the lowest
 * top_no come first: ten if sortedByTop is set, otherwise five. Every remaining station then
 * follows, sorted by collated rad_name. Stations are matched by rad_id so that a placed station is
 * not added again. The result is stored in the radios field and returned, so any exception returns
 * the previous result, which is empty at first.
 */
package dalrodor.player;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioSorter {
	
	private JSONArray radios = new JSONArray();
	
    private static int compareCollated(Object first, Object second) {
        return Collator.getInstance(PlayerState.currentLocale).compare(first, second);
    }

    public JSONArray sortRadios(JSONArray possibleRadios, boolean sortedByTop) {
        try {
            int length = possibleRadios.length();
            int aroundLength = 10;
            JSONArray radioArray = new JSONArray();
            String[] radioTopNumbers = new String[length];
            int radioNumber = 0;
            // with more than 10 radios, the top ones (by top_no) come first
            if (length > 10) {
                ArrayList<Object> topRadios = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    topRadios.add(possibleRadios.getJSONObject(i));
                }
				Collections.sort(topRadios, (first, second) -> {
					JSONObject firstRadio = (JSONObject) first;
					JSONObject secondRadio = (JSONObject) second;
					// Sorts ascending by top_no, and optInt counts a missing top_no as 0.
					return firstRadio.optInt("top_no") - secondRadio.optInt("top_no");
				});
                // Example: with 12 stations and sortedByTop false, the five lowest top_no come
                // first, then the other seven alphabetically, giving twelve in all.
                aroundLength = sortedByTop ? 10 : 5;
                int number = 0;
                for (int x = 0; x < aroundLength; x++) {
                    radioArray.put(number, topRadios.get(x));
                    radioTopNumbers[number] = ((JSONObject) topRadios.get(x)).getString("rad_id");
                    number++;
                }
                radioNumber = number;
            }
            ArrayList<Object> alphabeticRadios = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                alphabeticRadios.add(possibleRadios.getJSONObject(i));
            }
			Collections.sort(alphabeticRadios, (first, second) -> compareCollated(((JSONObject) first).optString("rad_name"), ((JSONObject) second).optString("rad_name")));
            for (int n = 0; n < alphabeticRadios.size(); n++) {
                String radioTopNumber = ((JSONObject) alphabeticRadios.get(n)).getString("rad_id");
                // radioTopNumbers holds the rad_ids already placed, and its unused slots are null;
                // an input that repeats a placed rad_id is skipped.
                if (!Arrays.asList(radioTopNumbers).contains(radioTopNumber)) {
                    radioArray.put(radioNumber, alphabeticRadios.get(n));
                    radioTopNumbers[radioNumber] = radioTopNumber;
                    radioNumber++;
                }
            }
            // This line is reached only when no step threw, so a partly built array is never
            // stored.
            radios = radioArray;
        } catch (Exception e) {
        }
        return radios;
    }
}
