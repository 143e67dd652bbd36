/*
 * Maps each internal motion name to a group name and an index within that group, plus a
 * description. The two lookups scan every entry of the enum on each call.
 */
package com.android.waling.common

object L2dConstant {

    /**
     * 模型动作映射枚举
     * @property group 标准模型中的动作分组
     * @property number 标准模型中的动作编号
     * @property mapName 内部使用的动作标识名称
     * @property description 动作描述
     */
    enum class MotionConfigMapping(
        val group: String,
        val number: Int,
        val mapName: String,
        val description: String
    ) {
        /**
         * An entry is identified by its group and number together, and numbering starts again at 0
         * in each group.
         */
        IDLE("Idle", 0, "idle", "空闲"),
        MOTION_01("Motion", 0, "nod_head", "点头"),
        MOTION_02("Motion", 1, "shake_head", "摇头"),
        MOTION_03("Motion", 2, "tilt_head_right", "头右倾"),
        MOTION_04("Motion", 3, "tilt_head_left_with_smile", "头左倾并微笑"),
        MOTION_05("Motion", 4, "hand_hip_angry", "叉腰并生气"),
        MOTION_06("Motion", 5, "close_eye_helplessness", "闭眼无奈"),
        MOTION_07("Motion", 6, "awkward", "难为情"),
        MOTION_08("Motion", 7, "sad", "难过"),
        SPECIAL_01("Special", 0, "one_hand_hip_blink_eye", "单手叉腰并眨眼"),
        SPECIAL_02("Special", 1, "backward_surprise", "后仰惊讶"),
        SPECIAL_03("Special", 2, "blush_shake_head", "脸红摇头"),
        SPECIAL_04("Special", 3, "extremely_angry", "超级生气"),
        SPECIAL_05("Special", 4, "loss_words", "无语"),
        SHAKE_01("Shake", 0, "shake_violently", "剧烈摇晃");

        companion object {
            /**
             * 根据内部名称获取对应的动作配置
             */
            fun fromMapName(mapName: String): MotionConfigMapping? {
                // This is a linear search over all 15 entries. It returns null for an unknown name
                // and the first match if two names were the same.
                return values().find { it.mapName == mapName }
            }

            /**
             * 获取所有动作的内部名称
             */
            fun getAllMapNames(): Set<String> {
                // Because this builds a set, duplicate names would collapse into one; the current
                // 15 names are all distinct.
                return values().map { it.mapName }.toSet()
            }
        }
    }

}
