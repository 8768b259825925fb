/*
 * Backend stand-in (tests and the start command): the endpoints of the main screen (issue 5).
 */
package ru.lanrafen.stub

fun StubServer.mainRoutes() {
}
