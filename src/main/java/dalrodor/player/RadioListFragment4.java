/*
 * Shows a list of radio stations read from a JSON file whose path comes in the fragment's "file"
 * argument. onCreateView starts LoadRadiosTask, which reads and parses the file off the main
 * thread. Back on the main thread, the task sorts the stations, turns each one into a map of
 * display fields plus its full JSON, and installs RadioAdapter on the list. The adapter resolves
 * location and genre names for each row, loads logos asynchronously and forwards taps to the
 * hosting ListActivity. A row tap plays the station, while the more button or a long press opens a
 * three-action dialog. An empty result or a failure shows a single message row instead.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioListFragment4 extends Fragment
{
    /* INITIALIZE **************************************************************************************/

    public RadioListFragment4()
    {
    }

    /**
     * Backs the station list with one map per station, using the keys id, name, gen_list, loc_id,
     * prov_id, city_id and data as filled by LoadRadiosTask. listView is kept so the logo callback
     * can find a row by its tag after the row may have been recycled.
     */
    private static class RadioAdapter extends BaseAdapter
    {
        private Activity activity;
        private LayoutInflater inflater;
        private ListView listView;
        private ArrayList<HashMap<String, String>> items;
        private ImageLoader imageLoader;

        private RadioAdapter(Activity activity, ListView listView, ArrayList<HashMap<String, String>> items)
        {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.listView = listView;
            this.items    = items;
            imageLoader   = new ImageLoader();
        }

        /**
         * Kept in each row's tag so a recycled row skips findViewById; the text sizes set when the
         * row was created stay with its views.
         */
        private static class ViewHolder
        {
            ImageView logo;
            MarqueeText title;
            TextView location;
            TextView genre;
            ImageView moreButton;
        }

        /**
         * Opens a dialog without a title that names the station and lists the actions
         * R.string.play, add_fav and u_add. The chosen list position selects the action directly,
         * so the order in which the three items are added must match switch cases 0, 1 and 2.
         */
        private void showActionDialog(Activity activity, String id, String name, String locId, String data)
        {
            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v               = View.inflate(activity, R.layout.actions, null);
            ImageView ivCancel   = v.findViewById(R.id.iv_cancel);
            TextView tvAction    = v.findViewById(R.id.tv_action);
            ListView lvActions   = v.findViewById(R.id.lv_actions);

            tvAction.setText(name);

            /* CANCEL *********************************************************************************/

            ivCancel.setOnClickListener(v1 -> dialog.dismiss());

            /* INITIALIZE LIST ************************************************************************/

            ArrayList<HashMap<String, String>> items = new ArrayList<>();

            HashMap<String, String> item1 = new HashMap<>();
            item1.put("name", this.activity.getResources().getString(R.string.play));
            items.add(item1);

            HashMap<String, String> item2 = new HashMap<>();
            item2.put("name", this.activity.getResources().getString(R.string.add_fav));
            items.add(item2);

            HashMap<String, String> item3 = new HashMap<>();
            item3.put("name", this.activity.getResources().getString(R.string.u_add));
            items.add(item3);

            SimpleAdapter s = new SimpleAdapter(activity, items, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
            lvActions.setAdapter(s);

            /* LIST ITEM CLICK EVENT ******************************************************************/

            lvActions.setOnItemClickListener((parent, v1, position, id1) ->
            {
                // The finally block closes the dialog on every tap: when the action ran, when the
                // device was offline and nothing ran, and when the action threw.
                try
                {
                    if(!NetworkUtil.isOffline(this.activity))
                    {
                        switch(position)
                        {
                            // The dialog plays with source "L" while a row tap uses "R"; both pass
                            // the station's full JSON as data.
                            case 0:
                                ((ListActivity) this.activity).playStation("L", locId, data);
                                break;
                            case 1:
                                ((ListActivity) this.activity).addFavorite(id, locId, data);
                                break;
                            case 2:
                                // Adding to the user list needs stored credentials; if either the
                                // login id or the password is empty, the login screen is shown
                                // instead.
                                if(!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals(""))
                                {
                                    // Builds a query fragment; for id 42 the result is
                                    // "&op=1&id=42&fid=0".
                                    String parameters = "&op=1";
                                    parameters += "&id=" + id;
                                    parameters += "&fid=0";

                                    ((ListActivity) this.activity).addToUserList(parameters);
                                }
                                else
                                {
                                    ((ListActivity) this.activity).showLogin();
                                }
                                break;
                        }
                    }
                }
                catch(Exception e)
                {}
                finally
                {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(v);
            // The window background becomes transparent so only the inflated layout's own
            // background shows.
            if(dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.show();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Works in three steps: it derives the row's display strings, then reuses or creates the
         * row view, then binds text, listeners and logo. An exception at any step skips the rest
         * and returns convertView as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;

            try
            {
                // These values come from the map filled by LoadRadiosTask; a key missing from the
                // map gives null here.
                HashMap<String, String> m = items.get(position);
                String id        = m.get("id");
                String name      = m.get("name");
                String genList   = m.get("gen_list");
                String locId     = m.get("loc_id");
                String provId    = m.get("prov_id");
                String cityId    = m.get("city_id");
                String data      = m.get("data");
                // The logo is named by the station id, so id 42 gives "42.png".
                String imageName = id + ".png";

                String locationName = "";
                // Each lookup runs only when the map holds its key; otherwise that name stays
                // empty.
                if(locId != null)
                {
                    LocationLookup lookup = new LocationLookup();
                    locationName = lookup.getLocationName(locId);
                }

                String provinceName = "";
                if(provId != null)
                {
                    ProvinceNameLookup provinceNameLookup = new ProvinceNameLookup();
                    provinceName = provinceNameLookup.getProvinceName(provId);
                }

                String cityName = "";
                if(cityId != null)
                {
                    CityNameLookup cityNameLookup = new CityNameLookup();
                    cityName = cityNameLookup.getCityName(cityId);
                }

                // A city name takes the place of the province when one exists: city "A" with
                // location "B" gives "A, B", and no city with province "P" gives "P, B".
                String location;
                if (cityName.equals(""))
                {
                    location = provinceName + ", " + locationName;
                }
                else
                {
                    location = cityName + ", " + locationName;
                }

                String genre = "";
                if(genList != null)
                {
                    String[] genreIds = genList.split(",");

                    // Joins the looked-up names with " / ", so gen_list "3,7" gives the name for
                    // 3, then " / ", then the name for 7.
                    for(String genreId: genreIds)
                    {
                        if(genre.equals(""))
                            genre = new GenreNameLookup().getGenreName(genreId);
                        else
                            genre += " / " + new GenreNameLookup().getGenreName(genreId);
                    }

                    genre = genre.trim();
                }

                // A non-null convertView was created by this adapter and already carries a
                // ViewHolder in its tag.
                if(convertView != null)
                {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                else
                {
                    convertView = inflater.inflate(R.layout.item_radio, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.logo = convertView.findViewById(R.id.img_logo);
                    viewHolder.title = convertView.findViewById(R.id.mt_radio);
                    viewHolder.location = convertView.findViewById(R.id.tv_loc);
                    viewHolder.genre = convertView.findViewById(R.id.tv_gen);
                    viewHolder.moreButton = convertView.findViewById(R.id.iv_more);

                    // Text sizes depend on the stored size key
                    switch(PlayerState.fontScale)
                    {
                        // Larger keys map to smaller text. "1.19" changes only location and genre,
                        // and a key not listed keeps the layout's sizes. Sizes are set only when a
                        // row is first inflated, so a reused row keeps the sizes it got then.
                        case "1.2":
                            viewHolder.title.setTextSize(15);
                            viewHolder.location.setTextSize(12);
                            viewHolder.genre.setTextSize(12);
                            break;
                        
                        case "1.3":
                            viewHolder.title.setTextSize(13);
                            viewHolder.location.setTextSize(11);
                            viewHolder.genre.setTextSize(11);
                            break;
                        
                        case "1.5":
                            viewHolder.title.setTextSize(11);
                            viewHolder.location.setTextSize(10);
                            viewHolder.genre.setTextSize(10);
                            break;
                        
                        case "1.15":
                            viewHolder.title.setTextSize(14);
                            viewHolder.location.setTextSize(12);
                            viewHolder.genre.setTextSize(12);
                            break;

                        case "1.19":
                            viewHolder.location.setTextSize(12);
                            viewHolder.genre.setTextSize(12);
                            break;

                        case "1.35":
                            viewHolder.title.setTextSize(12);
                            viewHolder.location.setTextSize(11);
                            viewHolder.genre.setTextSize(11);
                            break;

                        case "1.40":
                        case "1.42":
                            viewHolder.title.setTextSize(12);
                            viewHolder.location.setTextSize(10);
                            viewHolder.genre.setTextSize(10);
                            break;
                    }

                    // Storing the holder here is what lets the reuse branch above find it again.
                    convertView.setTag(viewHolder);
                }

                viewHolder.title.setText(name);

                viewHolder.location.setText(location);
                // Visibility is set on every bind because a reused row keeps whatever state it
                // last had.
                viewHolder.location.setVisibility(View.VISIBLE);

                // Genre is hidden when this station has none, so a reused row does not keep
                // the previous station's genre.
                if(!genre.equals(""))
                {
                    viewHolder.genre.setText(genre);
                    viewHolder.genre.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.genre.setText("");
                    viewHolder.genre.setVisibility(View.GONE);
                }

                // The lambdas below need an effectively final reference to the holder.
                final ViewHolder viewFinal = viewHolder;
                // Listeners are replaced on every bind so a reused row acts on the station it now
                // shows, not the one it showed before.
                viewHolder.moreButton.setOnClickListener(v -> showActionDialog(activity, id, name, locId, data));

                // Tagging the logo with the station id lets the asynchronous callback find this
                // ImageView only while it still shows this station; once the row is recycled for
                // another station it carries a new tag and no longer matches.
                viewHolder.logo.setTag(id);

                convertView.setOnClickListener(v -> ((ListActivity) activity).playStation("R", locId, data));

                convertView.setOnLongClickListener(v ->
                {
                    viewFinal.title.requestFocus();
                    showActionDialog(activity, id, name, locId, data);
                    return true;
                });

                // A non-null return is shown at once; otherwise the placeholder is shown and the
                // callback below may set the real bitmap later.
                Bitmap bitmap = imageLoader.loadBitmap(imageName, (bitmap2, position1) ->
                {
                    // This callback can run after the row was recycled, so it looks the view up by
                    // tag rather than holding it, and it skips a missing view or a null bitmap.
                    ImageView imageView = (ImageView) listView.findViewWithTag(id);
                    if(imageView != null && bitmap2 != null)
                    {
                        imageView.setImageBitmap(bitmap2);
                    }
                }, PlayerState.logoWidth, PlayerState.logoHeight);
                
                if(bitmap != null)
                {
                    viewHolder.logo.setImageBitmap(bitmap);
                }
                else
                {
                    viewHolder.logo.setImageBitmap(PlayerState.logoPlaceholderBitmap);
                }
            }
            catch(Exception e)
            {}

            return convertView;
        }
    }

	/**
	 * Sets the activity's title text and starts loading only when a non-empty "file" argument
	 * exists. The task's result is posted to the main thread, so it is handled after this method
	 * has returned the inflated view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        try
        {
            Activity activity = getActivity();
            if(activity != null)
            {
                TextView tvTitle = activity.findViewById(R.id.tv_title);
                tvTitle.setText(R.string.highlight);

                Bundle arguments = getArguments();
                if(arguments != null)
                {
                    String filePath = arguments.getString("file", "");

                    if(!filePath.equals(""))
                    {
                        (new LoadRadiosTask(activity, this)).execute(filePath);
                    }
                }
            }
        }
        catch(Exception e)
        {}

		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    /**
     * Holds the activity and the fragment weakly so a pending load keeps neither alive. The result
     * is dropped if either one has been collected or the activity is finishing.
     */
    static class LoadRadiosTask extends AsyncTask<String, Integer, JSONArray>
    {
        private WeakReference<Activity> activityRef;
        private WeakReference<RadioListFragment4> fragmentRef;

        LoadRadiosTask(Activity context, RadioListFragment4 fragment)
        {
            activityRef = new WeakReference<>(context);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONArray doInBackground(final String... args)
        {
            JSONArray radios = null;
            try
            {
                String filePath = args[0];
                File file = new File(filePath);

                if(file.exists())
                {
                    FileReader reader = new FileReader(filePath);

                    BufferedReader br = new BufferedReader(reader);
                    StringBuilder sb = new StringBuilder();

                    String line;
                    // Line breaks are dropped while joining the lines; in JSON they only act as
                    // whitespace between tokens.
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                    }

                    String content = sb.toString();

                    reader.close();

                    /*
                        A file holding the error response "{ "status" : "NG" }"
                        is deleted instead of being parsed.
                    */

                    if(content.contains("\"status\" : \"NG\""))
                    {
                        // Once the file is deleted, a later load finds no file and also returns
                        // null.
                        file.delete();
                    }
                    else
                    {
                        radios = new JSONArray(content);
                    }
                }
            }
            catch(Exception e)
            {}

            return radios;
        }

        @Override
        protected void onPostExecute(final JSONArray listData)
        {
            super.onPostExecute(listData);

            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            Fragment fragment = fragmentRef.get();
            if (fragment == null) return;
            View view = fragment.getView();

            if (view != null)
            {
                ListView listView = view.findViewById(R.id.lv);
                ProgressBar pb = view.findViewById(R.id.pb);

                ArrayList<HashMap<String, String>> items = new ArrayList<>();

                try
                {
                    int length = listData.length();
                    if(length == 0)
                    {
                        HashMap<String, String> item1 = new HashMap<>();
                        item1.put("name", activity.getResources().getString(R.string.no_data));
                        items.add(item1);

                        String[] from = {"name"};
                        int[] to = {R.id.tv_msg};
                        SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.item_msg, from, to);

                        listView.setAdapter(adapter);
                    }
                    else
                    {
                        // Rows follow the order returned by RadioSorter.
                        JSONArray items2 = new RadioSorter().sortRadios(listData, false);

                        for(int i = 0; i < length; i++)
                        {
                            JSONObject json = items2.getJSONObject(i);
                            String id = json.optString("rad_id");
                            String name = json.getString("rad_name");

                            // The English name replaces rad_name only when both fields are present
                            // and non-null, the language code differs from
                            // PlayerState.defaultLanguage and the English name is non-empty. A
                            // station in the default language keeps its own name.
                            if(!json.isNull("lan_code") && !json.isNull("rad_ename"))
                            {
                                String lanCode = json.optString("lan_code", "");
                                String enRadioName = json.optString("rad_ename", "");

                                if(!lanCode.equals(PlayerState.defaultLanguage) && !enRadioName.equals(""))
                                {
                                    name = enRadioName;
                                }
                            }

                            // Absent keys are stored as empty strings rather than null, so the
                            // adapter's null checks pass for them.
                            String locId = json.optString("loc_id", "");
                            String provId = json.optString("prov_id", "");
                            String cityId = json.optString("city_id", "");
                            String genList = json.optString("gen_list", "");
                            // The whole station object is kept as text and later passed to
                            // playStation and addFavorite.
                            String data = json.toString();

                            HashMap<String, String> item = new HashMap<>();
                            item.put("id", id);
                            item.put("name", name);
                            item.put("gen_list", genList);
                            item.put("loc_id", locId);
                            item.put("prov_id", provId);
                            item.put("city_id", cityId);
                            item.put("data", data);
                            items.add(item);
                        }

                        listView.setAdapter(new RadioAdapter(activity, listView, items));
                    }
                }
                catch(Exception e)
                {
                    HashMap<String, String> item1 = new HashMap<>();
                    item1.put("name", activity.getResources().getString(R.string.error_msg));
                    items.add(item1);

                    String[] from = {"name"};
                    int[] to = {R.id.tv_action};
                    SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.action_item, from, to);

                    listView.setAdapter(adapter);
                }
                finally
                {
                    pb.setVisibility(View.GONE);
                }
            }
        }
    }
}
