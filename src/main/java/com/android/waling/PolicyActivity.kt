/*
 * Picks one of two fixed title and body texts from the launching intent, shows them through view
 * binding, and makes the top back button finish the screen.
 */
package com.android.waling

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.android.waling.databinding.ActivityPolicyBinding

/**
 * Shows the user agreement ("extra_policy_type" 1) or the privacy policy (2).
 */
class PolicyActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra defaults to 1, so 1, 0, 3 or no extra at all show the user agreement;
        // only 2 shows the privacy policy.
        if (intent.getIntExtra("extra_policy_type", 1) == 2) {
            binding.tvTitle.text = "隐私政策"
            binding.tvPolicyContent.text = "我们只收集登录所需的第三方账号标识，以及您创建的角色和聊天记录，仅用于提供聊天服务，不会出售或向无关第三方提供。您可以随时删除自己创建的角色。"
        } else {
            binding.tvTitle.text = "用户协议"
            binding.tvPolicyContent.text = "欢迎使用Waling。使用QQ或微信登录即表示您同意本协议。请勿创建或发布违法、侵权或不良内容的角色；角色的回复由程序生成，仅供娱乐。"
        }

        binding.btnTopBack.setOnClickListener { finish() }
    }
}
