/*
 * Sorts a JSON array of objects by their "name" strings, using a Collator for the current player
 * locale, and returns a new array; any failure yields an empty array instead.
 */
package dalrodor.player;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonNameSorter {

    /**
     * A Collator is fetched on every comparison, so a change to PlayerState.currentLocale applies
     * on the next sort.
     */
    private static int compareCollated(Object first, Object second) {
        return Collator.getInstance(PlayerState.currentLocale).compare(first, second);
    }

    public JSONArray sortByName(JSONArray items) {
        JSONArray sortedArray = new JSONArray();
        try {
            ArrayList objects = new ArrayList();
            int length = items.length();
            for (int i = 0; i < length; i++) {
                objects.add(items.getJSONObject(i));
            }
			ArrayList sortedObjects = new ArrayList();
			Collections.sort(objects, (first, second) -> JsonNameSorter.compareCollated(((JSONObject) first).optString("name"), ((JSONObject) second).optString("name")));
            for (int i = 0; i < objects.size(); i++) {
                Collections.addAll(sortedObjects, ((JSONObject) objects.get(i)));
            } 
            sortedArray = new JSONArray(sortedObjects);
        } catch (Exception e) {}
        return sortedArray;
    }
}
