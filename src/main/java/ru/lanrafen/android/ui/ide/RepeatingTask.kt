/*
 * Each run calls the editor fragment's clearHistory and then reposts this same Runnable after
 * delay ms. The loop stops only when removeCallbacks is called for it on this Handler.
 */
package ru.lanrafen.android.ui.ide

import android.os.Handler

/**
 * Выполняет повторную отправку события, когда кнопка триггерит событие
 *
 * По завершении метода [Runnable.run] повторно добавляет задачу в очередь
 */
class RepeatingTask(
    private val handler: Handler,
    private val delay: Long,
    private val activity: IDEActivity,
) : Runnable {
    override fun run() {
        activity.editorFragment()?.clearHistory()
        handler.postDelayed(this, delay)
    }
}
