/*
 * Shows the chat history for one role as a paged, bottom-anchored list. newInstance stores the
 * role id and name in the arguments, and onCreate reads them back. onCreateView builds the list,
 * attaches a scroll listener and fetches the first page. Each page arrives from the history
 * endpoint as JSON, is turned into HistoryItem rows, reversed and handed to the adapter, and
 * scrolling near the far end requests the next page. The isLoading, hasMoreData and currentPage
 * fields are shared by the listener and both network callbacks, and they decide when another
 * request may start.
 */
package com.android.waling.ui.attach

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.waling.R
import com.android.waling.common.HttpConstants
import com.android.waling.utils.HttpUtils
import org.json.JSONObject

class AttachHistoryFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HistoryAdapter
    /**
     * Page number of the most recent request. It starts at 1 for the first load, and
     * loadMoreHistoryData raises it before each further request, so the second request asks for
     * page 2.
     */
    private var currentPage = 1
    /**
     * Sent as page_size and also used to spot the last page: a reply with fewer than 20 messages
     * ends paging.
     */
    private val pageSize = 20
    /**
     * Set while a request is in flight so the scroll listener, which fires on every scroll step,
     * does not start overlapping requests. The callbacks clear it when a page succeeds or fails.
     */
    private var isLoading = false
    /**
     * Turns false once a short page arrives and is never set back to true here, so this fragment
     * instance requests no further pages after that.
     */
    private var hasMoreData = true
    /**
     * Both stay null when the fragment was built without arguments. Requests then send empty
     * strings for role_id and role_name, and items get an empty roleName.
     */
    private var roleId: String? = null
    private var roleName: String? = null

    companion object {
        private const val ARG_ROLE_ID = "role_id"
        private const val ARG_ROLE_NAME = "role_name"

        /**
         * Passes the role through the arguments Bundle rather than constructor parameters, because
         * the framework recreates fragments with the no-argument constructor and restores only
         * their arguments.
         */
        fun newInstance(roleId: String, roleName: String): AttachHistoryFragment {
            val fragment = AttachHistoryFragment()
            val args = Bundle()
            args.putString(ARG_ROLE_ID, roleId)
            args.putString(ARG_ROLE_NAME, roleName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            roleId = it.getString(ARG_ROLE_ID)
            roleName = it.getString(ARG_ROLE_NAME)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_attach_history, container, false)
        recyclerView = view.findViewById(R.id.history_recycler_view)
        
        // 设置RecyclerView布局
        val layoutManager = LinearLayoutManager(context)
        layoutManager.reverseLayout = true // 从底部开始显示
        layoutManager.stackFromEnd = true // 从底部开始堆叠
        // Because of reverseLayout, adapter position 0 sits at the bottom and higher positions
        // appear above it, so the last visible position is the topmost row on screen.
        recyclerView.layoutManager = layoutManager
        
        // 设置适配器
        adapter = HistoryAdapter()
        recyclerView.adapter = adapter
        
        // 添加滚动监听器实现上拉加载
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                // Despite its name, this holds the last visible adapter position, which under
                // reverseLayout is the highest row shown. visibleItemCount plays no part in the
                // check.
                val firstVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                
                // 上拉加载更多（距离底部5个item）
                if (!isLoading && hasMoreData) {
                    // Example: with 20 items loaded the threshold is 15, so the next page is
                    // requested once row 15 or higher scrolls into view.
                    if (firstVisibleItemPosition >= totalItemCount - 5) {
                        loadMoreHistoryData()
                        isLoading = true
                    }
                }
            }
        })
        
        // 设置点击事件
        view.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            // Pops the top entry of the activity's fragment back stack rather than finishing the
            // activity.
            requireActivity().supportFragmentManager.popBackStack()
        }
        
        // 加载历史数据
        loadHistoryData()
        return view
    }
    
    private fun loadHistoryData() {
        // Uses currentPage as it stands, without advancing it, unlike loadMoreHistoryData.
        isLoading = true
        val params = mapOf(
            "page" to currentPage.toString(),
            "page_size" to pageSize.toString(),
            "role_id" to (roleId ?: ""),
            "role_name" to (roleName ?: "")
        )
        
        // Expects an object with an integer total and a messages array. Each entry carries id,
        // user_id, role_id, chat_id and a nested message object. Any missing key or wrong type
        // throws, is caught below, and drops the whole page.
        HttpUtils.get(HttpConstants.WALING.CHAT.historyPath, params, callback = object : HttpUtils.Companion.HttpCallback {
            override fun onSuccess(response: String?) {
                response?.let {
                    try {
                        val jsonObject = JSONObject(it)
                        val total = jsonObject.getInt("total")
                        val messagesArray = jsonObject.getJSONArray("messages")
                        val historyItems = mutableListOf<HistoryItem>()
                        
                        for (i in 0 until messagesArray.length()) {
                            val messageObj = messagesArray.getJSONObject(i)
                            val message = messageObj.getJSONObject("message")
                            val historyItem = HistoryItem(
                                id = messageObj.getInt("id"),
                                userId = messageObj.getInt("user_id"),
                                roleId = messageObj.getInt("role_id"),
                                chatId = messageObj.getInt("chat_id"),
                                messageType = message.getInt("message_type"),
                                contentType = message.getString("content_type"),
                                content = if(message.getString("content_type") == "json") {
                                    // 解析失败时使用原始内容
                                    try {
                                        // For json content, only the words field of the embedded
                                        // object is shown, so {"words":"hi"} yields hi. If content
                                        // is not valid JSON or has no words field, the raw string
                                        // is kept.
                                        JSONObject(message.getString("content")).getString("words")
                                    } catch (e: Exception) {
                                        message.getString("content")
                                    }
                                } else message.getString("content"),
                                roleName = roleName ?: ""
                            )
                            historyItems.add(historyItem)
                        }
                        
                        // 检查是否还有更多数据
                        if (historyItems.size < pageSize) {
                            hasMoreData = false
                        }
                        
                        // 倒序处理历史消息，确保正确的显示顺序
                        val reversedItems = historyItems.reversed()
                        // 更新数据
                        adapter.updateData(reversedItems, total)
                        isLoading = false
                        
                        // 数据加载完成后，确保滚动到底部
                        if (historyItems.isNotEmpty()) {
                            // Posting defers the scroll until the list has laid out the new rows.
                            // Position 0 is the bottom row because of reverseLayout.
                            recyclerView.post {
                                recyclerView.smoothScrollToPosition(0)
                            }
                        }
                    } catch (e: Exception) {
                        // A parse failure only logs and clears isLoading, leaving the adapter and
                        // currentPage untouched.
                        e.printStackTrace()
                        isLoading = false
                    }
                }
            }
            
            override fun onError(error: String) {
                isLoading = false
            }
        })
    }
    
    private fun loadMoreHistoryData() {
        // Advanced before the request so the parameters carry the next page number. Both failure
        // paths below undo this.
        currentPage++
        val params = mapOf(
            "page" to currentPage.toString(),
            "page_size" to pageSize.toString(),
            "role_id" to (roleId ?: ""),
            "role_name" to (roleName ?: "")
        )
        
        HttpUtils.get(HttpConstants.WALING.CHAT.historyPath, params, callback = object : HttpUtils.Companion.HttpCallback {
            override fun onSuccess(response: String?) {
                response?.let {
                    try {
                        val jsonObject = JSONObject(it)
                        val total = jsonObject.getInt("total")
                        val messagesArray = jsonObject.getJSONArray("messages")
                        val historyItems = mutableListOf<HistoryItem>()
                        
                        for (i in 0 until messagesArray.length()) {
                            val messageObj = messagesArray.getJSONObject(i)
                            val message = messageObj.getJSONObject("message")
                            val historyItem = HistoryItem(
                                id = messageObj.getInt("id"),
                                userId = messageObj.getInt("user_id"),
                                roleId = messageObj.getInt("role_id"),
                                chatId = messageObj.getInt("chat_id"),
                                messageType = message.getInt("message_type"),
                                contentType = message.getString("content_type"),
                                content = if(message.getString("content_type") == "json") {
                                    // 解析失败时使用原始内容
                                    try {
                                        JSONObject(message.getString("content")).getString("words")
                                    } catch (e: Exception) {
                                        message.getString("content")
                                    }
                                } else message.getString("content"),
                                roleName = roleName ?: ""
                            )
                            historyItems.add(historyItem)
                        }
                        
                        // 检查是否还有更多数据
                        if (historyItems.size < pageSize) {
                            hasMoreData = false
                        }
                        
                        // 倒序处理历史消息，确保正确的显示顺序
                        val reversedItems = historyItems.reversed()
                        // 追加数据
                        adapter.appendData(reversedItems, total)
                        isLoading = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The page was not loaded, so the next scroll asks for it again.
                        currentPage--
                        isLoading = false
                    }
                }
            }
            
            override fun onError(error: String) {
                // A request failure rolls back the page number just as a parse failure does, so
                // page numbering matches what has actually been loaded.
                currentPage--
                isLoading = false
            }
        })
    }
}
