/*
 * Lists every call a presenter can make on the IDE screen: loading and error states, showing the
 * task, template and user solution, compile and run output, validation progress and results, and
 * rewards such as achievements and dark matter. Several calls come in on/off pairs
 * (showLoading/hideLoading, enableRun/disableRun, startValidation/stopValidation). An
 * implementation must keep the matching UI state consistent across each pair.
 */
package ru.lanrafen.android.ui.ide

import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.domain.entity.tasks.UserSolution
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationError
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationRequirement
import ru.lanrafen.android.domain.entity.tip.Tip

interface IdeView {

    fun showNotification(message: String, duration: Int)

    fun showStatistics(attempts: Int, rating: Double, score: Int)

    fun showError(message: String)

    fun showTemplate(template: TaskTemplate)

    fun updateTemplate(template: TaskTemplate)

    fun showUserSolution(solution: UserSolution)

    fun showTask(task: Task)

    fun showLoading()

    fun hideLoading()

    fun showMessage(message: String, type: Int)

    fun showTitle(key: String)

    fun clearOutput()

    fun showTips(tips: List<Tip>)

    fun showDiscussion(discussion: Discussion)

    fun finishTask()

    fun openTemplate(template: TaskTemplate)

    fun clearEditor()

    /**
     * errors is nullable, so an implementation must cope with receiving only the raw compiler
     * output and no parsed error list.
     */
    fun showCompilationErrors(compilerOutput: String, errors: List<TaskCompilationError>?)

    fun showRunning()

    fun enableRun()

    fun disableRun()

    fun showOutput(output: String)

    fun showAchievements(achievements: List<Achievement>, background: Int)

    fun logDarkMatterReward(rewardDarkMatter: Int)

    fun saveTemplate(template: TaskTemplate)

    fun onSolutionSaved()

    fun startValidation()

    fun stopValidation()

    fun showSuccess()

    /**
     * Unlike showUserSolution, the solution here may be null, so a result can arrive without any
     * solution attached.
     */
    fun showSolutionResult(solution: UserSolution?)

    fun showValidationRequirements(
        requirements: List<TaskValidationRequirement>,
        addScore: Boolean
    )

    fun showTaskInfo(task: Task)

    fun showCongratulations()

    fun showDialog(title: String, message: String)
}
