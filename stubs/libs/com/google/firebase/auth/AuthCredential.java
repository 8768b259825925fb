// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves: the credential a sign-in gives.
package com.google.firebase.auth;

/**
 * No members here, unlike the library's class, which has getProvider and getSignInMethod.
 */
public abstract class AuthCredential {
}
