/*
 * Implements a station search screen: the typed query is filtered, then posted on a background
 * thread to a search service, and the JSON reply is parsed into list rows. Network work runs on
 * SearchThread and SubmitThread, which hand their replies as Message bundles to handlers created
 * with the fragment. Those handlers hold the fragment weakly and drop the reply once it is gone.
 * The last query and the current search address are static fields, so every instance of the
 * fragment shares them. A separate dialog collects a station recommendation into static fields
 * that SubmitThread reads, and tapping or long-pressing a result hands the station to the hosting
 * activity.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import dalrodor.player.state.PlayerState;

/**
 * Holds the view references found in onCreateView; showResults and performSearch use them again,
 * so those must run only after the view exists.
 */
public class SearchFragment extends Fragment {

    private View rootView;
    private ListView resultList;
    private TextView messageText;
    private EditText searchEdit;
    private ImageView sendIcon;
    private ImageView resetIcon;
    private ProgressBar progressBar;
    private LinearLayout messageLayout;

    private InputMethodManager inputMethodManager;
    /**
     * Static, so it outlives a single fragment; onCreate resets it to empty, and performSearch
     * sets it as soon as a request starts, so repeating the same text shows the no-change toast
     * instead of searching again.
     */
    private static String lastQuery;
    /**
     * Address the next SearchThread posts to; performSearch sets the primary host, and
     * SearchThread's failure path swaps in the fallback hosts.
     */
    private static String searchUrl;
    /**
     * Chooses between the two fallback hosts after a failed search: false picks the second host,
     * true the backup host. It becomes true after the first retry and is reset only in onCreate,
     * so a later failed search in the same fragment goes straight from the primary host to the
     * backup host.
     */
    private boolean useBackupUrl;

    private Activity activity;

    /**
     * Recommendation fields copied from the dialog on submit and read by SubmitThread;
     * submitStatus holds the toast text SubmitHandler shows when the post finishes.
     */
    private static  String stationName;
    private static  String websiteName;
    private static  String streamUrl;
    private static  String submitNote;
    private static  String submitStatus;

    // Thời gian chờ tối đa khi tìm kiếm (HTTP read/connect timeout)
    private static final int SEARCH_TIMEOUT_MS = 6000;

    /**
     * Caches the activity and its input method manager once; onCreateView calls showSoftInput on
     * that manager without a null check, so it relies on getActivity returning non-null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        activity = getActivity();
        if (activity != null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Clearing the static query means the first search after the fragment is created is never
        // rejected as unchanged.
        lastQuery = "";

        useBackupUrl = false;
    }

    /**
     * Inflates the search layout and wires the search box, the send and reset icons, and the
     * recommend panel, which opens a validating dialog for station suggestions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.search, container, false);

        progressBar = rootView.findViewById(R.id.pb);
        progressBar.setVisibility(View.GONE);
        messageLayout = rootView.findViewById(R.id.ll_msg);
        resultList = rootView.findViewById(R.id.lv);
        messageText = rootView.findViewById(R.id.tv_msg);
        searchEdit = rootView.findViewById(R.id.et_search);
        sendIcon = rootView.findViewById(R.id.iv_send);
        resetIcon = rootView.findViewById(R.id.iv_reset);

        // Ô tìm kiếm nhận focus và hiện bàn phím
        searchEdit.requestFocus();
        inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);

        // Tìm kiếm khi nhấn phím Search trên bàn phím
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Search action key starts a search; returning false for other keys lets the
            // system handle them.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }

            return false;
        });

        // The send and reset icons appear only while the box holds text, so neither can act on an
        // empty field.
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    sendIcon.setVisibility(View.VISIBLE);
                    resetIcon.setVisibility(View.VISIBLE);
                } else {
                    sendIcon.setVisibility(View.GONE);
                    resetIcon.setVisibility(View.GONE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        searchEdit.setOnClickListener(v -> {
            searchEdit.clearFocus();
            inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        });

        sendIcon.setOnClickListener(v -> performSearch());

        // Clearing the text also hides both icons through the watcher above.
        resetIcon.setOnClickListener(v -> {
            searchEdit.setText("");
            searchEdit.clearFocus();
        });

        LinearLayout recommend = rootView.findViewById(R.id.ll_recommend);
        recommend.setOnClickListener(v -> {
            Activity currentContext = getActivity();
            // Nothing opens while offline, since a recommendation needs a network post.
            if (NetworkUtil.isOffline(currentContext)) {
                return;
            }

            View view = View.inflate(getActivity(), R.layout.recommend, null);

            ImageView imageView = view.findViewById(R.id.iv_cancel);
            final EditText stationEdit = view.findViewById(R.id.edit_station);
            final EditText websiteEdit = view.findViewById(R.id.edit_website);
            final EditText urlEdit = view.findViewById(R.id.edit_url);
            final EditText infoEdit = view.findViewById(R.id.edit_note);
            TextView subView = view.findViewById(R.id.tv_submit);

            // Uses the activity cached in onCreate as the dialog context; setCancelable(false)
            // below means only the cancel icon or a passing submit closes it.
            final Dialog dlg = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(view);
            if (dlg.getWindow() != null) {
                dlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }

            // Hides the keyboard using the search box's window token before dismissing.
            imageView.setOnClickListener(v1 -> {
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                dlg.dismiss();
            });

            // Checks the fields in order, focusing the first bad one and showing a toast for it;
            // only a passing form starts SubmitThread. The static fields are written before the
            // thread starts, so it reads the current values.
            subView.setOnClickListener(v1 -> {
                try {
                    Toast toast;
                    stationName = stationEdit.getText().toString();
                    websiteName = websiteEdit.getText().toString();
                    streamUrl = urlEdit.getText().toString();
                    submitNote = infoEdit.getText().toString();
                    // The prompt text carries a * placeholder that is replaced with the name of
                    // the missing field.
                    String requirementText = getResources().getString(R.string.pls_enter_column);

                    if (stationName.length() == 0) {
                        stationEdit.requestFocus();
                        requirementText = requirementText.replace("*", getResources().getString(R.string.station));
                        toast = Toast.makeText(getActivity(), requirementText, Toast.LENGTH_SHORT);
                    } else {
                        // The website needs at least 10 characters; a 9-character entry fails
                        // here.
                        if (websiteName.length() < 10) {
                            websiteEdit.requestFocus();
                            requirementText = requirementText.replace("*", getResources().getString(R.string.website));
                            toast = Toast.makeText(getActivity(), requirementText, Toast.LENGTH_SHORT);
                        } else {
                            if (streamUrl.length() <= 0 || ((streamUrl.contains("http://") || streamUrl.contains("mms://") || streamUrl.contains("rtsp://")) && streamUrl.length() >= 10)) {
                                new SubmitThread().start();
                                Toast.makeText(getActivity(), R.string.pls_wait, Toast.LENGTH_LONG).show();
                                // Set to the success text now; SubmitHandler replaces it with the
                                // error text unless the reply is null or equals the success
                                // marker.
                                submitStatus = getResources().getString(R.string.rc_submit) + " :)";
                                dlg.dismiss();
                                return;
                            } else {
                                urlEdit.requestFocus();
                                submitStatus = getResources().getString(R.string.incorrect_url) + "\n(http://, mms://, rtsp://)";
                                toast = Toast.makeText(getActivity(), submitStatus, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                    toast.show();
                } catch (Exception e) {
                    // Any failure while reading the fields or resources closes the dialog and
                    // shows a generic error.
                    dlg.dismiss();
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_SHORT).show();
                }
            });

            dlg.setCancelable(false);
            dlg.show();
        });

        return rootView;
    }

    /**
     * Receives the raw reply from the handler: Error or an empty string means no results, and
     * anything else is parsed as a JSON array of station objects into row maps for ResultAdapter.
     * It then writes a total into the activity's subtitle view. Any exception, such as a JSON
     * parse failure or a missing subtitle view, falls back to the no-results message and hides the
     * progress bar.
     */
    private void showResults(String jsonResult) {
        try {
            searchEdit.clearFocus();

            int size = 0;
            // Error is what SearchThread posts after every host has failed; the empty string is
            // what SearchHandler passes when the bundle has no result.
            if (jsonResult.equals("Error") || jsonResult.equals("")) {
                messageText.setText(R.string.search_none);
                messageLayout.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
            } else {
                JSONArray array = new JSONArray(jsonResult);
                size = array.length();

                ArrayList<HashMap<String, String>> items = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    JSONObject item = array.getJSONObject(i);

                    // A non-empty status field on any element stops parsing and forces the
                    // reported total to 0; rows added before it stay in the list.
                    String status = item.optString("status");
                    if (!status.equals("")) {
                        size = 0;
                        break;
                    }

                    String radId = item.optString("rad_id", "");
                    String radName = item.optString("rad_name", "");
                    String gen = item.optString("gen_list", "");
                    String locate = item.optString("locate", "");
                    String locId = item.optString("loc_id", "");
                    // The whole element is kept as text so the row can pass it on to playback and
                    // to the action dialog.
                    String rawData = item.toString();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("rad_id", radId);
                    map.put("rad_name", radName);
                    map.put("loc_id", locId);
                    // info and plus become the location and genre lines in getView.
                    map.put("info", locate);
                    map.put("plus", gen);
                    map.put("data", rawData);
                    items.add(map);
                }

                if (items.size() > 0) {
                    resultList.setAdapter(new ResultAdapter(activity, resultList, items));
                    resultList.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                } else {
                    messageText.setText(R.string.search_none);
                    messageLayout.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                }
            }
            progressBar.setVisibility(View.GONE);

            String sub = "";
            // A count of exactly 500 gets the symbol_greater_equal string before the number; for
            // 12 rows the text is the total label, a colon and 12.
            if (size == 500) {
                sub = " " + getResources().getString(R.string.symbol_greater_equal);
            }
            sub = getResources().getString(R.string.total) + " : " + sub + " " + size;
            // The subtitle view belongs to the activity layout, not to this fragment's view.
            TextView tv = activity.findViewById(R.id.tv_sub_title);
            tv.setText(sub);
            tv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            messageText.setText(R.string.search_none);
            messageLayout.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the query to searchUrl and reads the whole reply. On failure it starts a fresh
     * SearchThread against a fallback host instead of reporting, and it posts Error only once the
     * backup host has failed; on success it posts the reply text. One search therefore makes at
     * most three requests: the primary host, the second host, then the backup host.
     */
    private class SearchThread extends Thread {
        @Override
        public void run() {
            super.run();
            Bundle bundle = new Bundle();

            // Stays true only when a request fails against a host other than the backup, which is
            // what triggers the retry in finally.
            boolean tryBackup = true;
            try {
                URL url = new URL(SearchFragment.searchUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                // Form fields go in the request body, so output must be enabled before connect;
                // the timeouts cap each attempt at six seconds for connecting and for each read.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(SEARCH_TIMEOUT_MS);
                urlConnection.setReadTimeout(SEARCH_TIMEOUT_MS);
                urlConnection.connect();

                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                // Only the keyword is URL-encoded; language, scope and version are sent as they
                // are held in PlayerState.
                String content = "lan=" + PlayerState.defaultLanguage + "&os=Android" + "&type=" +
                        PlayerState.defaultScope + "&version=" + PlayerState.versionName + "&kw=" +
                        URLEncoder.encode(SearchFragment.lastQuery, "UTF-8");
                dos.write(content.getBytes());
                dos.flush();
                dos.close();

                InputStream in = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String tempStr;
                // readLine drops line breaks, so a multi-line reply is joined into one string;
                // JSON stays parseable because raw line breaks can only fall between tokens.
                while ((tempStr = reader.readLine()) != null) {
                    sb.append(tempStr);
                }
                bundle.putString("result", sb.toString());
                tryBackup = false;
            } catch (Exception e) {

                // Nếu đã dùng URL backup thì trả về lỗi, nếu không thì thử lại
                if (SearchFragment.searchUrl.contains("http://backup.stations.example")) {
                    // The backup host is the last one tried, so its failure is reported as Error
                    // instead of being retried.
                    bundle.putString("result", "Error");
                    tryBackup = false;
                }

            } finally {
                // Retrying and reporting exclude each other: a retrying thread sends no message,
                // so only the final attempt of a search posts to the handler.
                if (tryBackup) {
                    // Thử lại với URL dự phòng (data2, rồi backup)
                    SearchFragment.searchUrl = "http://data2.stations.example/embedded/SearchGZ_App.php";
                    if (SearchFragment.this.useBackupUrl) {
                        SearchFragment.searchUrl = "http://backup.stations.example/embedded/SearchGZ_App.php";
                    }
                    // searchUrl is static and the new thread reads it when it runs, so the retry
                    // uses the fallback address set just above.
                    new SearchThread().start();
                    SearchFragment.this.useBackupUrl = true;
                } else {
                    // The bundle is delivered to searchHandler, whose handleMessage runs on the
                    // looper of the thread that created the fragment.
                    Message message = new Message();
                    message.setData(bundle);
                    searchHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Static and holding the fragment through a weak reference, so pending messages do not keep a
     * destroyed fragment alive; when the reference is cleared the result is dropped.
     */
    private static class SearchHandler extends Handler {
        // Giữ WeakReference tới Fragment
        private WeakReference<SearchFragment> fragmentRef;

        SearchHandler(SearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SearchFragment searchFragment = fragmentRef.get();
            if (searchFragment == null) {
                return;
            }

            Bundle bundle = msg.getData();
            if (bundle != null) {
                // A bundle without a result yields the empty string, which showResults shows as no
                // results.
                String result = bundle.getString("result", "");
                searchFragment.showResults(result);
            }
        }
    }
    // Handler gọi showResults khi có kết quả tìm kiếm
    private Handler searchHandler = new SearchFragment.SearchHandler(this);

    /**
     * Posts the recommendation fields to the recommend endpoint and always sends one message to
     * submitHandler: the first reply line on success, or Error on any exception.
     */
    private class SubmitThread extends Thread {
        @Override
        public void run() {
            super.run();
            Bundle bundle = new Bundle();

            try {
                URL url = new URL("https://www.stations.example/embedded/Recommend.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.connect();
                urlConnection.setConnectTimeout(3000);

                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                // Every field is URL-encoded, so ampersands or spaces in user text cannot split
                // the form body.
                String content = "os=" + URLEncoder.encode("Android", "UTF-8") +"&lan="+URLEncoder.encode(PlayerState.defaultLanguage, "UTF-8");
                content += "&radio=" + URLEncoder.encode(stationName, "UTF-8") +"&web=" + URLEncoder.encode(websiteName, "UTF-8");
                content += "&url=" + URLEncoder.encode(streamUrl, "UTF-8") + "&info=" + URLEncoder.encode(submitNote, "UTF-8");

                dos.write(content.getBytes());
                dos.flush();
                dos.close();

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Only the first line of the reply is kept; an empty reply gives null, which
                // SubmitHandler treats like success.
                String tempStr = reader.readLine();
                bundle.putString("result", tempStr);
            } catch (Exception e) {
                bundle.putString("result", "Error");
            } finally {
                // Luôn gửi kết quả (thành công hoặc lỗi) về SubmitHandler
                Message message = new Message();
                message.setData(bundle);
                submitHandler.sendMessage(message);
            }
        }
    }

    /**
     * Turns the submit reply into a toast: submitStatus keeps the success text set when the form
     * passed, unless a non-null reply differs from the success marker, in which case it becomes
     * the error text. Error from SubmitThread always lands in that second case.
     */
    private static class SubmitHandler extends Handler {
        private final WeakReference<SearchFragment> fragmentRef;

        SubmitHandler(SearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SearchFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            Bundle bundle = msg.getData();
            String result = bundle.getString("result");
            if (result != null && !result.equals("!{!{OK}!}!")) {
                submitStatus = fragment.getResources().getString(R.string.error_submit);
            }

            Toast.makeText(fragment.getActivity(), submitStatus, Toast.LENGTH_LONG).show();
        }
    }

    // Handler cho thông báo submit, giữ Fragment qua WeakReference
    private final Handler submitHandler = new SubmitHandler(this);

    /**
     * Reads the box, normalizes the query and takes one of three paths: a hint toast for empty or
     * too-generic text, a no-change toast for a repeat of the last query, or a search. A search
     * resets searchUrl to the primary host, records the query and starts SearchThread; offline, it
     * shows the no-network message and leaves lastQuery unchanged. Any exception, such as a
     * missing subtitle view, is swallowed without feedback.
     */
    private void performSearch() {
        try {
            TextView tv = activity.findViewById(R.id.tv_sub_title);
            tv.setText(null);

            Toast toast;
            String query = searchEdit.getText().toString().trim();
            // Writes the trimmed text back so the box matches what is searched; the lowercase form
            // is used only for comparison and for the request.
            searchEdit.setText(query);
            query = query.toLowerCase();

            // Exact-match stop words: the whole query must equal one of them, so fm is refused but
            // fm news is searched. For example, "  FM " trims to FM, lowercases to fm and gets the
            // search hint toast.
            Set<String> filterSet = new HashSet<>();
            filterSet.add(".");
            filterSet.add(",");
            filterSet.add("am");
            filterSet.add("fm");
            filterSet.add("radio");

            // Two more refused queries; contains gives the same exact-match test as the loop over
            // filterSet.
            Set<String> searchFilterSet = new HashSet<>();
            searchFilterSet.add("..");
            searchFilterSet.add("''");

            boolean found = false;
            Iterator<String> iterator = filterSet.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equals(query)) {
                    found = true;
                    break;
                }
            }

            if (!searchFilterSet.contains(query) && !found && !query.equals("")) {
                // Compared after lowercasing, so Jazz after jazz counts as unchanged.
                if (!query.equals(lastQuery)) {

                    if (NetworkUtil.isOffline(activity)) {
                        messageText.setText(R.string.no_network);
                        messageLayout.setVisibility(View.VISIBLE);
                        resultList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        resultList.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);

                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        }

                        // Every new search starts from the primary host; only SearchThread's
                        // failure path changes it.
                        searchUrl = "http://file.stations.example/embedded/SearchGZ_App.php";
                        lastQuery = query;

                        new SearchFragment.SearchThread().start();
                    }
                    return;
                } else {
                    toast = Toast.makeText(activity, R.string.no_change, Toast.LENGTH_SHORT);
                }
            } else {
                toast = Toast.makeText(activity, R.string.search_msg, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the row maps from showResults to item_radio rows, reuses views through ViewHolder tags
     * and loads each logo by station id with ImageLoader. The list's own item callbacks are not
     * used, because each row sets its own tap, long-press and menu listeners.
     */
    class ResultAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> items;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private Bitmap nullBitmap;

        /**
         * Also stores the list view in the fragment's resultList field, which the logo callback
         * uses to find rows by tag.
         */
        private ResultAdapter(Context context, ListView listView, ArrayList<HashMap<String, String>> data) {
            this.inflater = LayoutInflater.from(context);
            resultList = listView;
            this.items = data;
            this.imageLoader = new ImageLoader();
            // Decoded once per adapter and shown whenever a logo bitmap is not available.
            this.nullBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_logo);
        }

        /**
         * Builds a dialog with three fixed actions in the order Play, Add favorite and the
         * user-list entry, and routes the chosen index to the hosting activity. The activity must
         * be a ListActivity; otherwise the cast throws and the exception is swallowed.
         */
        private void showActionDialog(final String radId, final String radName, final String locId, final String infoData) {
            final Dialog dlg = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = View.inflate(getActivity(), R.layout.actions, null);
            ImageView imageView = view.findViewById(R.id.iv_cancel);
            TextView titleView = view.findViewById(R.id.tv_action);
            ListView actionList = view.findViewById(R.id.lv_actions);

            titleView.setText(radName);
            imageView.setOnClickListener(v -> dlg.dismiss());

            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            HashMap<String, String> item = new HashMap<>();
            item.put("name", getResources().getString(R.string.play));
            data.add(item);
            item = new HashMap<>();
            item.put("name", getResources().getString(R.string.add_fav));
            data.add(item);
            item = new HashMap<>();
            item.put("name", getResources().getString(R.string.u_add));
            data.add(item);
            SimpleAdapter simpleAdapter = new SimpleAdapter(activity, data, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
            actionList.setAdapter(simpleAdapter);

            // The dialog is dismissed in finally, so it also closes on the offline return and when
            // an action throws.
            actionList.setOnItemClickListener((parent, view1, index, id) -> {
                try {
                    if (NetworkUtil.isOffline(activity)) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (index == 0) {
                        ((ListActivity) activity).playStation("S", locId, infoData);
                    } else if (index == 1) {
                        ((ListActivity) activity).addFavorite(radId, locId, infoData);
                    } else if (index == 2) {
                        // The user-list action needs both a login id and a password; otherwise the
                        // login screen is requested instead.
                        if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                            // For station id 123 this builds &op=1&id=123&fid=0.
                            String params = "&op=" + 1
                                    + "&id=" + radId
                                    + "&fid=" + 0;
                            ((ListActivity) activity).addToUserList(params);
                        } else {
                            ((ListActivity) activity).showLogin();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    dlg.dismiss();
                }
            });

            dlg.setContentView(view);
            if (dlg.getWindow() != null) {
                dlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            dlg.show();
        }

        /**
         * Opens the same dialog as a long press on the row.
         */
        public void showActionsFor(String radId, String radName, String locId, String infoData, View anchor) {
            showActionDialog(radId, radName, locId, infoData);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns no item and an id of 0 for every row; nothing in this class reads these values.
         */
        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        /**
         * Fills one row, turning null map values for id, location and genre into empty strings.
         * The recycled branch finds the top icon again and hides it before re-evaluating, since a
         * reused view may have shown it for an earlier position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            HashMap<String, String> item = items.get(position);
            final String sid = item.get("rad_id");
            final String radioName = item.get("rad_name");
            final String locationId = item.get("loc_id");
            final String infoData = item.get("info");
            final String plus = item.get("plus");
            final String rawData = item.get("data");
            int size = items.size();

            // The trimmed id serves both as the logo file name and as the logo view's tag; station
            // 42 loads 42.png.
            String radId = (sid == null ? "" : sid).trim();
            String locInfo = infoData == null ? "" : infoData;
            String pl = (plus == null) ? "" : plus;
            final String logoFileName = radId + ".png";

            final ViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_radio, parent, false);

                holder = new ViewHolder();

                holder.logoIcon = view.findViewById(R.id.img_logo);
                holder.topIcon = view.findViewById(R.id.iv_top);
                holder.title = view.findViewById(R.id.mt_radio);
                holder.locationText = view.findViewById(R.id.tv_loc);
                holder.genreText = view.findViewById(R.id.tv_gen);
                holder.moreButton = view.findViewById(R.id.iv_more);

                // Text sizes are set only when a row is first inflated, from the string in
                // PlayerState.fontScale; any value not listed keeps the layout's sizes.
                switch (PlayerState.fontScale) {
                    case "1.42":
                        holder.title.setTextSize(12);
                        holder.locationText.setTextSize(10);
                        holder.genreText.setTextSize(10);
                        break;
                    case "1.40":
                        holder.title.setTextSize(12);
                        holder.locationText.setTextSize(10);
                        holder.genreText.setTextSize(10);
                        break;
                    case "1.2":
                        holder.title.setTextSize(15);
                        holder.locationText.setTextSize(12);
                        holder.genreText.setTextSize(12);
                        break;
                    case "1.15":
                        holder.title.setTextSize(14);
                        holder.locationText.setTextSize(12);
                        holder.genreText.setTextSize(12);
                        break;
                    case "1.35":
                        holder.title.setTextSize(12);
                        holder.locationText.setTextSize(11);
                        holder.genreText.setTextSize(11);
                        break;
                    case "1.3":
                        holder.title.setTextSize(13);
                        holder.locationText.setTextSize(11);
                        holder.genreText.setTextSize(11);
                        break;
                    // This case leaves the title at its layout size and shrinks only the two
                    // detail lines.
                    case "1.19":
                        holder.locationText.setTextSize(12);
                        holder.genreText.setTextSize(12);
                        break;
                    case "1.5":
                        holder.title.setTextSize(11);
                        holder.locationText.setTextSize(10);
                        holder.genreText.setTextSize(10);
                        break;
                }

                // Marks the first five positions, 0 to 4, only when the list has more than ten
                // results; with exactly ten results none is marked.
                if (size > 10 && position < 5) {
                    holder.topIcon.setVisibility(View.VISIBLE);
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

                holder.topIcon = convertView.findViewById(R.id.iv_top);
                holder.topIcon.setVisibility(View.GONE);

                if (size > 10 && position < 5) {
                    holder.topIcon.setVisibility(View.VISIBLE);
                }
            }

            // Listeners are set again on every bind, because a recycled view still carries the
            // listeners of the station it showed before.
            ViewHolder tempHolder = holder;
            tempHolder.moreButton.setOnClickListener(new ClickBinder(this, radId, radioName, locationId, rawData));
            tempHolder.logoIcon.setTag(radId);

            // A tap passes the whole JSON element, not the location text, as playback data.
            view.setOnClickListener(v -> ((ListActivity) activity).playStation("S", locationId, rawData));

            // Returning true consumes the long press, so no tap follows it.
            view.setOnLongClickListener(v -> {
                tempHolder.title.findFocus();
                showActionDialog(radId, radioName, locationId, rawData);
                return true;
            });

            tempHolder.title.setText(radioName);
            // Empty location text is not applied, so the view keeps its earlier text and
            // visibility; an empty genre hides the genre.
            if (!locInfo.equals("")) {
                tempHolder.locationText.setText(locInfo);
                tempHolder.locationText.setVisibility(View.VISIBLE);
            }

            if (!pl.equals("")) {
                tempHolder.genreText.setText(pl);
                tempHolder.genreText.setVisibility(View.VISIBLE);
            } else {
                tempHolder.genreText.setVisibility(View.GONE);
            }

            // When loadBitmap returns null the default logo is shown. The callback sets the bitmap
            // only on the view in the list that still carries this station id as its tag, so a row
            // recycled for another station is not overwritten.
            Bitmap bitmap = imageLoader.loadBitmap(logoFileName, (bitmap1, url) -> {
                ImageView logoIcon = resultList.findViewWithTag(radId);
                if (logoIcon != null && bitmap1 != null) {
                    logoIcon.setImageBitmap(bitmap1);
                }
            }, PlayerState.logoWidth, PlayerState.logoHeight);
            if (bitmap != null) {
                tempHolder.logoIcon.setImageBitmap(bitmap);
            } else {
                tempHolder.logoIcon.setImageBitmap(nullBitmap);
            }

            return view;
        }

        // Holder giữ tham chiếu các view con của một dòng
        private class ViewHolder {

            ImageView logoIcon;
            ImageView topIcon;
            MarqueeText title;
            TextView locationText;
            TextView genreText;
            ImageView moreButton;
        }
    }
}
