// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves. Only the members the app calls.
package com.google.firebase.auth;

public interface AuthResult {
    /**
     * The library's interface also declares getUser and getAdditionalUserInfo.
     */
    AuthCredential getCredential();
}
