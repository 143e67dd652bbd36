/*
 * Builds the role list screen. The recycler view is filled from the role-list request, tapping a
 * row opens the chat activity for that role, and swiping a row either way opens a confirm dialog.
 * Confirming posts a delete request and, on success, reloads the whole list. Cancelling, or a
 * failed delete, rebinds the swiped row so it slides back. Network callbacks use the adapter
 * field, which onCreateView assigns before it sends the first request.
 */
package com.android.waling.ui.attach

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.waling.AttachActivity
import com.android.waling.CreateActivity
import com.android.waling.R
import com.android.waling.common.HttpConstants
import com.android.waling.databinding.DialogDeleteConfirmationBinding
import com.android.waling.utils.HttpUtils
import com.android.waling.utils.ToastUtils
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The user's roles. Tapping one opens its chat, swiping one away asks before deleting it.
 */
class AttachListFragment : Fragment() {
    private lateinit var adapter: ChatListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_attach_list, container, false)

        val chatRecyclerView = view.findViewById<RecyclerView>(R.id.chatRecyclerView)
        chatRecyclerView.layoutManager = LinearLayoutManager(context)
        adapter = ChatListAdapter { item -> openChat(item.id) }
        chatRecyclerView.adapter = adapter

        // 左右滑动删除角色
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // Returning false rejects drags; with drag flags of 0, a drag never starts anyway.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The row has already slid off screen here. It stays hidden until the dialog's
                // outcome rebinds it or the list reloads.
                confirmDelete(viewHolder.bindingAdapterPosition)
            }
        }).attachToRecyclerView(chatRecyclerView)

        view.findViewById<Button>(R.id.newRoleButton).setOnClickListener {
            startActivity(Intent(requireContext(), CreateActivity::class.java))
        }

        // Runs each time the view is created, so coming back to the fragment fetches the list
        // again.
        loadRoles()
        return view
    }

    private fun loadRoles() {
        HttpUtils.get(HttpConstants.WALING.ROLE.listPath, callback = object : HttpUtils.Companion.HttpCallback {
            override fun onSuccess(data: String?) {
                try {
                    // A null body or missing roles array gives an empty list. Roles without a
                    // roleId are dropped, since each row's id comes from it. A missing name shows
                    // as empty text.
                    val roles = Gson().fromJson(data, RoleListResponse::class.java)?.roles ?: emptyArray()
                    adapter.updateItems(roles.filter { it.roleId != null }
                        .map { ChatItem(id = it.roleId!!, title = it.roleName ?: "", avatarUrl = it.avatarUrl) })
                } catch (e: Exception) {
                    Log.e("AttachListFragment", "解析角色列表失败", e)
                    // Malformed JSON lands here, and the adapter keeps the rows it had before.
                    ToastUtils.showToast(context, "解析角色列表失败")
                }
            }

            override fun onError(errorMessage: String) {
                ToastUtils.showToast(context, "获取角色列表失败: $errorMessage")
            }
        })
    }

    private fun openChat(roleId: String) {
        // CLEAR_TOP finishes the current chat, so the new AttachActivity reads this roleId.
        val intent = Intent(requireContext(), AttachActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("roleId", roleId)
        startActivity(intent)
    }

    private fun confirmDelete(position: Int) {
        val item = adapter.getItemAt(position)
        val binding = DialogDeleteConfirmationBinding.inflate(layoutInflater)
        val dialog = Dialog(requireContext(), R.style.NarrowDialog)
        dialog.setContentView(binding.root)
        // Not cancelable, so back presses and outside taps can't close it. Only the two buttons
        // can, and each one either restores the row or deletes the role.
        dialog.setCancelable(false)
        binding.cancelButton.setOnClickListener {
            dialog.dismiss()
            // 取消时把滑走的行放回原处
            adapter.notifyItemChanged(position)
        }
        binding.confirmButton.setOnClickListener {
            dialog.dismiss()
            // item was read when the dialog opened, so the id sent is the one that was swiped.
            deleteRole(item.id, position)
        }
        dialog.show()
    }

    private fun deleteRole(roleId: String, position: Int) {
        HttpUtils.postJson(
            HttpConstants.WALING.ROLE.deletePath,
            JSONObject().put("roleId", roleId),
            callback = object : HttpUtils.Companion.HttpCallback {
                override fun onSuccess(data: String?) {
                    // Reloads the whole list rather than removing one row, so the adapter ends up
                    // matching the server's list.
                    loadRoles()
                }

                override fun onError(errorMessage: String) {
                    ToastUtils.showToast(context, "删除角色失败: $errorMessage")
                    // Rebinds the row at the position captured at swipe time, so the row
                    // reappears.
                    adapter.notifyItemChanged(position)
                }
            })
    }
}
