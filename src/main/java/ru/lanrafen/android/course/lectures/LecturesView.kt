package ru.lanrafen.android.course.lectures

import ru.lanrafen.android.domain.entity.lectures.Lecture

/**
 * Base view represents lectures screen.

 * Presentation.
 * */
interface LecturesView {

    /**
     * Display lectures.
     * */
    fun showLectures(lectures: List<Lecture>)

    /**
     * Open selected lecture in details.
     *
     * @param lecture - selected lecture for opening
     * */
    fun openLecture(lecture: Lecture)

    /**
     * Append lectures to recycler view.
     * */
    fun appendLectures(lectures: List<Lecture>)

    /**
     * Show error if lecture can't be opened.
     * */
    fun showOpenError()

    /**
     * Hide empty view.
     * */
    fun hideEmptyView()

    /**
     * When endless scroll is finished
     * */
    fun onEndOfList()

    /**
     * Show empty state when lectures are empty by find lectures
     * */
    fun showEmptyState(isSearch: Boolean)

    /**
     * Show new tasks dialog
     * */
    fun showNewTasks()
}
