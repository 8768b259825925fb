/*
 * Connects the task editor screen to the repository and to locally stored preferences. Each public
 * action runs through launchDataLoad from the base presenter and pushes its results to the
 * attached IdeView through the nullable getView(), so output produced while no view is set is
 * dropped. Running code sends the files to the repository, then reports execution, validation and
 * compilation results in that fixed order, and ends by restarting validation. Templates edited in
 * the editor are cached with a millisecond timestamp, and getTask uses the cached copy only when
 * it is newer than the repository's. The only mutable state is the view reference.
 */
package ru.lanrafen.android.ui.ide

import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.domain.entity.tasks.UserSolution
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationResult
import ru.lanrafen.android.domain.entity.tasks.execution.TaskExecutionResult
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationResult

class IDEPresenter(
    private val repository: Repository,
    private val preference: PreferencesManager,
    scope: CoroutineScope
) : IdeBasePresenter(scope) {

    /**
     * Null until setView is called, and setView(null) detaches it; every view call goes through a
     * safe call, so work that finishes after detaching has no visible effect.
     */
    private var view: IdeView? = null

    override fun getView() = view

    fun setAchievementReported(id: Int) {
        launchDataLoad(false, false) {
            repository.setAchievementReported(id)
        }
    }

    fun setView(view: IdeView?) {
        this.view = view
    }

    // Prefers the locally cached template when it was edited more recently
    private fun newerTemplate(key: String, taskTemplate: TaskTemplate): TaskTemplate {
        // The comparison is strict: equal timestamps keep the repository version. For example, a
        // cached updatedTime of 1500 against 1000 returns the cache, while 1000 against 1000
        // returns the repository template.
        val templateFromCache = preference.getTaskTemplate(key)
        if (templateFromCache != null && templateFromCache.updatedTime > taskTemplate.updatedTime) {
            return templateFromCache
        }
        return taskTemplate
    }

    fun processTaskTemplate(taskTemplate: TaskTemplate, key: String, inputData: String, taskFiles: List<TaskFile>) {
        // Only an executionType other than the two literal strings starts a run; "PUBLISH" and
        // "DENY" change the view without contacting the repository.
        when (taskTemplate.executionType) {
            "PUBLISH" -> {
                getView()?.disableRun()
            }

            "DENY" -> {
                getView()?.showCongratulations()
            }

            else -> {
                runTaskWithoutValidation(key, inputData, taskFiles)
            }
        }
    }

    private fun runTaskWithoutValidation(key: String, inputData: String, taskFiles: List<TaskFile>) {
        launchDataLoad(false, false) {
            getView()?.showRunning()

            val result = repository.runTaskWithoutValidation(key, inputData, taskFiles)
            // A failed execution with status TIMEOUT only hides loading and shows no dialog; other
            // failures show both outputs in a dialog, and a successful run shows output only when
            // it is non-empty.
            result.executionResult?.also { executionResult: TaskExecutionResult ->
                if (!executionResult.executionStatus) {
                    if (executionResult.status == "TIMEOUT") {
                        getView()?.hideLoading()
                    } else {
                        getView()?.showDialog(
                            executionResult.executionOutput,
                            executionResult.executionErrorOutput
                        )
                    }
                } else {
                    if (executionResult.executionOutput.isNotEmpty()) {
                        getView()?.showOutput(executionResult.executionOutput)
                    }
                }
            }

            // Handled after execution, so a compilation error list appears after any execution
            // dialog or output.
            result.compilationResult?.let { compilationResult: TaskCompilationResult ->
                if (!compilationResult.compilationStatus) {
                    getView()?.showCompilationErrors(
                        compilationResult.compilationOutput,
                        compilationResult.compilationErrors
                    )
                }
            }

            // Validation is stopped before it is started again, so it always restarts from a fresh
            // state after a run.
            getView()?.stopValidation()
            getView()?.startValidation()
        }
    }

    fun resetTask(key: String) {
        launchDataLoad(true, false) {
            repository.resetTask(key)
            // The local entry for the key is removed after the repository reset, and the template
            // shown comes straight from the repository without the newerTemplate comparison that
            // getTask makes.
            preference.removeKey(key)
            val task = repository.getTask(key)

            val lastTemplate = repository.getTaskSavedSolutionOrTemplate(task.key)
            getView()?.updateTemplate(lastTemplate)
            getView()?.showTask(task)
            getView()?.showLoading()
        }
    }

    fun runTask(key: String, taskId: Int, inputData: String, files: List<TaskFile>) {
        launchDataLoad(false, false) {
            val profile = repository.getProfile()
            // A profile whose premiumStatus is exactly "FREE" gets showSuccess and returns before
            // showRunning, so no code is sent and no result handling runs.
            if (profile.premiumStatus == "FREE") {
                getView()?.showSuccess()
                return@launchDataLoad
            }
            getView()?.showRunning()
            // Set only when execution failed with a status other than TIMEOUT. Execution is
            // handled before validation so the flag is already final when it is passed to
            // showValidationRequirements.
            var showScoreOnDialog = false
            val result = repository.runTask(
                taskId = key,
                code = inputData,
                files = files,
            )

            result.executionResult?.also { executionResult: TaskExecutionResult ->
                if (!executionResult.executionStatus) {
                    if (executionResult.status == "TIMEOUT") {
                        getView()?.hideLoading()
                    } else {
                        showScoreOnDialog = true
                        getView()?.showDialog(
                            executionResult.executionOutput,
                            executionResult.executionErrorOutput
                        )
                    }
                } else {
                    if (executionResult.executionOutput.isNotEmpty()) {
                        getView()?.showOutput(executionResult.executionOutput)
                    }
                }
            }

            // A failed validation shows the attempt count and the requirement list with null
            // entries removed; a passed one shows the message, logs the dark matter reward, shows
            // statistics and finally reports the solution as saved.
            result.validationResult?.let { validationResult: TaskValidationResult ->
                if (!validationResult.validationStatus) {
                    getView()?.showNotification(key, validationResult.yourAttempts)
                    validationResult.validationRequirements?.let {
                        validationResult.validationRequirements?.let { req ->
                            getView()?.showValidationRequirements(req.filterNotNull(), showScoreOnDialog)
                        }
                    }
                } else {
                    getView()?.showMessage(key, validationResult.yourAttempts)
                    getView()?.logDarkMatterReward(validationResult.rewardDarkMatter)
                    getView()
                        ?.showStatistics(
                            validationResult.yourAttempts,
                            validationResult.averageAttempts,
                            validationResult.rewardDarkMatter
                        )
                    getView()?.onSolutionSaved()
                }
            }

            result.compilationResult?.let { compilationResult: TaskCompilationResult ->
                if (!compilationResult.compilationStatus) {
                    getView()?.showCompilationErrors(
                        compilationResult.compilationOutput,
                        compilationResult.compilationErrors
                    )
                }
            }

            getView()?.stopValidation()
            getView()?.startValidation()
        }
    }

    fun getAndRemoveUserCode(key: String) {
        launchDataLoad(true, false) {
            // The cached solution is read and removed in one call, so a second call for the same
            // key finds nothing; showSolutionResult(null) runs either way.
            val cachedSolution = preference.getAndRemoveUserCodeByKey(key)
            cachedSolution?.let {
                getView()?.showUserSolution(it)
            }

            getView()?.showSolutionResult(null)
        }
    }

    fun saveUserCode(key: String, taskFiles: List<TaskFile>) {
        launchDataLoad(true, false) {
            // toMutableList copies the list, so later changes to the caller's list do not alter
            // the stored solution.
            val solution = UserSolution(taskFiles.toMutableList())
            preference.setUserCodeByKey(key, solution)
            getView()?.showSolutionResult(solution)
        }
    }

    fun addDiscussionLikes(id: Int, status: String) {
        launchDataLoad(true, false) {
            repository.addDiscussionLikes(id, status)
        }
    }

    fun updateBookmarkStatus(key: String, id: Int) {
        launchDataLoad(true, false) {
            // The bookmark is added first and the status is read back afterwards, so the branch
            // follows what the repository reports after the change, not the state before it.
            repository.addToBookmark(id)
            if (repository.isBookmarkAdded(key)) {
                getView()?.finishTask()
                getView()?.showTitle(key)
                getView()?.clearEditor()
            } else {
                getView()?.enableRun()
                getView()?.clearOutput()
            }
        }
    }

    fun getAchievements() {
        launchDataLoad(true, false) {
            // Returns without output when no profile is cached or isEvenId rejects it; only
            // achievements not yet reported are shown, and the view is not called for an empty
            // list.
            val profile = repository.getCachedProfile() ?: return@launchDataLoad
            if (!isEvenId(profile)) return@launchDataLoad

            val achievements = repository.getAchievements().filter { !it.isReported }
            if (achievements.isNotEmpty()) {
                val userId = repository.getCachedUserId()
                getView()?.showAchievements(achievements, userId)
            }
        }
    }

    fun getTips(key: String, offset: Int) {
        launchDataLoad(true, false) {
            val tips = repository.getTips(key, offset)
            getView()?.showTips(tips)
        }
    }

    fun getBookmarkStatus(key: String) {
        launchDataLoad(true, false) {
            if (repository.isBookmarkAdded(key)) {
                getView()?.clearEditor()
            } else {
                getView()?.clearOutput()
            }
        }
    }

    fun getTask(key: String) {
        launchDataLoad(true, false) {
            val task = repository.getTask(key)
            val userProgress = repository.getTaskSavedSolutionOrTemplate(task.key)

            val lastTemplate = newerTemplate(task.key, userProgress)

            val studyInfo = repository.getStudySettingAsync()

            // A null setting counts as enabled, so the right solution is shown unless the setting
            // is explicitly false.
            if (studyInfo.isShowRightSolutionEnabled == null || studyInfo.isShowRightSolutionEnabled == true) {
                getView()?.showTemplate(repository.getRightTaskSolution(key))
            }

            // The chosen template is saved to the view before it is opened; discussion and task
            // info follow, and they need task.id from the task loaded first.
            getView()?.saveTemplate(lastTemplate)
            getView()?.openTemplate(lastTemplate)
            val discussion = repository.getDiscussionByTaskId(task.id)
            getView()?.showDiscussion(discussion)
            getView()?.showTaskInfo(task)
        }
    }

    fun saveTemplate(taskKey: String, taskTemplate: TaskTemplate, taskFiles: List<TaskFile>) {
        // Mutates the given template in place rather than a copy, and runs synchronously on the
        // caller's thread instead of through launchDataLoad. updatedTime gets epoch milliseconds,
        // the value newerTemplate later compares, so a template saved here beats any repository
        // template with an older timestamp.
        taskTemplate.taskFiles = taskFiles.toMutableList()
        taskTemplate.updatedTime = Calendar.getInstance().time.time
        preference.saveTaskTemplate(taskKey, taskTemplate)
    }
}
