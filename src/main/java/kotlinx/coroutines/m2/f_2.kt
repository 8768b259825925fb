/*
 * Atomically increments a volatile Long field, giving concurrent callers distinct, increasing
 * values.
 */
package kotlinx.coroutines.m2

import java.util.concurrent.atomic.AtomicLongFieldUpdater

class f_2 {

    @Volatile
    private var number = 1L

    fun a(): Long {
        // The first call returns 2, since number starts at 1.
        return a.incrementAndGet(this)
    }

    private companion object {
        // Looks up the "number" field by name
        private val a =
            AtomicLongFieldUpdater.newUpdater(f_2::class.java, "number")
    }
}
