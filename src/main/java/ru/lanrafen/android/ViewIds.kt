package ru.lanrafen.android

/** The view ids the screens look up, under the name the code uses for them. */
typealias ViewIds = com.hitechrush.jaxarush.R.id
