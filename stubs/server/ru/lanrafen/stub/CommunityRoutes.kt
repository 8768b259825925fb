/*
 * Backend stand-in (tests and the start command): the endpoints of posts, groups and chat groups (issue 11).
 */
package ru.lanrafen.stub

fun StubServer.communityRoutes() {
}
