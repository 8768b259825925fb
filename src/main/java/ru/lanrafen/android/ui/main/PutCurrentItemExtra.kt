/*
 * Function object that puts 1 into an Intent under "extra.CURRENT_ITEM".
 */
package ru.lanrafen.android.ui.main

import android.content.Intent

object PutCurrentItemExtra : (Intent) -> Unit {

    override operator fun invoke(intent: Intent) {
        intent.apply {
            putExtra("extra.CURRENT_ITEM", 1)
        }
    }
}
