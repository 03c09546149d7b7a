/* Stand-in for the Google Cast framework (Cast devices cannot be had here): only the members the
 * app uses. No Cast device is ever found, so there is never a Cast session and the Cast button
 * stays hidden. */
package com.google.android.gms.cast.framework.media.widget;

import androidx.appcompat.app.AppCompatActivity;

/** The full-screen controller of the media playing on a Cast device; with no session it shows nothing. */
public class ExpandedControllerActivity extends AppCompatActivity {
}
