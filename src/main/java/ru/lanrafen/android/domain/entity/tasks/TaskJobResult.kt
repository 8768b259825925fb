/*
 * TaskJobResult is a mutable JSON result for a task job with default values; it is open and not
 * parcelable, and its toString lists all six fields.
 */
package ru.lanrafen.android.domain.entity.tasks

import com.squareup.moshi.Json

open class TaskJobResult{
    @Json(name="duration") var duration:Int=0
    @Json(name="id") var id:Int=0
    @Json(name="type") var type:String=""
    @Json(name="taskKey") var taskKey:String=""
    @Json(name="status") var status:String=""
    @Json(name="premiumRequired") var premiumRequired:String=""

    override fun toString() = "TaskJobResult(id=$id, type='$type', taskKey='$taskKey', duration=$duration, status='$status', premiumRequired='$premiumRequired')"
}
