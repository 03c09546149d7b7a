/*
 * Converts between location names and loc_id values in both directions by scanning the shared
 * PlayerState.locations array; each method returns the first match's trimmed value, or an empty
 * string when nothing matches or the scan throws.
 */
package dalrodor.player;

import dalrodor.player.state.PlayerState;

import org.json.JSONObject;

/**
 * Converts between location names and loc_id values using PlayerState.locations.
 */
public class LocationLookup {
    public String getLocationId(String cityName) {
        String id = "";
        try {
            for (int i = 0; i < PlayerState.locations.length(); i++) {
                JSONObject obj = (JSONObject) PlayerState.locations.get(i);
                // The name is compared exactly and case-sensitively without trimming, while the
                // loc_id that is returned is trimmed.
                if (obj.optString("name").equals(cityName)) {
                    id = obj.optString("loc_id").trim();
                    break;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return id;
    }

    public String getLocationName(String locationId) {
        String name = "";
        try {
            for (int i = 0; i < PlayerState.locations.length(); i++) {
                JSONObject obj = (JSONObject) PlayerState.locations.get(i);
                // The radio list calls this with its country id; an unknown id yields an empty
                // string, which that caller treats as having no location to show.
                if (obj.optString("loc_id").equals(locationId)) {
                    name = obj.optString("name").trim();
                    break;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return name;
    }
}
