/*
 * Shows a profile header row followed by achievement rows in a RecyclerView. update copies the
 * given achievements, inserts an empty Achievement at index 0 as the header slot and stores the
 * profile, so every adapter position maps straight to a list index. getItemViewType gives position
 * 0 type 2 while a profile is set, and onCreateViewHolder inflates the layout for that type.
 * onBindViewHolder then dispatches on the holder class: the header reads the shared profile field
 * and every other row reads its achievement. Both holders load images with Glide, using option
 * objects built once per adapter.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R

import java.util.Locale

import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.utils.glide.GlideOptions

/**
 * Адаптер для списка достижений
 * С верхней строчкой. где показан профиль
 */
class AchievementAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the header placeholder at index 0 followed by the real achievements, and is the only
     * source for item count and ids.
     */
    private val achievements = mutableListOf<Achievement>()

    /**
     * Stays null until the first update, and while it is null no position gets the header view
     * type.
     */
    private var profile: Profile? = null

    /**
     * Glide options are created once here and reused on every bind rather than rebuilt for each
     * row.
     */
    private val achievementOptions =
            GlideOptions.getDiskCacheOptions()

    private val profileOptions = GlideOptions.getCircleCropWithPlaceholder()

    /**
     * Replaces all content and copies the caller's list, so later changes to that list reach the
     * adapter only through another call; for example 4 achievements give 5 items, with the header
     * at 0 and the achievements at 1 to 4.
     */
    fun update(achievements : List<Achievement>, profile : Profile) {
        this.achievements.clear()
        this.achievements.addAll(achievements)

        // "Достижение" с нулевым id  на самом верху используем под верхний заголовок с данными профиля
        this.achievements.add(
                0,
                Achievement()
        )
        this.profile = profile
        notifyDataSetChanged()
    }

    override fun getItemCount() = achievements.size
    /**
     * Every id comes from the achievement at the same index, so the header's id is whatever the
     * placeholder Achievement holds.
     */
    override fun getItemId(position: Int) = achievements[position].id.toLong()

    // 2 - строка профиля, 0 - достижение
    override fun getItemViewType(position: Int) = when {
        // Only index 0 can be the header, because that is where update puts the placeholder.
        profile != null && position == 0 -> 2
        else -> 0
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when {
        holder is AchievementViewHolder -> holder.bind(achievements[position])
        // The header binds from the adapter's profile field, not from the placeholder stored at
        // this position.
        holder is ProfileViewHolder -> holder.bind(profile)
        else -> {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when(viewType) {
        // These codes must match getItemViewType, or the header would be inflated with the
        // achievement layout.
        2 -> ProfileViewHolder(parent.inflate(R.layout.item_profile))
        else -> AchievementViewHolder(parent.inflate(R.layout.item_achievement))
    }

    inner class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context = view.context

        fun bind(profile: Profile?) {
            // With no profile, the holder's views keep whatever they showed before.
            profile ?: return

            itemView.findViewById<TextView>(ViewIds.displayName)
                    .text = profile.displayName

            // The number comes before the localized word, e.g. level 7 gives "7 " followed by the
            // level string.
            itemView.findViewById<TextView>(ViewIds.profileLevel)
                    .text = String.format(
                    Locale.getDefault(),
                    "%d %s",
                    profile.level,
                    context.getString(R.string.level)
            )

            // For example, blackMatter 12 shows "x 12".
            itemView.findViewById<TextView>(ViewIds.profileBlackMatter)
                    .text = String.format(
                    Locale.getDefault(),
                    "x %d",
                    profile.blackMatter
            )

            itemView.findViewById<TextView>(ViewIds.profileRating)
                    .text = "${profile.rating}"

            Glide
                    .with(context)
                    .load(profile.pictureUrl)
                    .apply(profileOptions)
                    .into(
                            itemView.findViewById<ImageView>(ViewIds.profilePicture)
                    )
        }
    }

    inner class AchievementViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context = view.context

        fun bind(achievement: Achievement) {
            itemView.findViewById<TextView>(ViewIds.achievementTitle)
                    .text = achievement.title

            itemView.findViewById<TextView>(ViewIds.achievementDesc)
                    .text = achievement.description

            itemView.findViewById<TextView>(ViewIds.achievementRating)
                    .text = String.format(Locale.getDefault(), "+%d", achievement.rating)

            itemView.findViewById<TextView>(ViewIds.achievementPoints)
                    .text = String.format(Locale.getDefault(), "%d/%d", achievement.completedPoints, achievement.totalPoints)

            val seekBar = itemView.findViewById<AppCompatSeekBar>(ViewIds.achievementProgress)
            // max is set before progress so the progress is measured against this achievement's
            // total and not against a value left over from a recycled row, e.g. 3 of 5 fills three
            // fifths.
            seekBar.max = achievement.totalPoints
            seekBar.progress = achievement.completedPoints
            // Disabled so the bar only displays progress and cannot be dragged.
            seekBar.isEnabled = false
            // The thumb shows only when completed equals total, so 5/5 shows it and 3/5 hides it;
            // mutate() gives this bar its own drawable state, so the alpha does not spread to
            // other bars sharing the drawable.
            if (achievement.completedPoints == achievement.totalPoints) {
                seekBar.thumb.mutate().alpha = 255
            } else {
                seekBar.thumb.mutate().alpha = 0
            }

            Glide
                    .with(context)
                    .load(achievement.iconUrl)
                    .apply(achievementOptions)
                    .into(
                            itemView.findViewById<ImageView>(ViewIds.achievementIcon)
                    )
        }
    }
}
