/*
 * Drives AttachActivity, the chat screen, through Robolectric, with Phone supplying logged-in
 * users, roles and chat history. The tests cover the role's name, texture and Live2D model,
 * sending messages, editing the description, paging history and managing the role list. openChat
 * builds the activity with an optional roleId extra and returns once the AttachChatFragment is
 * attached. delegateOf reads that fragment's LAppDelegate by reflection, and the tests call its
 * surface callbacks and run() by hand in place of a GL thread. Replies and fragment changes arrive
 * later, so most steps wait on a condition through Phone.waitFor.
 */
package com.android.waling.ui.attach

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.android.waling.AttachActivity
import com.android.waling.CreateActivity
import com.android.waling.Phone
import com.android.waling.R
import com.android.waling.common.HttpConstants
import com.android.waling.common.L2dConstant
import com.android.waling.l2d.LAppDelegate
import com.android.waling.ui.create.CreateModelFragment
import com.android.waling.utils.HttpUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    /**
     * Only roleWithTexture sets this field; other tests keep their token in a local.
     */
    private lateinit var token: String

    /**
     * A null roleId leaves the intent without a roleId extra. The controller is returned so
     * callers can drive pause, stop and destroy later.
     */
    private fun openChat(roleId: String? = null): ActivityController<AttachActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), AttachActivity::class.java)
        roleId?.let { intent.putExtra("roleId", it) }
        val controller = Robolectric.buildActivity(AttachActivity::class.java, intent).setup()
        // Callers look up the fragment's views straight away, so this waits until the chat
        // fragment is present.
        Phone.waitFor("the chat fragment") { chatFragment(controller.get()) != null }
        return controller
    }

    private fun chatFragment(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_attach_chat) as? AttachChatFragment

    /**
     * lAppDelegate is a private field of AttachChatFragment, so it is read reflectively. The read
     * throws if no chat fragment is attached.
     */
    private fun delegateOf(activity: FragmentActivity): LAppDelegate =
        AttachChatFragment::class.java.getDeclaredField("lAppDelegate").let {
            it.isAccessible = true
            it.get(chatFragment(activity)) as LAppDelegate
        }

    /** A role whose texture the app itself uploaded, as publishing does. */
    private fun roleWithTexture(name: String): String {
        // Kept in the field so the role is created by the same user whose session made the upload.
        token = Phone.loggedInUser()
        // A 4x4 solid red PNG in the app's files directory serves as the texture to upload.
        val png = File(RuntimeEnvironment.getApplication().filesDir, "red.png")
        png.outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        var key: String? = null
        HttpUtils.uploadFile(HttpConstants.WALING.FILE.uploadPath, png.absolutePath, "file", null,
            object : HttpUtils.Companion.HttpCallback {
                // onSuccess takes the stored key from the data object, and onError fails the test
                // at once.
                override fun onSuccess(data: String?) { key = JSONObject(data!!).getString("key") }
                override fun onError(errorMessage: String) = fail(errorMessage)
            })
        Phone.waitFor("the upload") { key != null }
        // The uploaded key is passed as the role's texture, after the name and description.
        return Phone.createRole(token, name, "会唱歌", key!!)
    }

    @Test
    fun chatOpensWithTheRoleItsTextureAndModel() {
        val roleId = roleWithTexture("小红")
        val controller = openChat(roleId)
        val activity = controller.get()
        assertEquals("小红", activity.findViewById<TextView>(R.id.role_name_text).text)

        // The activity saves the downloaded texture under a name built from the roleId, for
        // example live2d_texture_42.png for role 42. The file existing marks the download as done.
        val texture = activity.getFileStreamPath("live2d_texture_$roleId.png")
        Phone.waitFor("the texture download") { texture.exists() }
        val delegate = delegateOf(activity)
        // The bound texture after onSurfaceCreated and onSurfaceChanged is the model's own asset.
        // One run() frame should bind the downloaded texture, so the two handles must differ.
        delegate.onSurfaceCreated()
        delegate.onSurfaceChanged(320, 470)
        val assetTexture = delegate.live2DManager.getModel(0).renderer.getBindTextures()[0]
        delegate.run()
        val bound = delegate.live2DManager.getModel(0).renderer.getBindTextures()[0]
        assertNotEquals(assetTexture, bound)
        controller.pause().stop().destroy()
    }

    @Test
    fun chatWaitsForTheCreatePreviewToStopAndNotWhilePaused() {
        Phone.createRole(Phone.loggedInUser(), "小灰")
        // isStopCompleted is a static flag on CreateModelFragment. Clearing it stands for a create
        // preview that has not yet stopped.
        CreateModelFragment.isStopCompleted = false
        try {
            val controller = Robolectric.buildActivity(AttachActivity::class.java).setup()
            // The activity is sent to the background before the flag flips and the looper idles
            // for a second. Resuming must still bring the chat fragment up afterwards.
            controller.pause().stop()
            CreateModelFragment.isStopCompleted = true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            controller.start().resume()
            Phone.waitFor("the chat fragment") { chatFragment(controller.get()) != null }
        } finally {
            // The flag is static and shared by every test in the process, so it is restored even
            // when a step fails.
            CreateModelFragment.isStopCompleted = true
        }
    }

    @Test
    fun noRoleOpensCreate() {
        Phone.loggedInUser()
        val activity = Robolectric.buildActivity(AttachActivity::class.java).setup().get()
        var next: Intent? = null
        // nextStartedActivity is consumed when read, so the lambda keeps the intent it finds in
        // next.
        Phone.waitFor("CreateActivity") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(CreateActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun sendingShowsTheReplyAndMovesTheModel() {
        val controller = openChat(Phone.createRole(Phone.loggedInUser(), "小蓝"))
        val activity = controller.get()
        val display = activity.findViewById<TextView>(R.id.text_display)
        // The greeting for the new role appears in text_display before anything is sent.
        Phone.waitFor("the greeting") { display.text == "你好，我是小蓝。" }
        val delegate = delegateOf(activity)
        // Loads model 0, so its current motion and expression can be read after the reply.
        delegate.onSurfaceCreated()
        val model = delegate.live2DManager.getModel(0)

        val send = activity.findViewById<Button>(R.id.send_button)
        // A whitespace-only message is not sent, and the send button stays enabled.
        activity.findViewById<EditText>(R.id.chat_input).setText("  ")
        send.performClick()
        assertTrue(send.isEnabled)

        activity.findViewById<EditText>(R.id.chat_input).setText("今天好热")
        send.performClick()
        // A real message disables the button until the reply arrives. The wait below needs both
        // the reply text and the button enabled again.
        assertFalse(send.isEnabled)
        Phone.waitFor("the reply") { display.text == "你说「今天好热」，小蓝听到啦。" && send.isEnabled }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_animation).visibility)
        val motions = L2dConstant.MotionConfigMapping.values()
        // The motion is chosen from the message text: the absolute value of its hashCode, modulo
        // the number of MotionConfigMapping values. currentMotion has the form group_number.
        val expected = motions[Math.abs("今天好热".hashCode()) % motions.size]
        assertEquals("${expected.group}_${expected.number}", model.currentMotion)
        // The expression is set later than the motion, so the test waits for it. It must then be
        // one of the model's own expressions.
        Phone.waitFor("the expression") { model.currentExpression != null }
        assertTrue(model.expressions.containsKey(model.currentExpression))

        controller.pause().stop().destroy()
        // Once destroyed, no live thread named LAppModel-expressions may remain.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "LAppModel-expressions" && it.isAlive })
    }

    @Test
    fun sendingBeforeTheRoleLoadsKeepsTheMessage() {
        Phone.loggedInUser()
        // With roleId "0" the role has not loaded when send is pressed. The text must stay in the
        // input and the button must stay enabled.
        val activity = openChat("0").get()
        val input = activity.findViewById<EditText>(R.id.chat_input).apply { setText("在吗") }
        activity.findViewById<Button>(R.id.send_button).performClick()
        assertEquals("在吗", input.text.toString())
        assertTrue(activity.findViewById<Button>(R.id.send_button).isEnabled)
    }

    @Test
    fun roleDetailSavesTheDescription() {
        val token = Phone.loggedInUser()
        val roleId = Phone.createRole(token, "小绿", "爱跑步")
        val activity = openChat(roleId).get()
        activity.findViewById<View>(R.id.role_name_text).performClick()
        Phone.waitFor("the detail") { activity.findViewById<TextView>(R.id.nameTextView) != null }
        assertEquals("小绿", activity.findViewById<TextView>(R.id.nameTextView).text)
        // Each counter reads length/limit: "小绿" is 2 of 20 and "爱跑步" is 3 of 2000.
        assertEquals("2/20", activity.findViewById<TextView>(R.id.nameCharCount).text)
        assertEquals("3/2000", activity.findViewById<TextView>(R.id.descriptionCharCount).text)

        val description = activity.findViewById<EditText>(R.id.descriptionTextView)
        // The description field stays read-only until editButton is pressed.
        assertFalse(description.isEnabled)
        activity.findViewById<View>(R.id.editButton).performClick()
        // A blank description is refused with a toast and is not saved.
        description.setText(" ")
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("请输入角色描述", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.editButton).performClick()
        description.setText("爱游泳")
        activity.findViewById<View>(R.id.saveButton).performClick()
        // A valid save pops the detail screen off the back stack. saved() then reads the stored
        // description from the server by role id, using the user's token.
        Phone.waitFor("the pop back") { activity.supportFragmentManager.backStackEntryCount == 0 }
        val saved = { Phone.call("/role/get?roleId=$roleId", token = token).getJSONObject("data").getString("roleDescription") }
        assertEquals("爱游泳", saved())

        // Back before the save returns
        activity.findViewById<View>(R.id.role_name_text).performClick()
        Phone.waitFor("the detail") { activity.findViewById<TextView>(R.id.nameTextView) != null }
        activity.findViewById<View>(R.id.editButton).performClick()
        activity.findViewById<EditText>(R.id.descriptionTextView).setText("爱爬山")
        activity.findViewById<View>(R.id.saveButton).performClick()
        // The detail screen is popped right after save is clicked, and the save must still reach
        // the server. The final settle lets late callbacks run before the test ends.
        activity.supportFragmentManager.popBackStackImmediate()
        Phone.waitFor("the save") { saved() == "爱爬山" }
        Phone.settle(300)
    }

    @Test
    fun historyPagesNewestAtTheBottom() {
        val token = Phone.loggedInUser()
        val roleId = Phone.createRole(token, "小紫")
        // Thirteen exchanges give 26 history rows: the user's line and a reply for each.
        for (i in 1..13) Phone.chat(token, roleId, "第${i}句")
        val activity = openChat(roleId).get()
        activity.findViewById<View>(R.id.history_button).performClick()
        val list = { activity.findViewById<RecyclerView>(R.id.history_recycler_view) }
        activity.supportFragmentManager.executePendingTransactions()
        Phone.serverAt(1) { // page 1 is on its way; the load-more that its layout starts fails
            Phone.waitFor("page 1") { (list()?.adapter?.itemCount ?: 0) >= 20 }
            Phone.settle(300)
        }
        // Back on the normal server, scrolling to the last row asks for more again. The loop keeps
        // scrolling until all 26 rows have loaded.
        Phone.waitFor("page 2, a short one") {
            list().scrollToPosition(list().adapter!!.itemCount - 1)
            list().adapter?.itemCount == 26
        }
        // Scrolling to the end once more must load nothing further, so the count stays 26.
        list().scrollToPosition(25)
        Phone.settle(300)
        assertEquals(26, list().adapter?.itemCount)
        list().scrollToPosition(0)
        Phone.settle(100)
        // Position 0 holds the newest exchange, with the reply above the user's line. Each row is
        // prefixed with its speaker.
        fun row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.chat_content).text
        assertEquals("小紫: 你说「第13句」，小紫听到啦。", row(0))
        assertEquals("我: 第13句", row(1))

        activity.findViewById<View>(R.id.back_button).performClick()
        Phone.waitFor("the pop back") { activity.supportFragmentManager.backStackEntryCount == 0 }
    }

    @Test
    fun roleListOpensCreatesAndDeletesOnlyAfterConfirming() {
        val token = Phone.loggedInUser()
        val first = Phone.createRole(token, "甲")
        Phone.createRole(token, "乙")
        val activity = openChat(first).get()
        activity.findViewById<View>(R.id.menu_button).performClick()
        val list = { activity.findViewById<RecyclerView>(R.id.chatRecyclerView) }
        // This user has two roles, so the list has two rows, with 甲 first.
        Phone.waitFor("the roles") { list()?.adapter?.itemCount == 2 }
        fun row(i: Int) = list().findViewHolderForAdapterPosition(i)!!
        assertEquals("甲", row(0).itemView.findViewById<TextView>(R.id.titleText).text)

        // Clicking a row starts AttachActivity with a roleId extra, and newRoleButton starts
        // CreateActivity.
        row(1).itemView.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(AttachActivity::class.java.name, open.component!!.className)
        assertNotNull(open.getStringExtra("roleId"))
        activity.findViewById<View>(R.id.newRoleButton).performClick()
        assertEquals(CreateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // ItemTouchHelper keeps its callback in a private field and is the list's first item
        // decoration. The test reads the callback by reflection and calls onSwiped directly
        // instead of simulating a drag.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").let {
            it.isAccessible = true
            it.get(list().getItemDecorationAt(0)) as ItemTouchHelper.Callback
        }
        swipe.onSwiped(row(0), ItemTouchHelper.LEFT)
        // Cancelling the confirmation dialog must leave both roles on the server.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelButton).performClick()
        Phone.settle(300)
        assertEquals(2, Phone.call("/role/get-list", token = token).getJSONObject("data").getJSONArray("roles").length())

        swipe.onSwiped(row(0), ItemTouchHelper.LEFT)
        // Confirming deletes 甲 on the server and removes its row, leaving 乙 at position 0.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        Phone.waitFor("the list without 甲") { list().adapter?.itemCount == 1 }
        assertEquals("乙", row(0).itemView.findViewById<TextView>(R.id.titleText).text)
        assertNull(Phone.call("/role/get-list", token = token).getJSONObject("data").getJSONArray("roles")
            .let { roles -> (0 until roles.length()).map { roles.getJSONObject(it).getString("roleName") } }
            .find { it == "甲" })
    }
}
