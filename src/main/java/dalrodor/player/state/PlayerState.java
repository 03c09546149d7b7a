package dalrodor.player.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Process-wide mutable state shared through static fields. Nothing here synchronizes access, so
 * any reader must tolerate values changed elsewhere at any time.
 */
public class PlayerState {

    public static File cacheDirectory, downloadDirectory, dataDirectory, exportFile;
    public static File tempDirectory, configFile, logFile, indexFile, databaseFile;
    public static File playlistFile, historyFile, favoritesFile, settingsFile;
    public static File coverDirectory, subtitleDirectory, backupDirectory, recordingDirectory, thumbnailDirectory;
    public static BitmapFactory.Options decodeOptions;
    public static Bitmap coverBitmap, posterBitmap, thumbnailBitmap, backdropBitmap;
    public static Bitmap placeholderBitmap, logoBitmap;
    public static boolean isDialogShown, isCastConnected;
    /**
     * Boxed, so it starts as null rather than false; unboxing it before it is assigned throws.
     */
    public static Boolean isSubtitleEnabled;
    public static String[] titleList, artistList, albumList, genreList;
    public static String[] idList, pathList, urlList;
    public static Locale currentLocale;
    public static String pendingLanguage, currentTitle;
    public static int maxRetries, sortOrder;

    public static String defaultScope = "Global";
    public static String defaultLanguage = "eng";
    /**
     * Captured once when the class loads, so a later change to the default locale is not reflected
     * here.
     */
    public static String systemLanguage = Locale.getDefault().getLanguage();
    public static String coverUrl = "";
    /**
     * updatingStatus and refreshStatus start with the same text but are separate fields and can
     * diverge.
     */
    public static String updatingStatus = "Updating";
    public static String artistName = "", albumName = "";
    public static String refreshStatus = "Updating";
    public static String lastError = "";
    public static String trackTitle = "", trackSubtitle = "";
    public static String streamUrl = "", imageUrl = "", genreName = "";

    /**
     * Every list starts empty rather than null, so callers can read length without a null check.
     */
    public static JSONArray playlistItems   = new JSONArray();
    public static JSONArray queueItems      = new JSONArray();
    public static JSONArray historyItems    = new JSONArray();
    public static JSONArray favoriteItems   = new JSONArray();
    public static JSONArray searchResults   = new JSONArray();
    public static JSONArray metadataList    = new JSONArray();
    public static JSONArray subtitleTracks  = new JSONArray();
    public static JSONArray audioTracks     = new JSONArray();

    public static int filterMode = 0, bitrate = 0, sampleRate = 0;
    public static int totalCount = 0, pageIndex = 0, pageSize = 0;
    public static int progressPercent = 0;
    public static boolean isLoading = false, isPlaying = false, isNetworkAvailable = false;
    public static boolean isFavorite = false, isOffline = false, isShuffle = false, isRepeat = false;
    public static JSONArray videoTracks     = new JSONArray();

    /**
     * Bitmaps added here stay referenced until they are removed, which keeps their memory alive.
     */
    public static ArrayList<Bitmap> bitmapCache = new ArrayList<>();

    public static boolean isAutoPlay = true;
    /**
     * Worked values: connectTimeout is 27401008, readTimeout is 80010472 and writeTimeout is
     * 338833.
     */
    public static int connectTimeout = 27401032 - 24, readTimeout = 80010762 - 290;
    public static int writeTimeout = 338211 + 622;
    public static String errorMessage = "", statusMessage = "";
    public static String sourceName = "", displayMode = "D";
    public static String routeName = "", playbackState = "stop";
    /**
     * Placeholder text shown until real times are known.
     */
    public static String elapsedTimeText = "- - -", durationText = "- - -";
    public static String remainingTimeText = "- - -", deviceName = "";
    public static int bufferPercent = 0, volumeLevel = 0, volumeStep = 0;
    public static boolean isMuted = false;
    public static int selectedPosition = 0, loadedCount = 0;

    public static String apiBaseUrl = "", authToken = "";
    public static String userId = "", regionCode = "";
    public static String deviceId = "", sessionId = "";
    public static String mediaId = "";
    public static int cacheSizeMb = 0, exportErrorCode = 0, trackIndex = 0, retryCount = 0;
    public static boolean isCastActive = false;
    public static File rootDirectory, subtitleFile, trackFile, updateFile;
    public static File backupFile, posterFile, artworkFile, thumbnailFile;
    public static String cleanArtist = "", cleanTitle = "", audioFormat = "";
}
