/*
 * Lists task compilation errors in a RecyclerView, one row each, with the compiler message and a
 * line giving the file, line and position of the error.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_compilation_error.view.*
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationError
import java.util.Locale

class CompilationErrorAdapter : RecyclerView.Adapter<CompilationErrorAdapter.CompilationErrorViewHolder>() {

    private val compilationErrors : ArrayList<TaskCompilationError> = ArrayList()

    /**
     * The adapter's list is cleared and refilled with the given elements, so later changes to the
     * caller's list do not reach the adapter until this is called again.
     */
    fun setCompilationErrors(compilationErrors: List<TaskCompilationError>) {
        this.compilationErrors.clear()
        this.compilationErrors += compilationErrors
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = compilationErrors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompilationErrorViewHolder {
        return CompilationErrorViewHolder(parent.inflate2(R.layout.item_compilation_error))
    }

    override fun onBindViewHolder(holder: CompilationErrorViewHolder, position: Int) {
        holder.bind(compilationErrors[position])
    }

    inner class CompilationErrorViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context: Context = view.context

        fun bind(compilationError: TaskCompilationError) {
            itemView.errorMessage.text = compilationError.compilerMessage
            itemView.errorDescription.text = java.lang.String.format(
                    Locale.getDefault(), "%s %s, %s %d, %s %d",
                    context.getString(R.string.file), compilationError.fileName,
                    context.getString(R.string.line), compilationError.errorLine,
                    context.getString(R.string.position), compilationError.errorPosition)
        }
    }
}
