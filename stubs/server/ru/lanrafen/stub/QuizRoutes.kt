/*
 * Backend stand-in (tests and the start command): the endpoints of quizzes and the start quiz (issue 9).
 */
package ru.lanrafen.stub

fun StubServer.quizRoutes() {
}
