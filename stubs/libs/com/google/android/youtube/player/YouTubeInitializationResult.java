// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no registry
// serves: the results of initialising a player.
package com.google.android.youtube.player;

/**
 * Only two results here; the library's enum also has SUCCESS, NETWORK_ERROR and more.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_DISABLED
}
