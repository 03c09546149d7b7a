/*
 * Shows the home screen in one of three states: a sign-in prompt when no stored credentials exist,
 * a loading panel that polls while PlayerState reports an update in progress, or a four-tab pager
 * of station and location lists. State is shared through static PlayerState fields: credentials,
 * update status, the selected tab index and folder or sublist flags. Selecting a page stores its
 * index and refreshes the toolbar title and back button through updateTitle. onUpdate handles back
 * presses by stepping to earlier tabs, so it needs the pager built by onCreateView first.
 */
package dalrodor.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import dalrodor.player.state.PlayerState;

import org.json.JSONObject;

public class HomeFragment2 extends Fragment implements Callback {

    private Activity activity;
    private ViewPager2 pager;
    private TabLayout tabLayout;
    private View rootView;
    private TextView titleView;
    private ImageButton backButton;
    /**
     * Runs the update poll; each new poll or back press clears its pending callbacks so only one
     * chain runs at a time.
     */
    private Handler handler;
    /**
     * Set after the first back press is passed to the second tab's fragment, so later presses step
     * tabs instead; only onCreateView clears it.
     */
    private boolean navigating;
    /**
     * Counts poll runs; setupContent resets it to zero before each new poll.
     */
    private int retryCount;
    /**
     * The adapter adds these in this order, which fixes tab positions 0 to 3 that updateTitle and
     * onUpdate switch on.
     */
    private Fragment favoriteStationFragment = new FavoritesFragment();
    private Fragment favoriteLocationFragment = new RadioListFragment6();
    private Fragment localStationFragment = new RadioListFragment5();
    private Fragment manualStationFragment = new StationListFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        if (activity != null) {
            titleView = activity.findViewById(R.id.tv_title);
            backButton = activity.findViewById(R.id.ib_back);
            // If any of the five PlayerState file references is null, AppSetup is built with the
            // activity before content is shown; updateTitle later reads myULocalFile.
            if (PlayerState.myUFolderFile == null || PlayerState.myUFavFile == null || PlayerState.myUOptionFile == null || PlayerState.myULocalFile == null || PlayerState.myUManualFile == null) new AppSetup(activity);
            activity.invalidateOptionsMenu();
        }
        // Reset on every view creation, so each new view gives the second tab one delegated back
        // press.
        navigating = false;
        rootView = inflater.inflate(R.layout.view_u, container, false);
        pager = rootView.findViewById(R.id.vp);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        setupContent();
        return rootView;
    }

    private void setupContent() {
        try {
            // Missing keys default to an empty string, which the check below treats as signed out.
            SharedPreferences getPrefs = activity.getSharedPreferences("myU", Context.MODE_PRIVATE);
            PlayerState.loginId = getPrefs.getString("id", "");
            PlayerState.loginPassword = getPrefs.getString("pw", "");
            PlayerState.loginProvider = getPrefs.getString("from", "");
            PlayerState.loginPrefix = "";
            // Switching on a null String throws, so a null provider is turned into an empty one
            // first.
            if (PlayerState.loginProvider == null) PlayerState.loginProvider = "";
            // For example "GG" gives the prefix "magicGG_"; any value other than the two cases
            // keeps the empty prefix.
            switch (PlayerState.loginProvider) {
                case "FB":
                    PlayerState.loginPrefix = "magicFB_";
                    break;
                case "GG":
                    PlayerState.loginPrefix = "magicGG_";
                    break;
            }
            ScrollView sv = rootView.findViewById(R.id.sv_u);
            LinearLayout linearLayout = rootView.findViewById(R.id.ll_load);
            // Hidden by default; only the updating branch shows the loading panel.
            linearLayout.setVisibility(View.GONE);
            // An empty id or an empty password is enough to show the sign-in view; tapping its
            // text casts the host to MainActivity to open the login.
            if (PlayerState.loginId.equals("") || PlayerState.loginPassword.equals("")) {
                titleView.setText(R.string.my_u);
                sv.setVisibility(View.VISIBLE);
                TextView setU = rootView.findViewById(R.id.tv_set_u);
                setU.setOnClickListener(v -> ((MainActivity)activity).showLogin());
            } else {
                sv.setVisibility(View.GONE);
                if (PlayerState.updatingStatus.equals("Updating")) {
                    linearLayout.setVisibility(View.VISIBLE);
                    // Cancels any earlier poll so a second call does not start a parallel chain.
                    if (handler != null) handler.removeCallbacksAndMessages(null);
                    retryCount = 0;
                    handler = new Handler();
                    // Polls until the update finishes or the retry limit is reached, then rebuilds the content
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // First run comes after 1000 ms, later ones every 500 ms; the run with
                            // retryCount 31, about 16 seconds in, stops waiting even if the update
                            // is still going.
                            retryCount += 1;
                            if (PlayerState.updatingStatus.equals("Updating") && retryCount <= 30)
                                handler.postDelayed(this, 500);
                            else {
                                // Forcing "Done" makes the recursive setupContent call build the
                                // tabs instead of polling again.
                                PlayerState.updatingStatus = "Done";
                                if (handler != null) handler.removeCallbacksAndMessages(null);
                                setupContent();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                } else {
                    PlayerState.myUTabsShown = true;
                    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageScrollStateChanged(int position) {
                            super.onPageScrollStateChanged(position);
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixel);
                        }

                        @Override
                        public void onPageSelected(int position) {
                            super.onPageSelected(position);
                            // Saving the index lets a rebuilt view reopen on the same tab and lets
                            // onUpdate know where back presses start.
                            PlayerState.myUTabIndex = position;
                            activity.invalidateOptionsMenu();
                            updateTitle(position);
                        }
                    });
                    // Clearing both folder flags makes the first and last tabs open at their top
                    // level with the back button hidden.
                    PlayerState.inManualFolder = false;
                    PlayerState.inFavoriteFolder = false;
                    FragmentTabAdapter adapter = new FragmentTabAdapter(getParentFragmentManager(), getLifecycle());
                    adapter.addFragment(favoriteStationFragment);
                    adapter.addFragment(favoriteLocationFragment);
                    adapter.addFragment(localStationFragment);
                    adapter.addFragment(manualStationFragment);
                    pager.setAdapter(adapter);
                    // Restores the saved tab; with the adapter just set, this also fires
                    // onPageSelected, which sets the title.
                    pager.setCurrentItem(PlayerState.myUTabIndex, true);
                    List<String> tabTitles = new ArrayList<>();
                    tabTitles.add(getString(R.string.fav_station));
                    tabTitles.add(getString(R.string.fav_loc_gen));
                    tabTitles.add(getString(R.string.my_local));
                    tabTitles.add(getString(R.string.manual_station));
                    // Titles are looked up by position, so the list order must match the order the
                    // fragments were added.
                    new TabLayoutMediator(tabLayout, pager, (tab, position) -> tab.setText(tabTitles.get(position))).attach();
                }
            }
        } catch (Exception ignored) {}
    }

    private void updateTitle(int tabPosition) {
        // The back button starts hidden; only the folder and sublist branches below show it again.
        if (backButton != null) backButton.setVisibility(ImageButton.INVISIBLE);
        // Fallback title for the local tab when offline or when the file cannot be read.
        String localTabTitle = getString(R.string.my_local);
        try {
            if (!NetworkUtil.isOffline(activity)) {
                // Lines are joined without separators and parsed as one JSON object; a missing
                // file, bad JSON or no "city_name" key is swallowed and keeps the fallback.
                FileReader fileReader = new FileReader(PlayerState.myULocalFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                fileReader.close();
                localTabTitle = jsonObject.getString("city_name");
            }
        } catch (Exception ignored) {}
        try {
            // Positions outside 0 to 3 leave the title unchanged.
            switch (tabPosition) {
                case 0:
                    // A nonzero value shows the folder title, and the button routes back presses
                    // to the favorites fragment only while inFavoriteFolder is set.
                    if (PlayerState.favoritesViewMode != 0) {
                        titleView.setText(R.string.folder);
                        if (PlayerState.inFavoriteFolder) {
                            titleView.setText(PlayerState.favoriteFolderTitle);
                            backButton.setVisibility(ImageButton.VISIBLE);
                            backButton.setOnClickListener(v -> ((Callback) favoriteStationFragment).onUpdate());
                        }
                    } else titleView.setText(R.string.station);
                    break;
                case 1:
                    // The back button appears only inside a sublist, and its click lets the
                    // location fragment handle going up a level.
                    titleView.setText(PlayerState.favLocGenTitle);
                    if (!PlayerState.inFavLocGenSubList) backButton.setVisibility(ImageButton.INVISIBLE);
                    else {
                        backButton.setVisibility(ImageButton.VISIBLE);
                        backButton.setOnClickListener(v -> ((Callback) favoriteLocationFragment).onUpdate());
                    }
                    break;
                case 2:
                    titleView.setText(localTabTitle);
                    break;
                case 3:
                    // Same rule as the first tab, using manualViewMode and inManualFolder for the manual
                    // station list.
                    if (PlayerState.manualViewMode != 0) {
                        titleView.setText(R.string.folder);
                        if (PlayerState.inManualFolder) {
                            titleView.setText(PlayerState.manualFolderTitle);
                            backButton.setVisibility(ImageButton.VISIBLE);
                            backButton.setOnClickListener(v -> ((Callback) manualStationFragment).onUpdate());
                        }
                    } else titleView.setText(R.string.station);
                    break;
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onUpdate() {
        try {
            // A back press also stops any pending update poll.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            // PlayerState.myUTabIndex holds the current tab index here, since the page callback
            // stores position in it; zero means the first tab, so back leaves the home screen
            // instead of changing tabs.
            if (PlayerState.myUTabIndex != 0) {
                Fragment fragment = null;
                FragmentTabAdapter adapter = (FragmentTabAdapter) pager.getAdapter();
                // Gets the adapter's fragment for the current tab so the second tab can handle the
                // press itself.
                if (adapter != null) fragment = adapter.createFragment(PlayerState.myUTabIndex);
                // Trace from the fourth tab: back moves to index 2, back to 1, back is passed once
                // to the second tab's fragment, back moves to 0, and a final back calls
                // navigateBack.
                if (PlayerState.myUTabIndex == 1 && fragment != null && !navigating) {
                    navigating = true;
                    ((Callback) fragment).onUpdate();
                } else {
                    PlayerState.myUTabIndex--;
                    // Moves the tab indicator along with the pager; the page callback then stores
                    // the index again and updates the title.
                    tabLayout.setScrollPosition(PlayerState.myUTabIndex, 0, true);
                    pager.setCurrentItem(PlayerState.myUTabIndex);
                }
            } else if (activity != null) ((MainActivity)activity).navigateBack();
        } catch (Exception ignored) {}
    }

}
