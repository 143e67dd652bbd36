/*
 * Checks two things under Robolectric. First, that WalingclientTheme with dynamic colour off gives
 * the light and dark primary colours and the body text size the test expects. Second, that each
 * listed view binding class inflates its layout into a root view with no parent. The theme check
 * copies values out of composition into local variables, then idles the main looper so that
 * composition has run before the assertions read them.
 */
package com.android.waling.ui

import android.app.Activity
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.viewbinding.ViewBinding
import com.android.waling.databinding.ActivityAttachBinding
import com.android.waling.databinding.ActivityCreateBinding
import com.android.waling.databinding.ActivityLoginBinding
import com.android.waling.databinding.ActivityPolicyBinding
import com.android.waling.databinding.DialogDeleteConfirmationBinding
import com.android.waling.databinding.FragmentCreateSelectFragmentBinding
import com.android.waling.databinding.FragmentCreateTextBinding
import com.android.waling.databinding.ItemChatBinding
import com.android.waling.databinding.ItemHistoryChatBinding
import com.android.waling.databinding.MaterialItemImageBinding
import com.android.waling.ui.theme.Purple40
import com.android.waling.ui.theme.Purple80
import com.android.waling.ui.theme.WalingclientTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeAndBindingTest {
    /**
     * Both WalingclientTheme calls sit in one setContent block and compose in order, light then
     * dark. That order is why the expected list is Purple40 followed by Purple80.
     */
    @Test
    fun themeAppliesItsSchemesAndTypography() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val primaries = mutableListOf<Color>()
        // Starts at 0.sp, so a composition that never ran fails the 16.sp assertion instead of
        // passing.
        var bodySize = 0.sp
        activity.setContent {
            WalingclientTheme(darkTheme = false, dynamicColor = false) {
                primaries += MaterialTheme.colorScheme.primary
                bodySize = MaterialTheme.typography.bodyLarge.fontSize
            }
            WalingclientTheme(darkTheme = true, dynamicColor = false) { primaries += MaterialTheme.colorScheme.primary }
        }
        // Idling the main looper lets pending composition work run before the captured values are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Purple40, Purple80), primaries)
        assertEquals(16.sp, bodySize)
    }

    @Test
    fun everyBindingBindsItsLayout() {
        // The inflater comes from a set-up Activity, so layouts resolve against an activity
        // context and its theme.
        val inflater = LayoutInflater.from(Robolectric.buildActivity(Activity::class.java).setup().get())
        val bindings: List<(LayoutInflater) -> ViewBinding> = listOf(
            ActivityAttachBinding::inflate, ActivityCreateBinding::inflate, ActivityLoginBinding::inflate,
            ActivityPolicyBinding::inflate, DialogDeleteConfirmationBinding::inflate,
            FragmentCreateSelectFragmentBinding::inflate, FragmentCreateTextBinding::inflate,
            ItemChatBinding::inflate, ItemHistoryChatBinding::inflate, MaterialItemImageBinding::inflate,
        )
        // Each inflate(inflater) overload attaches nothing, so the root's parent must be null. A
        // layout that cannot inflate throws here instead.
        bindings.forEach { assertEquals(null, it(inflater).root.parent) }
    }
}
