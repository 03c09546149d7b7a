/*
 * Holds process-wide player state as public static fields that other classes read and write
 * directly: file and folder handles, decoded bitmaps, JSON lists, UI flags, and current station,
 * playback and login details. The File, Bitmap, BitmapFactory.Options, String array and Locale
 * fields have no initialiser, so they stay null until other code assigns them. Strings, counters
 * and JSON arrays start from fixed defaults instead, so they can be read before any loading has
 * happened.
 */
package dalrodor.player.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class PlayerState {

    public static File sleepFile, highlightFile, fmListFile, myUFolderFile;
    public static File dabListFile, myUFavFile, myUOptionFile, myUManualFile, myULocalFile;
    public static File locationsFile, historyFile, favoritesFile, settingsFile;
    public static File coverDirectory, subtitleDirectory, backupDirectory, recordingDirectory, thumbnailDirectory;
    public static BitmapFactory.Options decodeOptions;
    public static Bitmap coverBitmap, posterBitmap, defaultLogoBitmap, logoPlaceholderBitmap;
    public static Bitmap placeholderBitmap, manualLogoBitmap;
    public static boolean isDialogShown, isCastConnected;
    /**
     * A boxed Boolean, unlike the primitive flags around it, so it starts as null rather than
     * false, and unboxing it before assignment throws.
     */
    public static Boolean isSubtitleEnabled;
    public static String[] folderNames, manualFolderIds, manualFolderNames, genreIds;
    public static String[] locationNames, genreNames, locationIds;
    public static Locale currentLocale;
    public static String pendingLanguage, countryCode;
    public static int birth, sleepTimerOn;

    public static String defaultScope = "Global";
    public static String defaultLanguage = "eng";
    /**
     * Read once, when the class is first initialised; later changes to the default locale do not
     * update this value.
     */
    public static String systemLanguage = Locale.getDefault().getLanguage();
    /**
     * These strings start as empty text rather than null, so they can be compared or concatenated
     * before being set.
     */
    public static String serverDataTime = "";
    public static String updatingStatus = "Updating";
    public static String baseQuery = "", sessionCookie = "";
    public static String refreshStatus = "Updating";
    public static String fontScale = "";
    public static String genreListTitle = "", locationListTitle = "";
    public static String favoriteFolderTitle = "", manualFolderTitle = "", versionName = "";

    /**
     * Each JSON array starts empty rather than null, so length() and iteration work before any
     * data is loaded; the same holds for cities below.
     */
    public static JSONArray continents       = new JSONArray();
    public static JSONArray queueItems       = new JSONArray();
    public static JSONArray historyItems     = new JSONArray();
    public static JSONArray favoriteItems    = new JSONArray();
    public static JSONArray genres           = new JSONArray();
    public static JSONArray favoriteStations = new JSONArray();
    public static JSONArray locations        = new JSONArray();
    public static JSONArray provinces        = new JSONArray();

    public static int sleepSeconds = 0, favoritesViewMode = 0, manualViewMode = 0;
    public static int totalCount = 0, logoWidth = 0, logoHeight = 0;
    public static int listenedSeconds = 0;
    public static boolean inManualFolder = false, myUTabsShown = false, inFavLocGenSubList = false;
    public static boolean dabFetchDone = false, isOffline = false, inGenreSubList = false, inLocationSubList = false;
    public static JSONArray cities           = new JSONArray();

    /**
     * Starts as an empty list, so it can be sized or filled without a null check.
     */
    public static ArrayList<Bitmap> favoriteLogos = new ArrayList<>();

    public static boolean isAutoPlay = true;
    /**
     * Worked values: notificationId is 27401008, alarmNotificationId is 80010472 and
     * alarmRequestCode is 338833.
     */
    public static int notificationId = 27401032 - 24, alarmNotificationId = 80010762 - 290;
    public static int alarmRequestCode = 338211 + 622;
    public static String stationJson = "", stationId = "";
    public static String stationName = "", playFrom = "D";
    public static String stationLocId = "", playbackState = "stop";
    /**
     * The format, duration and remaining-time texts all start as the same dashed text rather than
     * as empty strings.
     */
    public static String streamFormatId = "- - -", durationText = "- - -";
    public static String remainingTimeText = "- - -", lastStreamUrl = "";
    public static int savedVolume = 0, browseSection = 0, audioSessionId = 0;
    public static boolean inFavoriteFolder = false;
    public static int presetLogoWidth = 0, presetLogoHeight = 0;

    public static String loginId = "", loginPassword = "";
    public static String loginProvider = "", loginPrefix = "";
    public static String nickname = "", gender = "";
    public static String favLocGenTitle = "";
    public static int myUTabIndex = 0, exportErrorCode = 0, trackIndex = 0, versionCode = 0;
    public static boolean favoritesChanged = false;
    /**
     * Like the handles at the top, these File fields start null and must be assigned before use.
     */
    public static File rootDirectory, radioDirectory, myUDirectory, genreDirectory;
    public static File genresFile, provincesFile, citiesFile, topFile;
    public static String songTitle = "", songArtist = "", audioFormat = "";
}
