/*
 * Drives CreateActivity, where a Live2D texture is assembled from parts before the role is named
 * and published. open() logs a user in and waits until CreateSelectFragment holds its base texture
 * bitmap, which the tests read and clear by reflection. Picking a part or changing its colour
 * disables the material list while a texture reload is pending. frame() then stands in for the GL
 * thread, loading the model and running one frame of the static CreateModelFragment.lAppDelegate.
 * savedTexture presses next step and decodes the file at getCustomTexturePath, so pixel checks run
 * against the saved texture.
 */
package com.android.waling.ui.create

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.waling.AttachActivity
import com.android.waling.CreateActivity
import com.android.waling.Phone
import com.android.waling.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateScreenTest {
    private lateinit var controller: ActivityController<CreateActivity>
    private lateinit var token: String
    /**
     * These are getters, so each read reaches the current controller's activity and views.
     */
    private val activity get() = controller.get()
    private val materials get() = activity.findViewById<RecyclerView>(R.id.material_recycler)
    private val select get() =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_create_select_fragment) as CreateSelectFragment

    /**
     * Private field of CreateSelectFragment. A non-null value means the base texture has loaded.
     */
    private val base = CreateSelectFragment::class.java.getDeclaredField("currentTextureBitmap").apply { isAccessible = true }

    @Before
    fun open() {
        token = Phone.loggedInUser()
        controller = Robolectric.buildActivity(CreateActivity::class.java).setup()
        Phone.waitFor("the base texture") { base.get(select) != null }
        Phone.settle(300) // the default part of the first category
    }

    /** The GL thread's part: load the model, then one frame runs the queued texture tasks. */
    private fun frame() {
        val delegate = CreateModelFragment.lAppDelegate!!
        // The model is loaded once; later calls only run a frame, which applies the queued texture
        // work.
        if (delegate.live2DManager.getModel(0) == null) delegate.onSurfaceCreated()
        delegate.run()
    }

    /**
     * The texture handle bound to slot 0 of model 0. A new handle shows that a new texture was
     * bound.
     */
    private fun boundTexture() = CreateModelFragment.lAppDelegate!!.live2DManager.getModel(0).renderer.getBindTextures()[0]

    private fun pick(position: Int) {
        // Waits until the row is laid out and clicks it. The list must then go disabled, meaning a
        // reload started, and be enabled again after one frame.
        Phone.waitFor("material $position") { materials.findViewHolderForAdapterPosition(position) != null }
        materials.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Phone.waitFor("the texture reload") { !materials.isEnabled }
        frame()
        Phone.waitFor("clicks back on") { materials.isEnabled }
    }

    private fun secondaryTab(name: String) {
        val tabs = activity.findViewById<android.view.ViewGroup>(R.id.secondary_tab_container)
        (0 until tabs.childCount).map { tabs.getChildAt(it) as TextView }.first { it.text == name }.performClick()
        Phone.settle(300)
    }

    /** next_step_button: save the texture and open the text screen. */
    private fun savedTexture(): Bitmap {
        activity.findViewById<View>(R.id.next_step_button).performClick()
        Phone.waitFor("the text screen") { activity.findViewById<View>(R.id.publishButton) != null }
        return BitmapFactory.decodeFile(CreateSelectFragment.getCustomTexturePath(activity))
    }

    private fun assetColor(path: String) =
        BitmapFactory.decodeStream(activity.assets.open(path)).getPixel(64, 64)

    @Test
    fun previewShowsTheSavedTextureAndNextStepOpensTheTextScreen() {
        CreateModelFragment.lAppDelegate!!.onSurfaceCreated()
        val asset = boundTexture()
        CreateModelFragment.lAppDelegate!!.run()
        assertNotEquals(asset, boundTexture())
        val texture = savedTexture()
        // The saved texture is 2048 pixels wide, and its file is not empty.
        assertEquals(2048, texture.width)
        assertTrue(File(CreateSelectFragment.getCustomTexturePath(activity)).length() > 0)
    }

    @Test
    fun pickingAPartErasesTheOldFootprintAndDrawsTheNew() {
        frame()
        val before = boundTexture()
        assertEquals(2, materials.adapter!!.itemCount) // 刘海 has no cancel slot
        pick(1)
        assertNotEquals(before, boundTexture())
        val bangs = MaterialPositionConstants.Companion.Hair.BANGS_POSITION
        val texture = savedTexture()
        // At offset (64, 64) from BANGS_POSITION, the saved texture must match the same pixel of
        // bangs material 1. At offset (8, 64) it must be fully transparent, so the old part's area
        // was erased, not left behind.
        assertEquals(assetColor("materials/hair/bangs/1.png"), texture.getPixel(bangs.x + 64, bangs.y + 64))
        assertEquals(0, Color.alpha(texture.getPixel(bangs.x + 8, bangs.y + 64)))
    }

    @Test
    fun cancelWithoutABaseTextureLeavesTheChoicesOn() {
        secondaryTab("鬓发-左")
        // With the base bitmap cleared, clicking the cancel slot at position 0 must leave the list
        // enabled.
        base.set(select, null)
        materials.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(materials.isEnabled)
    }

    @Test
    fun cancelSlotErasesTheChosenPart() {
        frame()
        secondaryTab("鬓发-左")
        // 鬓发-左 lists 3 materials. Picking position 0 leaves the left sideburn area fully
        // transparent.
        assertEquals(3, materials.adapter!!.itemCount)
        val left = MaterialPositionConstants.Companion.Hair.SIDEBURNS_LEFT_POSITION
        pick(0)
        assertEquals(0, Color.alpha(savedTexture().getPixel(left.x + 64, left.y + 64)))
    }

    @Test
    fun colourPanelRecoloursTheCurrentPart() {
        frame()
        pick(1)
        activity.findViewById<View>(R.id.color_wheel_button).performClick()
        val panel = activity.findViewById<View>(R.id.color_adjustment_panel)
        assertEquals(View.VISIBLE, panel.visibility)
        val saturation = activity.findViewById<SeekBar>(R.id.saturation_slider)
        // Saturation 0 and a hand-fired onStopTrackingTouch, as when a drag is released, recolour
        // the current part. The grey result has equal red, green and blue.
        saturation.progress = 0
        shadowOf(saturation).onSeekBarChangeListener.onStopTrackingTouch(saturation)
        Phone.waitFor("the texture reload") { !materials.isEnabled }
        frame()
        activity.findViewById<View>(R.id.close_slider_button).performClick()
        assertEquals(View.GONE, panel.visibility)
        val bangs = MaterialPositionConstants.Companion.Hair.BANGS_POSITION
        val pixel = savedTexture().getPixel(bangs.x + 64, bangs.y + 64)
        assertEquals(Color.red(pixel), Color.green(pixel))
        assertEquals(Color.green(pixel), Color.blue(pixel))
    }

    @Test
    fun publishCreatesTheRoleAndOpensItsChat() {
        savedTexture()
        activity.findViewById<View>(R.id.publishButton).performClick()
        // The name is checked before the description, each with its own toast, and the counter
        // reads 2/20 for "小橙".
        assertEquals("请输入角色名称", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.nameEditText).setText("小橙")
        assertEquals("2/20", activity.findViewById<TextView>(R.id.nameCharCount).text)
        activity.findViewById<View>(R.id.publishButton).performClick()
        assertEquals("请输入角色描述", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.descriptionEditText).setText("喜欢画画")
        // A local server on a free port answers every request with code 200 and only a key. Every
        // request made inside serverAt goes there, so publishing ends with a 角色创建失败 toast.
        val noRoleId = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = "{\"code\":200,\"data\":{\"key\":\"k\"}}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        Phone.serverAt(noRoleId.address.port) {
            activity.findViewById<View>(R.id.publishButton).performClick()
            Phone.waitFor("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("角色创建失败") == true }
        }
        noRoleId.stop(0)
        // Back on the normal server, the same publish opens AttachActivity with the new roleId.
        // The texture is stored under that id, and the name reads back from the server.
        activity.findViewById<View>(R.id.publishButton).performClick()
        var next: Intent? = null
        Phone.waitFor("AttachActivity") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(AttachActivity::class.java.name, next!!.component!!.className)
        val roleId = next!!.getStringExtra("roleId")!!
        assertTrue(activity.getFileStreamPath("live2d_texture_$roleId.png").length() > 0)
        assertEquals("小橙", Phone.call("/role/get?roleId=$roleId", token = token).getJSONObject("data").getString("roleName"))
    }

    @Test
    fun backPopsTheTextScreenThenFinishesAndTheTextureGoes() {
        savedTexture()
        // The material list stays disabled while the text screen is open. The first back pops that
        // screen and enables the list again; the second finishes the activity.
        assertFalse(materials.isEnabled)
        activity.onBackPressedDispatcher.onBackPressed()
        Phone.settle(200)
        assertTrue(materials.isEnabled)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        val texture = File(CreateSelectFragment.getCustomTexturePath(activity))
        assertNotNull(texture)
        controller.pause().stop().destroy()
        // Destroying the finished activity deletes the custom texture file.
        assertFalse(texture.exists())
    }
}
