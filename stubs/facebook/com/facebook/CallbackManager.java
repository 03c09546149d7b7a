/* Stand-in for the Facebook sign-in SDK (a sign-in service that cannot be reached here): only the
 * members the app calls. There is no Facebook app on this device, so a login started here fails;
 * a LoginResult made by a test stands for a completed one. */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
