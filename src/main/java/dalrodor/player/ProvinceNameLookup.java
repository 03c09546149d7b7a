/*
 * Scans PlayerState.provinces for the first entry whose prov_id equals the given id and returns
 * its trimmed name, or an empty string when nothing matches or reading throws.
 */
package dalrodor.player;

import dalrodor.player.state.PlayerState;

import org.json.JSONObject;

/**
 * Finds a province name by prov_id in PlayerState.provinces.
 */
public class ProvinceNameLookup {
    public String getProvinceName(String targetId) {
        String name = "";
        try {
            for (int i = 0; i < PlayerState.provinces.length(); i++) {
                JSONObject obj = (JSONObject) PlayerState.provinces.get(i);
                // The radio list passes a region id such as "230-12" here, so prov_id values are
                // compared in that same country-dash-region form.
                if (obj.optString("prov_id").equals(targetId)) {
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
