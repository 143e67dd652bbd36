/*
 * Maps hair, face and clothes sub-part names to asset directory paths and marks which sub-parts
 * may be left unselected. Callers pass a primary category string and an optional secondary one.
 * buildCategoryKey joins them as "primary_secondary", and isCancellable checks that key against a
 * fixed list. getSubtypesFor and getDirectoryPath look up the SUBTYPES maps in the nested Hair,
 * Face and Clothes objects. Any primary string other than the three constants yields null from
 * both lookups.
 */
package com.android.waling.ui.create

class SelectCategoryConstants {
    
    companion object {
        // 中分类常量
        const val CATEGORY_HAIR = "头发"
        const val CATEGORY_FACE = "脸"
        const val CATEGORY_CLOTHES = "衣服"
        
        // 可取消状态的分类
        private val CANCELLABLE_CATEGORIES = listOf(
            CATEGORY_HAIR + "_" + Hair.SIDEBURNS_LEFT,
            CATEGORY_HAIR + "_" + Hair.SIDEBURNS_RIGHT,
            CATEGORY_HAIR + "_" + Hair.BRAIDS_LEFT,
            CATEGORY_HAIR + "_" + Hair.BRAIDS_RIGHT,
            CATEGORY_FACE + "_" + Face.BLUSH,
            CATEGORY_CLOTHES + "_" + Clothes.COLLAR
        )
        
        // 判断分类是否可取消
        fun isCancellable(primaryCategory: String, secondaryCategory: String): Boolean {
            // An empty secondary gives the bare primary as the key, which is never in the list, so
            // a whole category is not cancellable; for example, (头发, 鬓发-左) builds 头发_鬓发-左 and
            // returns true.
            return buildCategoryKey(primaryCategory, secondaryCategory) in CANCELLABLE_CATEGORIES
        }
        
        // 获取子类型映射
        fun getSubtypesFor(primaryCategory: String): Map<String, String>? {
            return when (primaryCategory) {
                CATEGORY_HAIR -> Hair.SUBTYPES
                CATEGORY_FACE -> Face.SUBTYPES
                CATEGORY_CLOTHES -> Clothes.SUBTYPES
                else -> null
            }
        }
        
        // 获取子类型对应的目录路径
        fun getDirectoryPath(primaryCategory: String, secondaryCategory: String?): String? {
            return when (primaryCategory) {
                // A null or unlisted secondary misses the map and returns null, so a path exists
                // only for entries in that category's SUBTYPES.
                CATEGORY_HAIR -> Hair.SUBTYPES[secondaryCategory]
                CATEGORY_FACE -> Face.SUBTYPES[secondaryCategory]
                CATEGORY_CLOTHES -> Clothes.SUBTYPES[secondaryCategory]
                else -> null
            }
        }
        
        // 构建分类键
        fun buildCategoryKey(primaryCategory: String, secondaryCategory: String?): String {
            // Both null and "" collapse to the primary alone, so a key never ends in a bare
            // underscore.
            return if (secondaryCategory.isNullOrEmpty()) {
                primaryCategory
            } else {
                "${primaryCategory}_${secondaryCategory}"
            }
        }
    }
    
    // 头发小分类常量
    object Hair {
        const val BANGS = "刘海"
        const val SIDEBURNS_LEFT = "鬓发-左"
        const val SIDEBURNS_RIGHT = "鬓发-右"
        const val BRAIDS_LEFT = "辫子-左"
        const val BRAIDS_RIGHT = "辫子-右"
        const val BACK = "后发"
        
        /**
         * mapOf keeps insertion order, so iteration yields BANGS, then BACK, then the sideburns
         * and braids.
         */
        val SUBTYPES = mapOf(
            BANGS to "materials/hair/bangs",
            BACK to "materials/hair/back",
            SIDEBURNS_LEFT to "materials/hair/sideburns/left",
            SIDEBURNS_RIGHT to "materials/hair/sideburns/right",
            BRAIDS_LEFT to "materials/hair/braids/left",
            BRAIDS_RIGHT to "materials/hair/braids/right"
        )
    }
    
    // 脸小分类常量
    object Face {
        const val FACE_SHAPE = "脸型"
        const val EYEBROWS = "眉毛"
        const val EYE_LEFT = "眼睛-左"
        const val EYE_RIGHT = "眼睛-右"
        const val EARS = "耳朵"
        const val BLUSH = "腮红"
        
        val SUBTYPES = mapOf(
            FACE_SHAPE to "materials/face/face_shape",
            EYEBROWS to "materials/face/eyebrows",
            EYE_LEFT to "materials/face/eye/left",
            EYE_RIGHT to "materials/face/eye/right",
            EARS to "materials/face/ears",
            BLUSH to "materials/face/blush"
        )
    }
    
    // 衣服小分类常量
    object Clothes {
        const val COLLAR = "衣领"
        const val DRESS = "连衣裙"
        
        /**
         * Only these two clothing entries resolve to a directory path.
         */
        val SUBTYPES = mapOf(
            COLLAR to "materials/clothes/collar",
            DRESS to "materials/clothes/dress"
        )
    }
}
