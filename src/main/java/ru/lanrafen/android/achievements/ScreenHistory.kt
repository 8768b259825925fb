/*
 * Tracks screen names on back and forward stacks; goBack and goForward move the top entry across
 * and return it, throwing on an empty stack, so check hasBack or hasForward first.
 */
package ru.lanrafen.android.achievements

import java.util.Stack

class ScreenHistory{

        private val backStack : Stack<String> = Stack()
        private val forwardStack : Stack<String> = Stack()

        fun visit(value : String){
            // Names already anywhere in the back stack are skipped.
            if(!backStack.contains(value)){
                backStack.push(value)
            }
        }

        fun hasForward() : Boolean = !forwardStack.isEmpty()

        fun hasBack() : Boolean = !backStack.isEmpty()

        fun goForward() : String{
            val screen = forwardStack.pop()
            backStack.push(screen)
            return screen
        }

        fun goBack() : String{
            val screen = backStack.pop()
            forwardStack.push(screen)
            return screen
        }
}
