/*
 * Backend stand-in (tests and the start command): the endpoints of settings, profile, achievements and notifications (issue 13).
 */
package ru.lanrafen.stub

fun StubServer.accountRoutes() {
}
