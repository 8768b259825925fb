/*
 * Turns a held editor button into repeated calls to the editor fragment's clearHistory. A touch
 * down schedules RepeatingTask on the Handler, and release or cancel removes it. removeCallbacks
 * only finds what was posted on this Handler with this exact Runnable, so the task must repost
 * itself on the same Handler instance.
 */
package ru.lanrafen.android.ui.ide

import android.annotation.SuppressLint
import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * Обработчик нажатия на кнопку редактора
 *
 * При зажатии кнопки запускается повторяющая задача из [RepeatingTask],
 * которая триггерит события повторного нажатия, пока кнопка не будет отпущена.
 * Параметр [delay] задаёт задержку перед первым повтором; нажатие короче [delay]
 * выполняет действие один раз.
 * Всегда возвращает true, чтобы нажатие не передавалось дальше
 */
class LongPressTouchListener(
    private val handler: Handler,
    private val repeatingTask: RepeatingTask,
    private val delay: Long,
    private val activity: IDEActivity,
) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // performClick runs for every touch event delivered, before the action is checked; this is
        // what the ClickableViewAccessibility lint suppression above relates to.
        view.performClick()
        when (event.action) {
            // The first run happens only after delay ms; from then on RepeatingTask keeps
            // reposting itself.
            MotionEvent.ACTION_DOWN -> handler.postDelayed(
                /* r = */ repeatingTask,
                /* delayMillis = */ delay
            )

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // This removes the pending post whether it is the initial one or one reposted by
                // the task, which ends the loop.
                handler.removeCallbacks(repeatingTask)
                // For example, with delay = 500: a release after 300 ms gives 300 < 500, so
                // clearHistory runs once here. A 1200 ms hold already ran the task at 500 and 1000
                // ms, so nothing more is called here.
                val pressDurationMs = event.eventTime - event.downTime
                if(pressDurationMs < delay) {
                    // If editorFragment() returns null, nothing happens.
                    activity.editorFragment()?.clearHistory()
                }
            }
        }
        return true
    }
}
