/*
 * Cast media receiver whose empty override, not calling super, makes the toggle-playback action do
 * nothing.
 */
package dalrodor.player;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;

public class MyMediaIntentReceiver extends MediaIntentReceiver {

    @Override
    protected void onReceiveActionTogglePlayback(Session session) {
    }
}
