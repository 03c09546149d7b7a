/*
 * Binds a JSONArray of station objects to rows that show a logo, a display name and a genre label,
 * and passes the tapped station's JSON object to the click and long-click listeners. Logos come
 * from ImageLoader. Each row's logo view is tagged with the station id, so a bitmap that arrives
 * later is set only on a view still tagged with that station.
 */
package dalrodor.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioMenuAdapter extends RecyclerView.Adapter<RadioMenuAdapter.RadioViewHolder>  {

    private JSONArray radios;
    private RecyclerView recyclerView;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private ImageLoader imageLoader;

    /**
     * radios is read on every bind and count. recyclerView is used to find logo views by tag when
     * a bitmap arrives.
     */
    RadioMenuAdapter(RecyclerView recyclerView, JSONArray radios,
                     ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        this.recyclerView = recyclerView;
        this.radios = radios;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        imageLoader = new ImageLoader();
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.item_radio_menu, parent, false);

        return new RadioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RadioViewHolder holder, int position) {
        try {
            JSONObject mJSONObject = radios.getJSONObject(position);
            final String RAD_ID = mJSONObject.optString("rad_id");
            String LAN_CODE = mJSONObject.optString("lan_code");
            String RAD_NAME = mJSONObject.optString("rad_name");
            // rad_ename replaces rad_name only when the station's lan_code differs from
            // PlayerState.defaultLanguage.
            if (mJSONObject.toString().contains("rad_ename")) {
                String rad_ename = mJSONObject.getString("rad_ename");
                if (!LAN_CODE.equals(PlayerState.defaultLanguage) && rad_ename != null) RAD_NAME = rad_ename;
            }
            // gen_list defaults to null here, which leaves the genre label empty.
            String genreList = mJSONObject.optString("gen_list", null);

            String filename = RAD_ID + ".png";
            // The tag is set before loading so the callback can look the view up by station id; if
            // the holder has been rebound to another station, its tag has changed and the late
            // bitmap is not applied.
            holder.logoView.setTag(RAD_ID);
            Bitmap bitmap = imageLoader.loadBitmap(filename, (bmp, path) -> {
                ImageView iv = recyclerView.findViewWithTag(RAD_ID);
                if (iv != null && bmp != null) {
                    iv.setImageBitmap(bmp);
                }
            }, PlayerState.logoWidth, PlayerState.logoHeight);
            // A null result shows the default logo, which the callback replaces if it later
            // delivers a bitmap.
            if (bitmap != null) {
                holder.logoView.setImageBitmap(bitmap);
            } else {
                holder.logoView.setImageBitmap(PlayerState.defaultLogoBitmap);
            }

            holder.bindClickListeners(mJSONObject, clickListener);

            holder.radioNameView.setText(RAD_NAME);

            String genreShortName = "";
            if (genreList != null) {
                // Each id in the comma list is matched against every genre in PlayerState.genres; with
                // ids "3,7" naming "Pop" and "Jazz" the label is "Pop / Jazz", and ids with no
                // match add nothing.
                String[] genreArray = genreList.split(",");
                for (String genreId: genreArray) {
                    for (int index =0; index < PlayerState.genres.length(); index++) {
                        JSONObject jsonObject = (JSONObject) PlayerState.genres.get(index);
                        String id = jsonObject.optString("gen_id");
                        if (id.equals(genreId)) {
                            if (genreShortName.equals("")) {
                                genreShortName = jsonObject.optString("name").trim();
                            } else {
                                genreShortName = genreShortName + " / " + jsonObject.optString("name").trim();
                            }
                        }
                    }
                }
                genreShortName = genreShortName.trim();
            }
            holder.genreView.setText(genreShortName);
        } catch (Exception e) {}
    }

    @Override
    public int getItemCount() {
        return radios.length();
    }

    class RadioViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;
        private TextView radioNameView;
        private TextView genreView;
        private ImageView logoView;

        RadioViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.ll_item);
            radioNameView = view.findViewById(R.id.tv_radio);
            genreView = view.findViewById(R.id.tv_genre);
            logoView = view.findViewById(R.id.iv_logo);
        }

        /**
         * A null item leaves the row's current listeners unchanged. A long press first notifies
         * longClickListener, then makes the name single-line and focusable and gives it focus, and
         * returns true so the press is consumed and no click follows.
         */
        public void bindClickListeners(final JSONObject item, final ItemClickListener listener) {
            if (item != null) {
                try {
                    itemLayout.setOnClickListener(v -> listener.onItemClick(item));
                    itemLayout.setOnLongClickListener(v -> {
                        longClickListener.onItemLongClick(item);
                        radioNameView.setSingleLine(true);
                        radioNameView.setFocusable(true);
                        radioNameView.requestFocus();
                        return true;
                    });
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Listeners receive the raw station JSON object of the tapped row.
     */
    interface ItemClickListener {
        void onItemClick(final JSONObject item);
    }

    interface ItemLongClickListener {
        void onItemLongClick(final JSONObject item);
    }
}
