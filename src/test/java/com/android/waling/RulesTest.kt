/*
 * Robolectric tests for rules that need no server. They cover chat-reply and role JSON parsing on
 * bad input, the material image adapter's optional cancel slot and the chat list's change
 * notifications. They also cover the create view model's save-request gate and which part
 * categories allow cancelling. Adapters are shown in a real RecyclerView that is laid out by hand,
 * so view holders exist for the click tests.
 */
package com.android.waling

import android.app.Activity
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.waling.ui.attach.ChatItem
import com.android.waling.ui.attach.ChatListAdapter
import com.android.waling.ui.attach.data.ChatResponseData
import com.android.waling.ui.attach.data.RoleData
import com.android.waling.ui.create.MaterialImageAdapter
import com.android.waling.ui.create.SelectCategoryConstants
import com.android.waling.ui.create.viewmodel.CreateSharedViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    @Test
    fun chatReplyAndRoleParsingOnBadInput() {
        // Text that is not JSON gives null fields and empty words rather than an exception. A
        // leading space before valid JSON still parses, with missing fields as empty strings.
        assertEquals(ChatResponseData(null, null, ""), ChatResponseData.parse("not json"))
        assertEquals(ChatResponseData("", "", "hi"), ChatResponseData.parse(" {\"words\":\"hi\"}"))
        // A model field that is a plain string rather than an object makes the whole role
        // unparseable.
        assertNull(RoleData.parseJson(JSONObject().put("roleId", 1).put("model", "flat")))
        val role = RoleData.parseJson(JSONObject().put("roleId", 7).put("texture", JSONObject().put("url", "k")))!!
        // A numeric roleId comes back as its string form, and a missing model stays null.
        assertEquals("7", role.roleId)
        assertEquals("k", role.texture!!.url)
        assertNull(role.model)
    }

    /**
     * Measures with zero specs, then lays the list out at 480 by 2000 pixels. Every row of these
     * small adapters then gets a view holder.
     */
    private fun <T : RecyclerView.Adapter<*>> shown(adapter: T): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return RecyclerView(activity).also {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = adapter
            activity.setContentView(it, FrameLayout.LayoutParams(480, 2000))
            it.measure(0, 0)
            it.layout(0, 0, 480, 2000)
        }
    }

    @Test
    fun materialAdapterCancelSlotShiftsImagesByOne() {
        val picked = mutableListOf<Pair<Int, String>>()
        var cancelled = 0
        val adapter = MaterialImageAdapter(mutableListOf("a", "b"))
        adapter.setOnItemClickListener { i, url -> picked += i to url }
        adapter.setOnCancelClickListener { cancelled++ }
        adapter.setShowCancelOption(true)
        val list = shown(adapter)
        // Two images plus the cancel slot make three items.
        assertEquals(3, adapter.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Position 0 is the cancel slot and position 2 is image index 1, so the listener gets the
        // image index, not the adapter position.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(1, cancelled)
        assertEquals(listOf(1 to "b"), picked)

        adapter.replaceImages(listOf("c"))
        adapter.setShowCancelOption(false)
        // Lays the list out again so the holders match the new contents before the click.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Without the cancel slot, position 0 is image 0.
        assertEquals(0 to "c", picked.last())
    }

    @Test
    fun chatListUpdateReportsChangedInsertedAndRemovedRanges() {
        val adapter = ChatListAdapter(listOf(ChatItem("1", "a"), ChatItem("2", "b"), ChatItem("3", "c"))) {}
        val events = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int) { events += "changed $start $count" }
            // Both overloads record the same text, so the check holds whether or not a payload is
            // passed.
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events += "changed $start $count" }
            override fun onItemRangeInserted(start: Int, count: Int) { events += "inserted $start $count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "removed $start $count" }
        })
        // Growing from 3 to 5 items reports the three shared positions as changed and inserts the
        // two extra items at position 3.
        adapter.updateItems((1..5).map { ChatItem("$it", "t$it") })
        // Shrinking from 5 to 2 items reports positions 0 and 1 as changed and removes positions 2
        // to 4 as one range of 3.
        adapter.updateItems((1..2).map { ChatItem("$it", "u$it") })
        assertEquals(listOf("changed 0 3", "inserted 3 2", "changed 0 2", "removed 2 3"), events)
        assertEquals("u2", adapter.getItemAt(1).title)
    }

    @Test
    fun saveRequestsWaitForTheResult() {
        val model = CreateSharedViewModel()
        // A request sets isSaving, and while it is true further requests are ignored.
        model.requestSaveTexture()
        assertEquals(true, model.isSaving.value)
        model.resetSaveTextureRequest()
        model.requestSaveTexture() // ignored while saving
        // The request flag is still false after the reset, because the second request was dropped.
        assertEquals(false, model.saveTextureRequest.value)
        // The result clears isSaving and publishes the outcome, after which a new request is
        // accepted.
        model.notifySaveResult(true)
        assertEquals(false, model.isSaving.value)
        assertEquals(true, model.textureSaveResult.value)
        model.requestSaveTexture()
        assertEquals(true, model.saveTextureRequest.value)
    }

    @Test
    fun onlySomePartsCanBeCancelled() {
        assertTrue(SelectCategoryConstants.isCancellable("头发", "鬓发-左"))
        assertTrue(SelectCategoryConstants.isCancellable("脸", "腮红"))
        assertTrue(SelectCategoryConstants.isCancellable("衣服", "衣领"))
        assertFalse(SelectCategoryConstants.isCancellable("头发", "刘海"))
        // An empty part name can't be cancelled.
        assertFalse(SelectCategoryConstants.isCancellable("衣服", ""))
        // With a null second part, the key is just the category.
        assertEquals("头发", SelectCategoryConstants.buildCategoryKey("头发", null))
        // An unknown category has no directory path.
        assertNull(SelectCategoryConstants.getDirectoryPath("帽子", "x"))
    }
}
