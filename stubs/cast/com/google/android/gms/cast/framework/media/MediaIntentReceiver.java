/* Stand-in for the Google Cast framework (Cast devices cannot be had here): only the members the
 * app uses. No Cast device is ever found, so there is never a Cast session and the Cast button
 * stays hidden. */
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.Session;

/** Takes the Cast media notification's buttons; the play/pause one acts on the current session (none here). */
public class MediaIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOGGLE_PLAYBACK.equals(intent.getAction())) onReceiveActionTogglePlayback(null);
    }

    protected void onReceiveActionTogglePlayback(Session currentSession) {
    }
}
