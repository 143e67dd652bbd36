/*
 * Shows chat history entries in a RecyclerView, each row inflated from item_history_chat and shown
 * as one line of text. Callers either replace the whole list with updateData or add to its end
 * with appendData. Both calls also store the caller's total. The row count reported to the
 * RecyclerView is the size of the loaded list.
 */
package com.android.waling.ui.attach

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.waling.R

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    private var items: MutableList<HistoryItem> = mutableListOf()
    private var totalItems = 0

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val contentView: TextView = itemView.findViewById(R.id.chat_content)

        fun bind(item: HistoryItem) {
            // Type 0 puts the role name first, so roleName "R" with content "hi" shows "R: hi".
            // Type 1 puts 我 first. Any other value shows the content alone.
            when (item.messageType) {
                0 -> { // 角色消息
                    contentView.text = "${item.roleName}: ${item.content}"
                }
                1 -> { // 用户消息
                    contentView.text = "我: ${item.content}"
                }
                else -> {
                    contentView.text = item.content
                }
            }
        }
    }

    fun updateData(newItems: List<HistoryItem>, total: Int) {
        // A new mutable list is built, so later appends never change the list the caller passed
        // in.
        items = newItems.toMutableList()
        totalItems = total
        notifyDataSetChanged()
    }

    fun appendData(newItems: List<HistoryItem>, total: Int) {
        // The start is read before addAll so the notice covers only the new rows. For example, 10
        // rows plus 5 new ones marks positions 10 to 14 as inserted.
        val startPosition = items.size
        items.addAll(newItems)
        totalItems = total
        notifyItemRangeInserted(startPosition, newItems.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_chat, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size
}
