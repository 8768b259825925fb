/*
 * Feeds a spinner three file kinds, each drawn as a name with its icon. The closed spinner and its
 * drop-down list use separate layouts but bind each position the same way.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.inflate as inflate2

class FileTypeSpinnerAdapter(context : Context) : BaseAdapter()
{
    /**
     * Parallel to fileTypeNames: index i here must be the icon for name i, and it needs at least
     * as many entries because getCount reads only the names.
     */
    private val fileTypeIcons = arrayOf(
        R.drawable.ic_class,
        R.drawable.ic_interface,
        R.drawable.ic_enum
    )
    
    /**
     * Resolved once from the context at construction, so the labels stay in the language that was
     * active then.
     */
    private val fileTypeNames = arrayOf(
        context.getString(R.string.file_class),
        context.getString(R.string.file_interface),
        context.getString(R.string.file_enum)
    )
    
    override fun getItemId(position : Int) = position.toLong()
    
    override fun getItem(position : Int) = fileTypeNames[position]
    
    override fun getCount() = fileTypeNames.size
    
    /**
     * Inflates a drop-down row only when no recycled view is passed in, then always rebinds the
     * name and icon for this position.
     */
    override fun getDropDownView(position : Int, convertView : View?, parent : ViewGroup) : View
    {
        var view : View? = convertView
        
        if (view == null) view =
            parent.inflate2(R.layout.item_spinner_file_type_drop_down)
        
        view.findViewById<TextView>(R.id.fileTypeName).text =
            fileTypeNames[position]
        
        view.findViewById<ImageView>(R.id.fileTypeIcon)
            .setImageResource(fileTypeIcons[position])
        
        return view
    }
    
    
    override fun getView(position : Int, convertView : View?, parent : ViewGroup) : View
    {
        var view : View? = convertView
        
        if (view == null) view = parent.inflate2(R.layout.item_spinner_file_type_view)
        
        view.findViewById<TextView>(R.id.fileTypeName).text =
            fileTypeNames[position]
        
        view.findViewById<ImageView>(R.id.fileTypeIcon)
            .setImageResource(fileTypeIcons[position])
        
        return view
    }
}
