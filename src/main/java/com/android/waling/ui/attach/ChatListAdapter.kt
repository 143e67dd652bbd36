/*
 * Binds a list of ChatItem rows to a RecyclerView, loading each avatar with Glide and passing row
 * clicks to the supplied callback. The list is replaced as a whole through updateItems, which
 * reports the change as a range update plus an insertion or removal for the difference in size.
 */
package com.android.waling.ui.attach

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.waling.R
import com.bumptech.glide.Glide

class ChatListAdapter(
    private var items: List<ChatItem> = emptyList(),
    private val onItemClick: (ChatItem) -> Unit
) : RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarImage: ImageView = view.findViewById(R.id.avatarImage)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val previewText: TextView = view.findViewById(R.id.previewText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleText.text = item.title
        // A null preview leaves the row's text empty.
        holder.previewText.text = item.previewText
        
        // 使用 Glide 加载头像
        if(item.avatarUrl != null) {
            Glide.with(holder.avatarImage)
                .load(item.avatarUrl)
                .circleCrop()  // 圆形裁剪
                .placeholder(R.drawable.ic_avatar_placeholder)  // 占位图
                .into(holder.avatarImage)
        } else {
            // A recycled row may still have another chat's load pending.
            Glide.with(holder.avatarImage).clear(holder.avatarImage)
            holder.avatarImage.setImageResource(R.drawable.ic_avatar_placeholder)
        }
        
        // The lambda captures this bind's item, so a recycled holder reports the chat it currently
        // shows.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size

    /**
     * Positions outside 0 until getItemCount() throw IndexOutOfBoundsException.
     */
    fun getItemAt(position: Int): ChatItem {
        return items[position]
    }

    fun updateItems(newItems: List<ChatItem>) {
        val oldSize = items.size
        items = newItems.filterNotNull()
        if (oldSize != items.size) {
            // Rows present in both lists are reported changed; e.g. going from 3 to 5 items marks
            // rows 0 to 2 changed and then inserts 2 rows starting at position 3.
            notifyItemRangeChanged(0, minOf(oldSize, items.size))
            if (oldSize < items.size) {
                notifyItemRangeInserted(oldSize, items.size - oldSize)
            } else if (oldSize > items.size) {
                // Shrinking from 5 to 2 items marks rows 0 to 1 changed and removes 3 rows
                // starting at position 2.
                notifyItemRangeRemoved(items.size, oldSize - items.size)
            }
        } else {
            // With the same size every row is reported changed.
            notifyItemRangeChanged(0, items.size)
        }
    }
}
