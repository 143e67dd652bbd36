/*
 * Shows a list of image URLs, optionally preceded by a fixed cancel slot at adapter position 0,
 * and reports taps back to the caller. When the cancel slot is shown, adapter positions and list
 * indexes differ by one. Binding, click handling and the range notifications in clearImages and
 * replaceImages all shift by that offset. The highlighted row is stored as an adapter position and
 * redrawn through notifyItemChanged. The list passed to the constructor is changed in place by
 * clearImages and replaceImages.
 */
package com.android.waling.ui.create

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.android.waling.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * 素材图片适配器
 */
class MaterialImageAdapter(
    private var imageUrls: MutableList<String>,
    private var showCancelOption: Boolean = false
) : RecyclerView.Adapter<MaterialImageAdapter.ImageViewHolder>() {

    /**
     * Receives the index into imageUrls, not the adapter position, together with the URL at that
     * index.
     */
    private var onItemClickListener: ((Int, String) -> Unit)? = null
    private var onCancelClickListener: (() -> Unit)? = null
    /**
     * Holds the adapter position of the highlighted row, so with the cancel slot shown the first
     * image is 1. NO_POSITION means no row is highlighted.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    
    companion object {
        private const val TAG = "MaterialImageAdapter"
        private const val CANCEL_ITEM_POSITION = 0
    }
    
    init {
        // 确保初始化时输出日志
        Log.d(TAG, "初始化适配器，图片数量: ${imageUrls.size}")
        imageUrls.forEachIndexed { index, url ->
            Log.d(TAG, "初始图片 $index: $url")
        }
    }
    
    fun setOnItemClickListener(listener: (Int, String) -> Unit) {
        onItemClickListener = listener
    }
    
    fun setOnCancelClickListener(listener: () -> Unit) {
        onCancelClickListener = listener
    }
    
    // 设置是否显示取消选项
    fun setShowCancelOption(show: Boolean) {
        if (showCancelOption != show) {
            showCancelOption = show
            // The highlight is an adapter position, so it moves with the slot. A highlighted
            // cancel slot (0) that goes becomes NO_POSITION (-1).
            if (selectedPosition != RecyclerView.NO_POSITION) selectedPosition += if (show) 1 else -1
            notifyDataSetChanged()
        }
    }
    
    // 设置高亮选中项
    private fun setSelectedPosition(position: Int) {
        // Both the old and the new row are rebound so the old one loses its selected state. For
        // example, moving the highlight from 3 to 5 refreshes rows 3 and 5.
        val oldPosition = selectedPosition
        selectedPosition = position
        
        // 更新UI
        if (oldPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldPosition)
        }
        
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition)
        }
    }

    /**
     * 清除所有图片
     */
    fun clearImages() {
        // The size is read before clear because the removal range needs it. With the cancel slot
        // shown, images sit at positions 1 to n, so three images are reported as removed starting
        // at 1 with a count of 3.
        val itemCount = imageUrls.size
        if (itemCount > 0) {
            imageUrls.clear()
            if (showCancelOption) {
                notifyItemRangeRemoved(1, itemCount) // 从位置1开始删除，保留取消按钮
                notifyItemChanged(CANCEL_ITEM_POSITION) // 更新取消按钮
            } else {
                notifyItemRangeRemoved(0, itemCount)
            }
            selectedPosition = RecyclerView.NO_POSITION
        }
    }

    /**
     * 替换全部图片（先清空，再添加新图片）
     */
    fun replaceImages(newImages: List<String>) {
        // Removal is reported before insertion, so RecyclerView sees two consistent steps.
        // Inserted images start at position 1 when the cancel slot occupies position 0.
        clearImages()
        if (newImages.isNotEmpty()) {
            imageUrls.addAll(newImages)
            if (showCancelOption) {
                notifyItemRangeInserted(1, newImages.size)
            } else {
                notifyItemRangeInserted(0, newImages.size)
            }
        }
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.materialImageView)
        val cardView: CardView = itemView.findViewById(R.id.materialImageCardView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.material_item_image, parent, false)
        return ImageViewHolder(view)
    }

    /**
     * Both kinds of row share one layout and one view type, so a recycled holder may still carry
     * the other kind's styling. Each branch therefore sets the scale type, padding and card
     * background itself.
     */
    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // 如果是取消选项（第一项）
        if (showCancelOption && position == CANCEL_ITEM_POSITION) {
            // 设置取消选项图标和背景
            holder.imageView.setImageResource(R.drawable.ic_cancel)
            holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.imageView.setPadding(64, 64, 64, 64) // 添加内边距使图标居中
            
            // 设置取消选项的背景为白色
            holder.cardView.setCardBackgroundColor(holder.itemView.context.getColor(android.R.color.white))
            
            // 动态调整高度等于宽度，形成正方形
            holder.cardView.post {
                // Runs after layout, when the card's measured width is known, and sets the height
                // equal to the width to make the card square. A width of 0 is skipped.
                val width = holder.cardView.width
                if (width > 0) {
                    val layoutParams = holder.cardView.layoutParams
                    layoutParams.height = width
                    holder.cardView.layoutParams = layoutParams
                }
            }
            
            // 设置选中状态
            holder.itemView.isSelected = position == selectedPosition
            
            // 设置点击事件
            holder.itemView.setOnClickListener {
                // The position is read at click time rather than captured at bind time, because
                // rows shift after inserts and removals.
                val pos = holder.bindingAdapterPosition
                if (pos == CANCEL_ITEM_POSITION) {
                    setSelectedPosition(pos)
                    onCancelClickListener?.invoke()
                }
            }
            
            return
        }
        
        // 处理普通图片
        val imagePosition = if (showCancelOption) position - 1 else position
        // With the cancel slot shown, position 3 maps to imageUrls[2]. A position past the end of
        // the list is logged and the holder is left unbound.
        if (imagePosition >= imageUrls.size) {
            Log.w(TAG, "索引越界: position=$position, urls.size=${imageUrls.size}")
            return
        }
        
        // 获取图片路径
        val imageUrl = imageUrls[imagePosition]
        
        // 设置选中状态
        holder.itemView.isSelected = position == selectedPosition
        
        // 动态调整高度等于宽度，形成正方形
        holder.cardView.post {
            val width = holder.cardView.width
            if (width > 0) {
                val layoutParams = holder.cardView.layoutParams
                layoutParams.height = width
                holder.cardView.layoutParams = layoutParams
            }
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                setSelectedPosition(pos)
                
                // Converts the adapter position back to a list index. For example, position 4 with
                // the cancel slot shown reports index 3.
                if (showCancelOption && pos > CANCEL_ITEM_POSITION) {
                    onItemClickListener?.invoke(pos - 1, imageUrls[pos - 1])
                } else {
                    onItemClickListener?.invoke(pos, imageUrls[pos])
                }
            }
        }
        
        // Glide skips both the memory cache and the disk cache here, so each bind fetches the
        // image again. The placeholder shows while the image loads and the error drawable shows if
        // loading fails.
        try {
            // 使用Glide加载图片
            Glide.with(holder.itemView.context)
                .load(imageUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_launcher_foreground)
                .error(R.drawable.ic_launcher_background)
                .into(holder.imageView)
            
            // 恢复图片视图的原始属性
            holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Undoes the cancel slot's 64-pixel padding and white background, in case this holder
            // last showed the cancel slot.
            holder.imageView.setPadding(0, 0, 0, 0)
            
            // 恢复卡片背景
            holder.cardView.setCardBackgroundColor(holder.itemView.context.getColor(android.R.color.transparent))
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败: $imageUrl", e)
        }
    }

    /**
     * Adds one extra row for the cancel slot when it is shown.
     */
    override fun getItemCount(): Int {
        // 如果显示取消选项，总数量为原始数量加1
        return if (showCancelOption) imageUrls.size + 1 else imageUrls.size
    }
}
