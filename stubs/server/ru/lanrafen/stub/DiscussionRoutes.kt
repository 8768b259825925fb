/*
 * Backend stand-in (tests and the start command): the endpoints of discussions, comments, likes, bookmarks and the STOMP websocket (issue 12).
 */
package ru.lanrafen.stub

fun StubServer.discussionRoutes() {
}
