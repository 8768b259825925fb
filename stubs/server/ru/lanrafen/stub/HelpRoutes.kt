/*
 * Backend stand-in (tests and the start command): the endpoints of help questions and the forum (issue 10).
 */
package ru.lanrafen.stub

fun StubServer.helpRoutes() {
}
