/*
 * Shows preset station logos in a RecyclerView, one image for each element of a JSON array. Each
 * bound image is tagged with its rad_id and gets a cached bitmap or a placeholder, and a bitmap
 * the loader delivers later is applied only to a view that still carries that tag. Tapping an
 * image passes the whole preset object to the listener given at construction.
 */
package dalrodor.player;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> {
    private RecyclerView recyclerView;
    private JSONArray items;
    private OnPresetClickListener listener;
    private ImageLoader cache;

    interface OnPresetClickListener {
        void onPresetSelected(JSONObject preset);
    }

    PresetAdapter(RecyclerView recyclerView, JSONArray items, OnPresetClickListener listener) {
        this.recyclerView = recyclerView;
        this.items = items;
        this.listener = listener;
        // Each adapter creates its own ImageLoader.
        cache = new ImageLoader();
    }

    @Override
    public void onBindViewHolder(PresetViewHolder presetViewHolder, int position) {
        try {
            String fileName;

            JSONObject preset = items.getJSONObject(position);
            String presetGroupId = preset.getString("rad_id");

            fileName = presetGroupId + ".png";

            // The tag lets the load callback find this view later; once the holder is rebound to
            // another preset the tag changes, and a late bitmap for the old id no longer finds a
            // view.
            presetViewHolder.image.setTag(presetGroupId);

            Bitmap image = cache.loadBitmap(fileName, (loaded, filePath) -> {
                ImageView view = recyclerView.findViewWithTag(presetGroupId);

                if (view != null && loaded != null) {
                    view.setImageBitmap(loaded);
                }
            }, PlayerState.presetLogoWidth, PlayerState.presetLogoHeight);

            // A bitmap returned at once is shown directly; otherwise the shared placeholder stays
            // until the callback supplies one.
            if (image != null) {
                presetViewHolder.image.setImageBitmap(image);
            } else {
                presetViewHolder.image.setImageBitmap(PlayerState.placeholderBitmap);
            }

            presetViewHolder.bindItem(preset, listener);
        } catch (Exception ignored) {}
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preset, viewGroup, false);

        return new PresetViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // The item count comes straight from the JSON array, so rows match its elements one to
        // one.
        return items.length();
    }

    static class PresetViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        PresetViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.iv_preset);
        }

        /**
         * Only the image is clickable; a null item leaves no listener attached.
         */
        public void bindItem(final JSONObject item, final OnPresetClickListener listener) {
            try {
                if (item != null) {
                    image.setOnClickListener(v -> {
                        listener.onPresetSelected(item);
                    });
                }
            } catch (Exception ignored) {}
        }
    }
}
