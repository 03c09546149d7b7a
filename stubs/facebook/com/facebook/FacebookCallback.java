/* Stand-in for the Facebook sign-in SDK (a sign-in service that cannot be reached here): only the
 * members the app calls. There is no Facebook app on this device, so a login started here fails;
 * a LoginResult made by a test stands for a completed one. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
