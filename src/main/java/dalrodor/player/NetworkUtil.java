package dalrodor.player;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.Toast;

class NetworkUtil {
    private static boolean offline;

    static boolean isOffline(Activity activity) {
        try {
            offline = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (connectivityManager.getActiveNetworkInfo() == null) {
                    Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                    offline = true;
                }
            }
        } catch (Exception ignored) {
        }
        return offline;
    }
}
