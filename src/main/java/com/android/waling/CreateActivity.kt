/*
 * Hosts the create screens. On first creation it adds CreateModelFragment and CreateSelectFragment
 * to their containers. showTextFragment places CreateTextFragment over the whole content on the
 * back stack and disables clicks on the select fragment. A back press pops that entry and
 * re-enables the clicks, or finishes the activity when nothing is stacked. A finishing activity
 * deletes the custom texture file.
 */
package com.android.waling

import android.os.Bundle
import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import com.android.waling.ui.create.CreateModelFragment
import com.android.waling.ui.create.CreateSelectFragment
import com.android.waling.ui.create.CreateTextFragment
import java.io.File

class CreateActivity : FragmentActivity() {

    private lateinit var createSelectFragment: CreateSelectFragment
    private lateinit var createTextFragment: CreateTextFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create)

        // Back finishes only when the stack is empty, so the first back press after
        // showTextFragment just removes the text fragment.
        onBackPressedDispatcher.addCallback(this) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                createSelectFragment.setClickEnabled(true)
            } else {
                finish()
            }
        }

        // 添加 CreateModelFragment 到 fragment_create_model
        // On recreation the FragmentManager restores these fragments itself, so adding them again
        // would create duplicates.
        if (savedInstanceState == null) {
            val createModelFragment = CreateModelFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_create_model, createModelFragment)
                .commit()
        }

        // 添加 CreateSelectFragment 到 fragment_create_select_fragment
        if (savedInstanceState == null) {
            createSelectFragment = CreateSelectFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_create_select_fragment, createSelectFragment)
                .commit()
        } else {
            // After recreation the select fragment is the restored instance found in its
            // container, so setClickEnabled reaches the fragment that is on screen.
            createSelectFragment = supportFragmentManager.findFragmentById(R.id.fragment_create_select_fragment) as CreateSelectFragment
        }

        // 初始化 CreateTextFragment
        createTextFragment = CreateTextFragment()
    }

    fun showTextFragment() {
        createSelectFragment.setClickEnabled(false) // 禁用点击
        // Adding to android.R.id.content lays the text fragment over the whole activity content,
        // and addToBackStack lets the back callback in onCreate remove it.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(android.R.id.content, createTextFragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a finished screen deletes the texture; one that is recreated goes on using the file.
        if (!isFinishing) return
        // 删除自定义纹理文件
        val customTexturePath = CreateSelectFragment.getCustomTexturePath(this)
        customTexturePath?.let {
            val file = File(it)
            if (file.exists()) {
                file.delete()
            }
        }
    }

}
