// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves. Only the members the app calls.
package com.google.firebase.auth;

public class OAuthProvider extends FederatedAuthProvider {

    private OAuthProvider() {
    }

    /**
     * Ignores both arguments; the library's builder keeps the provider ID.
     */
    public static Builder newBuilder(String providerId, FirebaseAuth firebaseAuth) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public OAuthProvider build() {
            return new OAuthProvider();
        }
    }
}
