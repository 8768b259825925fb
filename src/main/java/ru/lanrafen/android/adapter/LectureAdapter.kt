/*
 * Feeds a RecyclerView from one mutable list of Lecture rows, which can also hold blank Lecture
 * placeholders: one at the front standing in for a quest-level header, and one at the end standing
 * in for a loading spinner. getItemViewType picks header, spinner or lecture from questLevel and
 * showProgress, not from the list contents, so the placeholders and those two fields must be kept
 * in step. For paging, addProgress appends the spinner, and addLectures removes it before
 * appending the next batch, while setLectures replaces everything. Taps on lecture rows go to
 * clickListener, which must be set before the first tap.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_lecture.view.*
import kotlinx.android.synthetic.main.item_lecture_in_level_title.view.*
import kotlinx.android.synthetic.main.item_progress.view.*
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.loadImage
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.extensions2.roundToHalf
import ru.lanrafen.android.extensions2.setTint
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.core.getTeacherImage
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.utils.glide.GlideOptions
import java.util.Locale

class LectureAdapter : Adapter<ViewHolder>() {

	/**
	 * lateinit, so a tap before setClickListener throws.
	 */
	private lateinit var clickListener: (Lecture) -> Unit

	// Passed on to the level cover image loading as its callback
	var completionCallback: (() -> Unit)? = null

	/**
	 * True only while the last list entry is the spinner placeholder added by addProgress.
	 */
	private var showProgress: Boolean = false
	/**
	 * When non-null, position 0 is drawn from this object as the level header, not from
	 * lectures[0].
	 */
	private var questLevel: QuestLevel? = null
	/**
	 * Applied to every teacher image load in LectureViewHolder.
	 */
	private var requestOptions = GlideOptions.getCircleCropOptions()

	private var lectures = mutableListOf<Lecture>()

	/**
	 * Read on each bind, so changing it affects only rows bound afterwards.
	 */
	var animate: Boolean = true

	fun addLectures(lectures: List<Lecture>) {
		removeProgress()

		// Taken after removeProgress so the range starts where the spinner was. With 10 lectures
		// plus the spinner (11 rows), the spinner goes, startPosition is 10, and a batch of 5 is
		// announced as positions 10 to 14.
		val startPosition = this.lectures.size

		this.lectures.addAll(lectures)

		notifyItemRangeInserted(startPosition, lectures.size)
	}

	/**
	 * Does not notify the adapter. Call it before the header list is set, or use updateQuestLevel
	 * to redraw existing rows.
	 */
	fun setQuestLevel(questLevel: QuestLevel) {
		this.questLevel = questLevel
	}

	fun addLecturesWithHeader(lectures: List<Lecture>) {
		// Works on a copy so the caller's list is unchanged; the blank Lecture ahead of the batch
		// stands in for the header row.
		with(lectures.toMutableList()) {
			add(0, Lecture())
			addLectures(this)
		}
	}

	fun disableAnimation() {
		animate = false
	}

	fun removeProgress() {
		// Guarded so that a call with no spinner shown never removes a real lecture.
		if (showProgress) {
			showProgress = false

			lectures.indices.takeIf { it.any() }?.also {
				// The spinner is taken to be last because addProgress appends it and addLectures
				// removes it before appending.
				val position = it.last

				lectures.removeAt(position)

				notifyItemRemoved(position)
			}
		}
	}

	fun isEmpty(): Boolean =
		lectures.isEmpty()

	fun setLectures(lectures: List<Lecture>) {
		// Clearing the list drops any spinner placeholder too, so the flag is reset to match.
		showProgress = false
		this.lectures.clear()
		this.lectures.addAll(lectures)

		notifyDataSetChanged()
	}

	fun updateQuestLevel(questLevel: QuestLevel) {
		this.questLevel = questLevel

		notifyDataSetChanged()
	}

	fun setLecturesWithHeader(lectures: List<Lecture>) {
		with(lectures.toMutableList()) {
			add(0, Lecture())
			setLectures(this)
		}
	}

	fun setClickListener(l: (Lecture) -> Unit) {
		this.clickListener = l
	}

	fun updateLecture(lecture: Lecture) {
		// Matched by key, not by id; a lecture whose key is not in the list is ignored.
		val index = indexOfLecture(lecture)

		if (index != -1) {
			lectures[index] = lecture

			notifyItemChanged(index)
		}
	}

	fun addProgress() {
		// At most one spinner: repeated calls while one is shown do nothing.
		if (!showProgress) {
			showProgress = true
			lectures.add(Lecture())

			notifyItemInserted(lectures.lastIndex)
		}
	}

	override fun getItemCount(): Int =
		lectures.size

	override fun getItemId(position: Int): Long =
		lectures[position].id.toLong()

	/**
	 * Checks run in order. With questLevel set and a one-row list in progress mode, row 0 is the
	 * header, not the spinner.
	 */
	override fun getItemViewType(position: Int): Int = when {
		questLevel != null && position == 0                  -> VIEW_TYPE_LEVEL
		showProgress && position == lectures.size - 1        -> VIEW_TYPE_PROGRESS
		else                                                 -> VIEW_TYPE_LECTURE
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		// The holder type follows getItemViewType, so a level holder ignores lectures[position]
		// and binds questLevel instead.
		when (holder) {
			is LectureViewHolder -> {
				holder.bind(lectures[position])
			}
			is LevelViewHolder -> {
				holder.bind(questLevel)
			}
			is ProgressViewHolder -> {
				holder.bindProgress()
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
		VIEW_TYPE_LECTURE       -> LectureViewHolder(parent.inflate2(R.layout.item_lecture))
		VIEW_TYPE_LEVEL         -> LevelViewHolder(parent.inflate2(R.layout.item_lecture_in_level_title))
		VIEW_TYPE_PROGRESS      -> ProgressViewHolder(parent.inflate2(R.layout.item_progress))
		else                    -> LectureViewHolder(parent.inflate2(R.layout.item_lecture))
	}

	inner class ProgressViewHolder(view: View) : ViewHolder(view) {
		fun bindProgress() {
			itemView.progressBar.isIndeterminate = true
		}
	}

	inner class LectureViewHolder(view: View) : ViewHolder(view) {

		private val context = view.context

		fun bind(lecture: Lecture) {
			with(itemView) {

				if (animate) {
					createSlideAnimation(this@LectureViewHolder.context).also {
						// Staggers rows by adding 80 ms per position: row 3 runs 240 ms longer
						// than the animation resource's own duration. A fresh animation is loaded
						// per bind, so the extra time does not accumulate.
						it.duration = it.duration + adapterPosition * 80
						lectureContainer.startAnimation(it)
					}
				}

				lectureTitle.text = lectureTitle.parseHtmlContent(lecture.title)

				lectureRating.rating = roundToHalf(lecture.rating)

				questTitle.text = lecture.quest.title

				questLevelLecture.text = String.format(
					Locale.getDefault(),
					"%d %s, %d %s",
					lecture.quest.level,
					this@LectureViewHolder.context.getString(R.string.level),
					lecture.quest.lesson,
					this@LectureViewHolder.context.getString(R.string.lesson)
				)

				// Holders are reused, so the icon is made visible first and only hidden again when
				// this lecture's status calls for it.
				lectureStatusIcon.visible()

				// Any status other than "UNKNOWN" hides the icon and tints the rating with
				// rating_bar_progress. "UNKNOWN" shows the unavailable icon, uses
				// rating_bar_background, and passes true to getTeacherImage below.
				if (lecture.userStatus != "UNKNOWN") {
					lectureStatusIcon.invisible()
					lectureRating.setTint(
						ColorStateList.valueOf(
							ContextCompat.getColor(this@LectureViewHolder.context, R.color.rating_bar_progress)
						)
					)
				} else {
					lectureStatusIcon.setBackgroundResource(R.drawable.ic_unavailable)
					lectureRating.setTint(
						ColorStateList.valueOf(
							ContextCompat.getColor(this@LectureViewHolder.context, R.color.rating_bar_background)
						)
					)
				}

				Glide.with(this@LectureViewHolder.context)
					.load(getTeacherImage(lecture.teacher, lecture.userStatus == "UNKNOWN"))
					.apply(requestOptions)
					.into(teacherImage)

				setOnClickListener {
					// -1 means no current position, so the tap is dropped.
					adapterPosition.takeIf {
						it != -1
					}?.also {
						clickListener(lectures[it])
					}
				}
			}
		}
	}

	// View holder for level section header
	inner class LevelViewHolder(view: View) : ViewHolder(view) {

		private val context = view.context

		fun bind(level: QuestLevel?) {
			with(itemView) {
				// A null level leaves the row's views as the previous bind left them.
				level?.also {

					if (animate) {
						createSlideAnimation(this@LevelViewHolder.context).also {
							levelContainer.startAnimation(it)
						}
					}

					levelTitle.text = it.title

					// Gives text such as "3/5 ", with a trailing space.
					levelProgressState.text = String.format(
						Locale.getDefault(),
						"%d/%d ",
						it.userLesson,
						it.lessonsCount
					)

					// The complete drawable is used only when every lesson is done, for example
					// 5/5; 3/5 uses the in-progress drawable.
					if (it.userLesson == it.lessonsCount) {
						levelProgress.progressDrawable =
							ContextCompat.getDrawable(this@LevelViewHolder.context, R.drawable.pb_state_complete)
					} else {
						levelProgress.progressDrawable =
							ContextCompat.getDrawable(this@LevelViewHolder.context, R.drawable.pb_state_progress)
					}

					levelProgress.max = it.lessonsCount
					levelProgress.progress = it.userLesson

					// Reset before the status switch, because a reused holder may have been hidden
					// by an unmatched status.
					levelStatusIcon.visible()

					when (it.userStatus) {
						"COMPLETED" -> {
							levelStatusIcon.setBackgroundResource(R.drawable.ic_completed)
						}
						"IN_PROGRESS" -> {
							levelStatusIcon.setBackgroundResource(R.drawable.ic_progress)
						}
						"AVAILABLE" -> {
							levelStatusIcon.setBackgroundResource(R.drawable.ic_available)
						}
						"UNAVAILABLE" -> {
							levelStatusIcon.setBackgroundResource(R.drawable.ic_unavailable)
						}
						else -> {
							levelStatusIcon.invisible()
						}
					}

					// The lambda reads completionCallback when it runs, not when bind runs, and
					// does nothing if it is null.
					levelPicture.loadImage(it.coverUrl) {
						completionCallback?.invoke()
					}
				}
			}
		}
	}

	private fun createSlideAnimation(context: Context): Animation {
		// Loaded fresh on each call, so the per-row duration change in bind stays on that row's
		// copy.
		val animation = AnimationUtils.loadAnimation(context, R.anim.translate_slide)
		animation.interpolator = FastOutSlowInInterpolator()

		return animation
	}

	private fun indexOfLecture(lecture: Lecture): Int {
		// Linear scan that returns the first match, or -1 when absent.
		for (i in lectures.indices) {
			if (lecture.key == lectures[i].key) {
				return i
			}
		}

		return -1
	}

	companion object {
		/**
		 * Ids returned by getItemViewType and mapped to layouts in onCreateViewHolder.
		 */
		private const val VIEW_TYPE_LEVEL = 2
		private const val VIEW_TYPE_PROGRESS = 1
		private const val VIEW_TYPE_LECTURE = 0
	}
}
