/*
 * Creates four distinct marker symbols and one shared f_2 once, exposing each through a top-level
 * accessor.
 */
@file:JvmName("e_2")

package kotlinx.coroutines.m2

import kotlinx.coroutines.internal.Symbol

private val a: Any = Symbol("NOT_SELECTED")

private val b: Any = Symbol("ALREADY_SELECTED")

private val c: Any = Symbol("UNDECIDED")

private val d: Any = Symbol("RESUMED")

private val e = f_2()

fun a(): Any = d

fun b(): f_2 = e

fun c(): Any = c

fun d(): Any = b

fun e(): Any = a
