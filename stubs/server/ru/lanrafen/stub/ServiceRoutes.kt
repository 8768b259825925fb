/*
 * Backend stand-in (tests and the start command): the endpoints of reminders, push tokens and events, subscriptions and purchases (issue 14).
 */
package ru.lanrafen.stub

fun StubServer.serviceRoutes() {
}
