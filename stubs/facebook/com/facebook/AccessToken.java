/* Stand-in for the Facebook sign-in SDK (a sign-in service that cannot be reached here): only the
 * members the app calls. There is no Facebook app on this device, so a login started here fails;
 * a LoginResult made by a test stands for a completed one. */
package com.facebook;

/** The signed-in user's token; here it carries the profile the "me" request answers with. */
public class AccessToken {
    final String userId, name, email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
