/*
 * Scans the shared PlayerState.cities JSON array for the first entry whose city_id equals the
 * given id and returns its trimmed name, or an empty string when nothing matches or reading
 * throws.
 */
package dalrodor.player;

import dalrodor.player.state.PlayerState;

import org.json.JSONObject;

/**
 * Finds a city name by city_id in PlayerState.cities.
 */
public class CityNameLookup {
    public String getCityName(String targetId) {
        String name = "";
        try {
            for (int i = 0; i < PlayerState.cities.length(); i++) {
                JSONObject obj = (JSONObject) PlayerState.cities.get(i);
                // A missing city_id reads as an empty string, so such entries match only an empty
                // target id.
                if (obj.optString("city_id").equals(targetId)) {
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
