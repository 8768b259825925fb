/*
 * Backend stand-in (tests and the start command): the endpoints of tasks and the IDE (issue 8).
 */
package ru.lanrafen.stub

fun StubServer.taskRoutes() {
}
