/* Stand-in for the Facebook sign-in SDK (a sign-in service that cannot be reached here): only the
 * members the app calls. There is no Facebook app on this device, so a login started here fails;
 * a LoginResult made by a test stands for a completed one. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken token;

    public LoginResult(AccessToken token) {
        this.token = token;
    }

    public AccessToken getAccessToken() {
        return token;
    }
}
