package dalrodor.player;

import android.location.Location;

import java.util.List;

class LocationPoller implements Runnable {
    final MainActivity mainActivity;

    LocationPoller(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void run() {
        try {
            MainActivity.locationRetries++;
            List<String> providers = MainActivity.locationManager.getProviders(true);
            for (String key : providers) {
                Location tmpLocation = MainActivity.locationManager.getLastKnownLocation(key);
                if (tmpLocation != null) {
                    MainActivity.location = tmpLocation;
                    break;
                }
            }
            if (MainActivity.location == null && MainActivity.locationRetries <= 15) {
                MainActivity.locationHandler.postDelayed(this, 500L);
            } else {
                MainActivity.locationHandler.removeCallbacksAndMessages(null);
                mainActivity.onLocationChecked();
            }
        } catch (SecurityException ignored) {
            mainActivity.onLocationChecked();
        }
    }
}
