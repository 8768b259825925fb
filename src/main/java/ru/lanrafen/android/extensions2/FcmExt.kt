/*
 * Fetches the Firebase instance ID token and passes it to the callback; the listener is scoped to
 * the Activity, and a failed fetch never calls back.
 */
package ru.lanrafen.android.extensions2

import android.app.Activity
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId

fun Activity.getFCMToken(callback: (String) -> Unit) {
    FirebaseInstanceId.getInstance().instanceId
        .addOnSuccessListener(this) { instanceIdResult ->
            val token = instanceIdResult.token
            Log.e("messaging", "get token")
            callback(token)
        }
}
