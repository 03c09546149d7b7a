/*
 * Scans PlayerState.genres for entries whose gen_id equals the given id and returns the trimmed
 * name, or an empty string when nothing matches or reading throws.
 */
package dalrodor.player;

import dalrodor.player.state.PlayerState;

import org.json.JSONObject;

/**
 * Finds a genre name by gen_id in PlayerState.genres.
 */
public class GenreNameLookup {
    public String getGenreName(String targetId) {
        String name = "";
        try {
            for (int i = 0; i < PlayerState.genres.length(); i++) {
                JSONObject obj = (JSONObject) PlayerState.genres.get(i);
                String currentId = obj.optString("gen_id");
                // There is no break here, so the loop always runs to the end and, with duplicate
                // ids, the last matching entry's name is returned.
                if (currentId.equals(targetId)) {
                    name = obj.optString("name").trim();
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return name;
    }
}
