/*
 * Offers eight sleep-sound categories, each a button that plays a random station from that
 * category. onCreateView loads all sleep stations from the JSON file at PlayerState.sleepFile into
 * a static array, picks the portrait or landscape layout from the screen's shape and binds the
 * buttons. onConfigurationChanged swaps the layout in place and binds them again. A click filters
 * the stations by sleep_id, picks one at random and hands its JSON to MainActivity.playRadio with
 * source "D"; onUpdate, the Callback hook, navigates back.
 */
package dalrodor.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Random;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepFragment extends Fragment implements Callback
{
    /* INITIALIZE **************************************************************************************/

    private Activity activity;
    /**
     * Shared by all instances and replaced on each successful read. While it is null,
     * pickRandomSleep's loop throws inside its try and returns an empty string.
     */
    private static JSONArray stations;

    public SleepFragment()
    {
    }

    /**
     * Returns one station of the category as JSON text, chosen uniformly; with three matches,
     * nextInt(3) yields index 0, 1 or 2. It returns an empty string when nothing matches.
     */
    private String pickRandomSleep(String sleepId)
    {
        String sleep = "";
        try
        {
            JSONArray data = new JSONArray();
            for(int i=0; i < stations.length(); i++)
            {
                JSONObject station = stations.getJSONObject(i);
                if(station.optString("sleep_id", "").equals(sleepId))
                {
                    data.put(station);
                }
            }

            int length = data.length();
            if(length > 0)
            {
                int index = new Random().nextInt(length);
                sleep = data.getJSONObject(index).toString();
            }
        }
        catch(Exception e)
        {
        }

        return sleep;
    }

    /**
     * Must run after every inflation because the views it looks up are new each time. The ids "1"
     * to "8" are the sleep_id values matched by pickRandomSleep, in this button order.
     */
    private void bindSleepButtons(View v)
    {
        final LinearLayout birds = v.findViewById(R.id.ll_birds);
        final LinearLayout piano = v.findViewById(R.id.ll_piano);
        final LinearLayout rain  = v.findViewById(R.id.ll_rain);
        final LinearLayout spa   = v.findViewById(R.id.ll_spa);
        final LinearLayout space = v.findViewById(R.id.ll_space);
        final LinearLayout wave  = v.findViewById(R.id.ll_wave);
        final LinearLayout noise = v.findViewById(R.id.ll_white_noise);
        final LinearLayout lulla = v.findViewById(R.id.ll_lullaby);

        birds.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("1")));
        piano.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("2")));
        rain.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("3")));
        spa.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("4")));
        space.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("5")));
        wave.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("6")));
        noise.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("7")));
        lulla.setOnClickListener(view -> ((MainActivity)activity).playRadio("D", "", pickRandomSleep("8")));
    }

    /**
     * The fragment's root view must be a ViewGroup, because the new layout is inflated into it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            inflateLandscape(inflater, (ViewGroup) getView());
        }
        else
        {
            inflatePortrait(inflater, (ViewGroup) getView());
        }
    }

    private void inflateLandscape(LayoutInflater inflater, ViewGroup container)
    {
        // Clears the old layout first. Inflating with container as root attaches the new layout
        // and returns container, so bindSleepButtons searches the newly attached views.
        container.removeAllViewsInLayout();

        View v = inflater.inflate(R.layout.sleep_landscape, container);
        bindSleepButtons(v);
    }

    private void inflatePortrait(LayoutInflater inflater, ViewGroup container)
    {
        // Same steps as inflateLandscape, using the portrait layout.
        container.removeAllViewsInLayout();

        View v = inflater.inflate(R.layout.sleep, container);
        bindSleepButtons(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // Cached for the click listeners and onUpdate. If the read below fails, stations keeps
            // its previous value.
            activity = getActivity();

            BufferedReader br = new BufferedReader(new FileReader(PlayerState.sleepFile));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

            String content = sb.toString();
            stations = new JSONArray(content);
        }
        catch(Exception e)
        {
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width  = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Height below width counts as landscape, so width 2400 with height 1080 picks the
        // landscape layout.
        boolean isLandscape = height < width;

        int layout = isLandscape ? R.layout.sleep_landscape : R.layout.sleep;

        View v = inflater.inflate(layout, container, false);
        bindSleepButtons(v);

        return v;
    }

    @Override
    public void onUpdate()
    {
        // Does nothing until onCreateView has set activity.
        if(activity != null) ((MainActivity) activity).navigateBack();
    }
}
