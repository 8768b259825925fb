// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves: the base of the providers a sign-in is started with.
package com.google.firebase.auth;

public abstract class FederatedAuthProvider {
}
