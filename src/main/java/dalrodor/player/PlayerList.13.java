package dalrodor.player;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

    private Context mContext = null;
    private boolean mbWinExist = false;

    private LocationManager mLocationManager;
    private String msCountryCode;
    private String msProvEnName;
    private String msCityEnName;
    private String msLocalityEnName;

    private File mFileMyDalroDor;
    private boolean mbGetMyDalroDorData;
    private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Root;
    private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Folder;
    private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Station;

    private boolean mbADReceived;

    private UpdateMyDalroDorListThread mUpdateMyDalroDorListThread;
    private Handler mHandler;

    /**
     * Runnable wrapper so removeWindow() can be posted or scheduled.
     */
    private final class RemoveWindow implements Runnable {
        @Override
        public void run() {
            removeWindow();
        }
    }

    private class GetLocationTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bRes = getMyLocation();
            // Message 56 reports the outcome on the handler's thread, with arg1 set to 1 on
            // success and 0 on failure.
            Message m = mHandler.obtainMessage(56, bRes ? 1 : 0, 0, null);
            mHandler.sendMessage(m);
            return bRes;
        }

        private boolean getMyLocation() {

            // These are reset first so that a failed lookup never leaves values from an earlier
            // location.
            msCountryCode = null;
            msProvEnName = null;
            msCityEnName = null;
            msLocalityEnName = null;

            Location l;
            boolean brlt = false;
            if (mLocationManager == null) {
                return false;
            }

            // The network fix is tried first and GPS only as a fallback. Both are last-known
            // fixes, so no new fix is requested.
            l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l == null) {
                l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (l == null) {
                return false;
            }

            Double dLatitude = l.getLatitude();
            Double dLongitude = l.getLongitude();

            // Locale.ENGLISH makes the geocoder return English region names.
            Geocoder myLocation = new Geocoder(getApplicationContext(), Locale.ENGLISH);
            List<Address> myList;
            try {
                myList = myLocation
                        .getFromLocation(dLatitude.doubleValue(), dLongitude.doubleValue(), 1);

                // Only the first address is used, and for an empty result every field stays null.
                if (myList != null && myList.size() > 0) {
                    Address adr = myList.get(0);
                    if (adr != null) {
                        msCountryCode = adr.getCountryCode();
                    }

                    // Region names are only taken for the supported countries
                    if (msCountryCode != null
                            && (msCountryCode.equalsIgnoreCase(Locale.CHINA.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.US.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.JAPAN.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.KOREA.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.UK.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.GERMANY
                                            .getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.FRANCE
                                            .getCountry()) || msCountryCode
                                    .equalsIgnoreCase(Locale.ITALY.getCountry())
                                    || msCountryCode.equalsIgnoreCase("ES"))) {
                        // For countries outside the list only the country code is kept, and the
                        // region names stay null.
                        if (adr != null) {
                            msProvEnName = adr.getAdminArea();
                            msCityEnName = adr.getSubAdminArea();
                            msLocalityEnName = adr.getLocality();
                        }
                    }
                }

            } catch (IllegalArgumentException e) {

                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Success is decided from the fields just filled, not from whether an address was
            // found.
            if (hasGotLocationFromGeocoder()) {
                brlt = true;
            }

            return brlt;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) {
            }
        }
    }

    /**
     * Worker that reloads the MyDalroDor lists off the UI thread and reports the result through
     * mHandler.
     */
    private class UpdateMyDalroDorListThread extends Thread {
        private boolean mbSync = false;

        UpdateMyDalroDorListThread(boolean bSync) {
            mbSync = bSync;
        }

        private int getMyDalroDorList() {
            int nRes = 0;
            // Storage location 0 needs mounted external storage; otherwise the method returns 5
            // before the account is checked.
            int nLocation = getSharedPreferences(getPackageName(), 0).getInt("set_storage_location", 0);
            if (nLocation == 0) {
                if (!PlayerDBOperate.isExternalStorageMounted()) {
                    nRes = 5;
                    return nRes;
                }
            }

            // An empty account also removes any stale file, and the method returns 1.
            if (PlayerMymediaU.isMyDalroDorAccountEmpty(mContext)) {
                PlayerMymediaU.deleteMyDalroDorFile(mContext);
                nRes = 1;
                return nRes;
            }
            else if (!PlayerMymediaU.isMyDalroDorFileValid(mContext)) {
                nRes = 6;
                return nRes;
            }
            String sMyDalroDorPath;
            sMyDalroDorPath = PlayerMymediaU.getMyDalroDorFilePath(mContext);
            if (sMyDalroDorPath == null) {
                mFileMyDalroDor = null;
            } else if (mFileMyDalroDor == null || !sMyDalroDorPath.equals(mFileMyDalroDor.getAbsolutePath())) {
                mFileMyDalroDor = new File(sMyDalroDorPath);
            }

            nRes = fillMyDalroDorList();

            // The data flag is set only on a full, successful parse. It is never reset here on
            // failure.
            if (nRes == 0) {
                mbGetMyDalroDorData = true;
            }
            return nRes;
        }

        // Parses the MyDalroDor file: each line starts with a record type ("U,", "T,", "D,", "F,", "S,")
        // and carries its fields between "*{*{" and "}*}*".
        private int fillMyDalroDorList() {
            int nRes = 0;
            // The lists are cleared rather than replaced, so a refresh does not append duplicates
            // and any existing references to the lists stay valid.
            if (mArrayList_MyDalroDor_Root == null) {
                mArrayList_MyDalroDor_Root = new ArrayList<Map<String, Object>>();
            } else {
                mArrayList_MyDalroDor_Root.clear();
            }
            if (mArrayList_MyDalroDor_Folder == null) {
                mArrayList_MyDalroDor_Folder = new ArrayList<Map<String, Object>>();
            } else {
                mArrayList_MyDalroDor_Folder.clear();
            }
            if (mArrayList_MyDalroDor_Station == null) {
                mArrayList_MyDalroDor_Station = new ArrayList<Map<String, Object>>();
            } else {
                mArrayList_MyDalroDor_Station.clear();
            }

            // Result codes returned to run(): 0 means parsed, 3 and 4 mean server markers, 6 means
            // no file, and 7 means the file could not be opened or the window closed.
            if (mFileMyDalroDor == null || !mFileMyDalroDor.exists()) {
                nRes = 6;
            }
            else {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new FileReader(mFileMyDalroDor));
                } catch (FileNotFoundException e1) {

                    e1.printStackTrace();
                }
                if (in != null)
                {
                    String sName = "";
                    // Starts at -1 so the first "T," line becomes root 0. Later record types are
                    // classified by the last root seen. Lines before any "T," line see -1, and
                    // folders or stations there are dropped or given list type 27.
                    int nIndex_Root = -1;
                    // Folder ids start at 21, after the first increment, which keeps them apart
                    // from the root ids 0 to 3. They keep counting across all roots.
                    int nIndex_Folder = 20;
                    int nReadLine = 0;
                    int nIndex_Start;
                    int nIndex_End;
                    int nID;
                    // Parsing stops as soon as the window is gone, and the result then becomes 7.
                    // Items already read stay in the lists.
                    while (mbWinExist)
                    {
                        String tmpStr = null;
                        try {
                            tmpStr = in.readLine();
                        } catch (IOException e1) {

                            e1.printStackTrace();
                        }
                        if (tmpStr == null) {
                            break;
                        }
                        // Either server marker ends the whole read with code 4 or 3. Any lines
                        // before the marker have already been added.
                        if (tmpStr.indexOf("!{!{NONE}!}!") != -1) {
                            nRes = 4;
                            break;
                        }
                        if (tmpStr.indexOf("!{!{FAIL}!}!") != -1) {
                            nRes = 3;
                            break;
                        }

                        if (tmpStr.startsWith("U,")) {
                            continue;
                        }

                        else if (tmpStr.startsWith("T,")) {
                            Map<String, Object> item = new HashMap<String, Object>();
                            nIndex_Root++;

                            nIndex_Start = tmpStr.indexOf("*{*{");
                            nIndex_End = tmpStr.indexOf("}*}*");
                            // Using <= lets an empty name "*{*{}*}*" through as "". A line with no
                            // closing marker still adds a root, named "", so root numbering never
                            // shifts.
                            if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                            {
                                sName = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                if (nIndex_Root == 2) {
                                    nIndex_Start = tmpStr.indexOf("*{*{", nIndex_End + 4);
                                    nIndex_End = tmpStr.indexOf("}*}*", nIndex_End + 4);
                                    // This check is strict, unlike the name check, so an empty
                                    // city id falls back to "0-0-0" just like a missing one.
                                    if (nIndex_Start != -1 && nIndex_Start + 4 < nIndex_End) {
                                        String sCityId = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                        item.put(getString(R.string.key_menuitem_city_id), sCityId);
                                    } else {
                                        item.put(getString(R.string.key_menuitem_city_id), "0-0-0");
                                    }
                                }
                            }
                            else {
                                sName = "";
                            }
                            item.put(mContext.getString(R.string.key_menuitem_title), sName);

                            // Root position fixes the list type: 0 is 22, 1 is 24, 2 is 8, 3 is
                            // 26. A fifth or later root gets no list type at all.
                            if (nIndex_Root == 0) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 22);
                            } else if (nIndex_Root == 1) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 24);
                            } else if (nIndex_Root == 2) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 8);
                            } else if (nIndex_Root == 3) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 26);
                            }
                            item.put(mContext.getString(R.string.key_menuitem_id), nIndex_Root);
                            mArrayList_MyDalroDor_Root.add(item);
                        }

                        else if (tmpStr.startsWith("D,")) {
                            nIndex_Folder++;
                            nIndex_Start = tmpStr.indexOf("*{*{");
                            nIndex_End = tmpStr.indexOf("}*}*");
                            if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                            {
                                sName = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put(mContext.getString(R.string.key_menuitem_title), sName);

                                if (nIndex_Root == 0) {
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            23);
                                } else if (nIndex_Root == 1) {

                                    nIndex_Start = tmpStr.indexOf("*{*{", nIndex_End + 4);
                                    nIndex_End = tmpStr.indexOf("}*}*", nIndex_End + 4);
                                    if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                                    {
                                        String sGenreAndLocId = tmpStr.substring(nIndex_Start + 4,
                                                nIndex_End);

                                        // Expected form: "<location id>,<genre id>"
                                        String[] sArray = sGenreAndLocId.split(",");

                                        // A line without exactly one comma in this field is
                                        // skipped entirely, so no folder is added. The folder id
                                        // has already been incremented, though, so a gap is left
                                        // in the ids.
                                        if (sArray.length != 2) {
                                            continue;
                                        }

                                        int nDashCount = 0;
                                        int nListType = -1;
                                        int nGenId = 0;
                                        int nLocId = 0;
                                        try {
                                            nGenId = Integer.parseInt(sArray[1]);
                                        } catch (NumberFormatException e) {

                                        }
                                        item.put(mContext.getString(R.string.key_menuitem_gen_id),
                                                nGenId);

                                        // The number of dashes tells a location id, a province id or a city id apart
                                        if (sArray[0].length() > 0)
                                        {
                                            nIndex_Start = sArray[0].indexOf("-");
                                            if (nIndex_Start != -1) {
                                                nDashCount++;
                                                nIndex_Start = sArray[0]
                                                        .indexOf("-", nIndex_Start + 1);
                                                if (nIndex_Start != -1) {
                                                    nDashCount++;
                                                }
                                            }

                                            if (nDashCount == 0) {
                                                try {
                                                    nLocId = Integer.parseInt(sArray[0]);
                                                } catch (NumberFormatException e) {

                                                }

                                                item.put(
                                                        mContext.getString(R.string.key_menuitem_loc_id),
                                                        nLocId);
                                            }
                                            else if (nDashCount == 1) {
                                                item.put(
                                                        mContext.getString(R.string.key_menuitem_prov_id),
                                                        sArray[0]);
                                            } else if (nDashCount == 2) {
                                                item.put(
                                                        mContext.getString(R.string.key_menuitem_city_id),
                                                        sArray[0]);
                                            }
                                        }
                                        // With a genre the types are 10, 11, 12 or 9 (genre only).
                                        // Without a genre they are 6, 7 or 8. With neither genre
                                        // nor location the type stays -1 and the folder is
                                        // dropped. A location id that fails to parse counts as 0.
                                        if (nGenId != 0) {
                                            if (nLocId != 0) {
                                                nListType = 10;
                                            } else if (nDashCount == 1) {
                                                nListType = 11;
                                            } else if (nDashCount == 2) {
                                                nListType = 12;
                                            } else if (nLocId == 0) {
                                                nListType = 9;
                                            }
                                        } else {
                                            if (nLocId != 0) {
                                                nListType = 6;
                                            } else if (nDashCount == 1) {
                                                nListType = 7;
                                            } else if (nDashCount == 2) {
                                                nListType = 8;
                                            }
                                        }
                                        if (nListType == -1) {
                                            continue;
                                        }
                                        item.put(mContext
                                                .getString(R.string.key_menuitem_listtype), nListType);
                                    } else {
                                        continue;
                                    }

                                }
                                else if (nIndex_Root == 2) {
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            8);
                                    item.put(mContext.getString(R.string.key_menuitem_city_id), "0-0-0");
                                }
                                else {
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            27);
                                }

                                item.put(mContext.getString(R.string.key_menuitem_id), nIndex_Folder);
                                item.put(mContext.getString(R.string.key_menuitem_parent_index),
                                        nIndex_Root);
                                mArrayList_MyDalroDor_Folder.add(item);
                            }
                            else {
                                continue;
                            }
                        }

                        else if (tmpStr.startsWith("F,") || tmpStr.startsWith("S,")) {
                            Map<String, Object> item = new HashMap<String, Object>();
                            nID = 0;
                            // The numeric id is read from index 4 up to the next comma, so it must
                            // begin right after the two-character record type and one more
                            // two-character field. If that comma sits at index 4 or is missing,
                            // the line adds nothing. If the digits do not parse, the id stays 0.
                            nIndex_End = tmpStr.indexOf(",", 4);
                            if (nIndex_End > 4) {
                                try {
                                    nID = Integer.parseInt(tmpStr.substring(4, nIndex_End));
                                } catch (NumberFormatException e) {

                                }
                                nIndex_Start = tmpStr.indexOf("*{*{");
                                nIndex_End = tmpStr.indexOf("}*}*");
                                if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                                {
                                    sName = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                    item.put(mContext.getString(R.string.key_menuitem_title), sName);
                                    item.put(mContext.getString(R.string.key_menuitem_id), nID);
                                    int nSamplerate = 0;
                                    String sGenAndLoc = "";
                                    String sURL = "";
                                    // Station records are kept only under root 0, where they also
                                    // need a non-zero id and a second field, or under root 3,
                                    // where they need a URL. Under any other root the record is
                                    // dropped.
                                    if (nIndex_Root == 0) {
                                        if (nID != 0) {
                                            item.put(mContext.getString(R.string.key_menuitem_subid),
                                                    0);

                                            nIndex_Start = tmpStr.indexOf("*{*{", nIndex_End + 4);
                                            nIndex_End = tmpStr.indexOf("}*}*", nIndex_End + 4);
                                            if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End) {
                                                sGenAndLoc = tmpStr.substring(nIndex_Start + 4,
                                                        nIndex_End);
                                            } else {
                                                continue;
                                            }
                                            // Sample rate follows the last field, given in kHz
                                            if (nIndex_End + 5 < tmpStr.length()) {
                                                try {
                                                    nSamplerate = Integer.parseInt(tmpStr
                                                            .substring(nIndex_End + 5));
                                                    nSamplerate = nSamplerate * 1000;
                                                } catch (NumberFormatException e) {

                                                }
                                            }
                                        }
                                        else {
                                            continue;
                                        }
                                    }

                                    else if (nIndex_Root == 3) {
                                        // The search starts at the closing "}*}*" of the name, so
                                        // the URL is everything after the first comma that follows
                                        // the name. A comma inside the name itself is not matched.
                                        nIndex_Start = tmpStr.indexOf(",", nIndex_End);
                                        if (nIndex_Start != -1
                                                && nIndex_Start + 1 < tmpStr.length()) {
                                            sURL = tmpStr.substring(nIndex_Start + 1);
                                        }
                                        item.put(mContext.getString(R.string.key_menuitem_url), sURL);
                                    }
                                    else {
                                        continue;
                                    }
                                    item.put(mContext.getString(R.string.key_menuitem_locandgenre),
                                            sGenAndLoc);
                                    item.put(mContext.getString(R.string.key_menuitem_samplerate),
                                            nSamplerate);
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            15);

                                    // "S," records hang directly under the current root. "F,"
                                    // records hang under the most recently read folder, so they
                                    // must follow their "D," line in the file.
                                    if (tmpStr.startsWith("S,")) {
                                        item.put(
                                                mContext.getString(R.string.key_menuitem_parent_index),
                                                nIndex_Root);
                                        mArrayList_MyDalroDor_Station.add(item);
                                    }
                                    else {
                                        item.put(
                                                mContext.getString(R.string.key_menuitem_parent_index),
                                                nIndex_Folder);
                                        mArrayList_MyDalroDor_Station.add(item);
                                    }
                                }
                            }
                        }
                        else {
                            // Only lines that match no record type are counted here. Every 100th
                            // such line, sleep(0) gives other threads a chance to run.
                            nReadLine++;
                            if (nReadLine % 100 == 0) {
                                nReadLine = 0;
                                try {
                                    sleep(0);
                                } catch (InterruptedException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        in.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                    if (!mbWinExist)
                    {
                        nRes = 7;
                    }

                }
                else
                {
                    nRes = 7;
                }
            }
            return nRes;
        }

        @Override
        public void run() {
            int nRes;
            nRes = getMyDalroDorList();
            // The field is cleared before the result is posted, so the handler can start a fresh
            // update when it receives the message.
            mUpdateMyDalroDorListThread = null;
            if (nRes != 0) {
                // Message 52 carries the error code in arg1. Message 51 means success. In both,
                // arg2 is 1 for a sync request.
                Message m = mHandler.obtainMessage(52, nRes, mbSync ? 1
                        : 0, null);
                mHandler.sendMessage(m);
            } else {
                Message m = mHandler.obtainMessage(51, nRes, mbSync ? 1
                        : 0, null);
                mHandler.sendMessage(m);
            }
        }
    }


    private class MyAdListener implements AdListener {

        @Override
        public void onDismissScreen(Ad arg0) {

        }

        @Override
        public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

        }

        @Override
        public void onLeaveApplication(Ad arg0) {

        }

        @Override
        public void onPresentScreen(Ad arg0) {

        }

        @Override
        public void onReceiveAd(Ad arg0) {

            // Message 201 is sent for every received ad while mbADReceived is false. This listener
            // itself never sets the flag.
            if (!mbADReceived) {
                mHandler.sendEmptyMessage(201);
            }
        }

    }
}
