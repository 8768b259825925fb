// Stand-in for the Kotlin extensions of Firebase (com.google.firebase:firebase-common-ktx), which no
// registry here serves. Only the members the app calls; the apps themselves are the real FirebaseApp
// of firebase-common.
package com.google.firebase.ktx

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object Firebase

fun Firebase.initialize(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
    FirebaseApp.initializeApp(context, options, name)
