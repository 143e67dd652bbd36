/*
 * Maps a pair of category names to a fixed Position of x, y, size and angle used to place a
 * material. getPositionForCategory matches the primary name first and then the secondary name. It
 * returns one of the constants grouped in Hair, Face and CLOTHES. Any pair that is not listed,
 * including a known primary name with an unknown secondary name, falls back to DEFAULT_POSITION.
 */
package com.android.waling.ui.create

/**
 * 素材位置和尺寸常量类
 * 用于存储每个素材的位置(X, Y坐标)、尺寸(size)和角度(angle)
 */
class MaterialPositionConstants {
    
    /**
     * Lookups only read values fixed at initialization, so every call with the same pair returns
     * the same Position instance. For example, ("头发", "后发") returns Hair.BACK_POSITION, which is
     * Position(1075, 1075, 973, 180f). The fallback default has a size of 0 and an angle of 0.
     */
    companion object {
        // 默认位置和尺寸
        private val DEFAULT_POSITION = Position(1600, 0, 0, 0.0f)
        
        /**
         * 获取素材的位置信息
         * @param primaryCategory 主分类名称
         * @param secondaryCategory 次分类名称
         * @return 素材的位置信息
         */
        fun getPositionForCategory(primaryCategory: String, secondaryCategory: String): Position {
            // 根据主分类和次分类返回对应的素材位置信息
            return when (primaryCategory) {
                "头发" -> when (secondaryCategory) {
                    "刘海" -> Hair.BANGS_POSITION
                    "鬓发-左" -> Hair.SIDEBURNS_LEFT_POSITION
                    "鬓发-右" -> Hair.SIDEBURNS_RIGHT_POSITION
                    "辫子-左" -> Hair.BRAIDS_LEFT_POSITION
                    "辫子-右" -> Hair.BRAIDS_RIGHT_POSITION
                    "后发" -> Hair.BACK_POSITION
                    else -> DEFAULT_POSITION
                }
                
                "脸" -> when (secondaryCategory) {
                    "眼睛-左" -> Face.EYE_LEFT_POSITION
                    "眼睛-右" -> Face.EYE_RIGHT_POSITION
                    "眉毛" -> Face.EYEBROWS_POSITION
                    "脸型" -> Face.FACE_SHAPE_POSITION
                    "耳朵" -> Face.EARS_POSITION
                    "腮红" -> Face.BLUSH_POSITION
                    else -> DEFAULT_POSITION
                }
                
                "衣服" -> when (secondaryCategory) {
                    "衣领" -> CLOTHES.COLLAR_POSITION
                    "连衣裙" -> CLOTHES.DRESS_POSITION
                    else -> DEFAULT_POSITION
                }
                
                else -> DEFAULT_POSITION
            }
        }
        
        /**
         * 头发相关位置常量
         */
        object Hair {
            /** 刘海位置 */
            val BANGS_POSITION = Position(730, 0, 400, 0f)
            /** 后发位置 */
            val BACK_POSITION = Position(1075, 1075, 973, 180f)
            /** 鬓发-左位置 */
            val SIDEBURNS_LEFT_POSITION = Position(1400, 0, 600, 0f)
            /** 鬓发-右位置 */
            val SIDEBURNS_RIGHT_POSITION = Position(1448, 200, 600, 0f)
            /** 辫子-左位置 */
            val BRAIDS_LEFT_POSITION = Position(988, 0, 1060, 0f)
            /** 辫子-右位置 */
            val BRAIDS_RIGHT_POSITION = Position(988, 0, 1060, 0f)
        }
        
        /**
         * 脸部相关位置常量
         */
        object Face {
            /** 眉毛位置 */
            val EYEBROWS_POSITION = Position(345, 0, 400, 0f)
            /** 眼睛位置（左右）*/
            val EYE_LEFT_POSITION = Position(345, 0, 400, 0f)
            /**
             * The left eye, right eye and eyebrows hold identical values, so as data class
             * instances they compare equal with ==. The left and right braids in Hair hold
             * identical values in the same way.
             */
            val EYE_RIGHT_POSITION = Position(345, 0, 400, 0f)
            /** 脸型位置 */
            val FACE_SHAPE_POSITION = Position(0, 0, 500, 0f)
            /** 耳朵位置 */
            val EARS_POSITION = Position(950, 320, 700, 90f)
            /** 腮红位置 */
            val BLUSH_POSITION = Position(1190, 860, 300, 0f)
        }
        /**
         * Only "衣领" and "连衣裙" are mapped under "衣服", so any other clothing secondary name gets
         * DEFAULT_POSITION.
         */
        object CLOTHES{
            /** 衣领位置 */
            val COLLAR_POSITION = Position(530, 400, 700, 0f)
            /** 连衣裙位置 */
            val DRESS_POSITION = Position(280, 800, 1248, 0f)
        }
    }

    /**
     * 位置和尺寸信息数据类
     * @property x X坐标
     * @property y Y坐标
     * @property size 大小
     * @property angle 角度
     */
    data class Position(
        val x: Int,
        val y: Int,
        val size: Int,
        val angle: Float
    )
}
