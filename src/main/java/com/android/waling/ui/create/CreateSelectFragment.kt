/*
 * Lets the user pick part images by category, paints them onto a bitmap copy of a model texture,
 * and pushes each result to the Live2D renderer. onCreate copies the bundled texture into internal
 * storage and loads it asynchronously into currentTextureBitmap, which every later edit reads and
 * replaces. Tab clicks set the primary and secondary category, list that category's asset images
 * into the adapter, and record a default 0.png selection. A tapped image is loaded with Glide; the
 * previous image of the same category is erased, the new one is overlaid, and the bitmap is
 * uploaded and bound on the GL thread. A save request from the shared ViewModel writes the current
 * bitmap back to the copied file.
 */
package com.android.waling.ui.create

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.waling.R
import com.android.waling.l2d.LAppTextureManager
import com.android.waling.ui.create.viewmodel.CreateSharedViewModel
import com.android.waling.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Holds the edited texture and the per-category selections for the whole fragment lifetime; views
 * are bound in onViewCreated, but the texture file and save observer are set up earlier in
 * onCreate.
 */
class CreateSelectFragment : Fragment() {

    private val TAG = "CreateSelectFragment"
    /**
     * Cleared while a texture upload or erase is in flight; the adapter's item and cancel
     * listeners return early while it is false.
     */
    private var isClickEnabled: Boolean = true

    /**
     * Scoped to the activity, so the save request and save result are shared with the other
     * fragments that use the same ViewModel.
     */
    private lateinit var sharedViewModel: CreateSharedViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var imageAdapter: MaterialImageAdapter

    // 颜色调整相关UI组件
    private lateinit var colorWheelButton: ImageButton
    private lateinit var slidersContainer: View
    private lateinit var hueSlider: SeekBar
    private lateinit var saturationSlider: SeekBar
    private lateinit var brightnessSlider: SeekBar
    private lateinit var hueCurrentValue: TextView
    private lateinit var saturationCurrentValue: TextView
    private lateinit var brightnessCurrentValue: TextView
    /**
     * Tracks the panel state that the colour wheel button toggles;
     * updateHueSliderToCurrentSelection does nothing while it is false.
     */
    private var isColorPanelVisible: Boolean = false

    // 纹理输出相关属性
    private lateinit var directory: File
    /**
     * Set in initTextureOutputFile to the same path that getCustomTexturePath returns, so saves
     * overwrite the file other code reads by that path.
     */
    private var outputFile: File? = null
    /**
     * The working texture: null until Glide finishes loading the copied file, then replaced by
     * each successful overlay or erase, so edits build on one another.
     */
    private var currentTextureBitmap: Bitmap? = null
    /**
     * Set in onDestroy and checked by the adapter callbacks, so clicks delivered after destruction
     * are ignored.
     */
    private var isDestroyed = false

    /**
     * One entry per category key, holding the unadjusted bitmap and its placement; this is what
     * erase uses to clear a category's area before a new image goes in.
     */
    private val selectedImages = mutableMapOf<String, SelectedImageInfo>()
    // 数据类用于存储选中图片信息
    data class SelectedImageInfo(
        val imageUrl: String,
        val bitmap: Bitmap,
        val x: Int,
        val y: Int,
        val angle: Float = 0.0f,
        val dominantHue: Float = 0.0f
    )

    // 一级标签按钮
    private lateinit var tabHair: TextView
    private lateinit var tabFace: TextView
    private lateinit var tabClothes: TextView

    // 二级标签容器
    private lateinit var secondaryTabContainer: ViewGroup
    /**
     * Hidden when a primary category has no subtypes, shown otherwise.
     */
    private lateinit var secondaryTabScroll: View

    // 当前选中的分类
    private var currentPrimaryCategory = "头发"
    /**
     * Must start as a valid subtype of the default primary category, since it forms the category
     * key before any tab is clicked.
     */
    private var currentSecondaryCategory = "刘海"

    /**
     * Starts empty; the adapter is filled later by loadImagesFromDirectory.
     */
    private var imageUrls = listOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取 ViewModel
        isDestroyed = false
        // Must run before initTextureOutputFile and the observer registration, both of which use
        // this ViewModel.
        sharedViewModel = ViewModelProvider(requireActivity()).get(CreateSharedViewModel::class.java)
        // 确保在使用前先初始化
        initTextureOutputFile()

        // 观察保存纹理请求
        observeSaveTextureRequest()
    }

    // 监听保存请求的方法
    private fun observeSaveTextureRequest() {
        // Bound to the fragment's lifecycle, so requests are only handled while the fragment is at
        // least started; only a true value triggers a save.
        sharedViewModel.saveTextureRequest.observe(this, Observer { shouldSave ->
            if (shouldSave) {
                // The synchronized block is keyed on the fragment, so two saves cannot interleave
                // their write and fsync.
                try {
                    Log.d(TAG, "收到保存纹理请求")
                    
                    // 使用同步方式保存纹理
                    val success = synchronized(this) {
                        // 保存纹理到磁盘
                        val saveResult = saveTextureToDisk()
                        
                        // 确保文件系统同步写入
                        if (saveResult && outputFile != null && outputFile!!.exists()) {
                            try {
                                // Opened in append mode so the file just written is not truncated;
                                // the stream exists only to reach its descriptor and force the
                                // written bytes to storage.
                                val fos = FileOutputStream(outputFile, true)
                                fos.fd.sync() // 强制同步到磁盘
                                fos.close()
                                
                                // 记录写入后的文件大小
                                val fileSize = outputFile?.length()
                                Log.d(TAG, "文件已同步写入磁盘: $fileSize 字节")
                                
                                // Reported as success only once the sync has completed; a failure
                                // here turns a good write into a failed save.
                                return@synchronized true
                            } catch (e: Exception) {
                                Log.e(TAG, "文件同步失败", e)
                                return@synchronized false
                            }
                        }
                        
                        // Reached when the write failed or the file is missing, so the write
                        // result is reported as it stands.
                        saveResult
                    }
                    
                    // 必须在主线程中更新同步结果和重置请求状态
                    Handler(Looper.getMainLooper()).post {
                        // Runs on a later main-loop turn after this observer returns; the result
                        // is published before the request is reset to false, so observers see the
                        // outcome first and the request does not fire again.
                        Log.d(TAG, "保存纹理结果: $success")
                        
                        // 首先通知保存结果
                        sharedViewModel.notifySaveResult(success)

                        // 然后立即重置保存请求状态，防止重复触发
                        sharedViewModel.resetSaveTextureRequest()
                    }
                } catch (e: Exception) {
                    // Any exception still produces a false result and a reset, so the request
                    // never stays pending.
                    Log.e(TAG, "保存纹理过程中发生异常", e)
                    
                    // 确保即使发生异常也要重置请求状态和通知结果
                    Handler(Looper.getMainLooper()).post {
                        sharedViewModel.notifySaveResult(false)
                        sharedViewModel.resetSaveTextureRequest()
                    }
                }
            }
        })
    }

    /**
     * getCustomTexturePath builds the path from the same two constants as initTextureOutputFile,
     * so callers outside the fragment find the file this fragment writes.
     */
    companion object {
        // 自定义纹理文件名
        private const val TEXTURE_DIR_PATH = "Epsilon_free_t01/Epsilon_free_t01.2048"
        private const val TEXTURE_FILE_NAME = "texture_00.png"

        /**
         * 获取自定义纹理的完整路径，供外部使用
         */
        fun getCustomTexturePath(context: Context): String {
            // Uses the app's private files directory, which needs no storage permission.
            val directory = File(context.filesDir, TEXTURE_DIR_PATH)
            return File(directory, TEXTURE_FILE_NAME).absolutePath
        }
    }

    /**
     * Called on every onCreate, so the asset copy overwrites any texture saved earlier at this
     * path before loading begins.
     */
    private fun initTextureOutputFile() {
        // 确保目录存在
        directory = File(requireContext().filesDir, TEXTURE_DIR_PATH)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        outputFile = File(directory, TEXTURE_FILE_NAME)

        // 从 assets 复制纹理文件
        try {
            // The asset path mirrors the directory layout under filesDir; both streams are closed
            // by use even if copying throws.
            requireContext().assets.open("$TEXTURE_DIR_PATH/$TEXTURE_FILE_NAME").use { inputStream ->
                FileOutputStream(outputFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to copy texture file from assets", e)
            // Returning here leaves currentTextureBitmap null, so every later texture change and
            // save is a no-op.
            return
        }

        // 加载原始背景纹理
        Glide.with(requireContext())
            .asBitmap()
            .load(outputFile)
            .skipMemoryCache(true) // 关键：禁止内存缓存
            .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁止磁盘缓存
            .into(object : CustomTarget<Bitmap>() {
                // Arrives asynchronously; until then, picks are dropped by applyTextureChange and
                // saves return false.
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    currentTextureBitmap = bitmap
                    Log.d(TAG, "Background texture loaded successfully")
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * Returns false when no texture has loaded, when saveBitmap returns null, or when it throws.
     */
    private fun saveTextureToDisk(): Boolean {
        if (currentTextureBitmap == null) {
            return false
        }

        return try {
            // 确保处理 null 安全
            val bitmap = currentTextureBitmap ?: return false
            val imageUtils = ImageUtils()
            // outputFile is non-null here because currentTextureBitmap is only set after
            // initTextureOutputFile has assigned it.
            val resultPath = imageUtils.saveBitmap(bitmap, outputFile!!.absolutePath)
            resultPath != null
        } catch (e: Exception) {
            Log.e(TAG, "保存纹理到磁盘失败", e)
            false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are bound in onViewCreated rather than here.
        return inflater.inflate(R.layout.fragment_create_select_fragment, container, false)
    }

    /**
     * Binds views, hides the colour panel, builds the four-column grid, then selects the hair tab,
     * which picks its first subtype and loads its images.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化组件引用
        recyclerView = view.findViewById(R.id.material_recycler)
        tabHair = view.findViewById(R.id.tab_hair)
        tabFace = view.findViewById(R.id.tab_face)
        tabClothes = view.findViewById(R.id.tab_clothes)
        secondaryTabContainer = view.findViewById(R.id.secondary_tab_container)
        secondaryTabScroll = view.findViewById(R.id.secondary_tab_scroll)

        // 初始化颜色调整UI组件
        colorWheelButton = view.findViewById(R.id.color_wheel_button)

        // 获取颜色调整面板（父容器）
        val colorAdjustmentPanel = view.findViewById<View>(R.id.color_adjustment_panel)

        // 获取滑块容器
        slidersContainer = colorAdjustmentPanel.findViewById(R.id.sliders_container)

        // 初始化滑块和值显示
        hueSlider = colorAdjustmentPanel.findViewById(R.id.hue_slider)
        saturationSlider = colorAdjustmentPanel.findViewById(R.id.saturation_slider)
        brightnessSlider = colorAdjustmentPanel.findViewById(R.id.brightness_slider)
        hueCurrentValue = colorAdjustmentPanel.findViewById(R.id.hue_current_value)
        saturationCurrentValue = colorAdjustmentPanel.findViewById(R.id.saturation_current_value)
        brightnessCurrentValue = colorAdjustmentPanel.findViewById(R.id.brightness_current_value)

        // 处理关闭按钮
        val closeSliderButton = view.findViewById<ImageButton>(R.id.close_slider_button)
        // Safe-call because the layout may not contain this button.
        closeSliderButton?.setOnClickListener {
            hideColorAdjustmentPanel()
        }

        // 确保默认隐藏
        isColorPanelVisible = false // 确保状态正确
        // The flag and the panel visibility are set together so the colour wheel's first click
        // opens the panel.
        colorAdjustmentPanel.visibility = View.GONE // 初始隐藏整个面板

        // Sets slider ranges and listeners before the adapter exists; the listeners only read
        // selectedImages and the current category.
        setupColorAdjustment()
        // 配置 RecyclerView 使用 GridLayoutManager - 4列布局
        val layoutManager = GridLayoutManager(requireContext(), 4)
        // Four columns per row.
        recyclerView.layoutManager = layoutManager

        // 初始化适配器
        imageAdapter = MaterialImageAdapter(imageUrls.toMutableList())
        // position is only logged; the URL alone drives the texture change.
        imageAdapter.setOnItemClickListener { position, imageUrl ->
            // 检查 Fragment 是否仍然活跃
            if (isDestroyed || !isClickEnabled) return@setOnItemClickListener

            Log.d(TAG, "图片被选中: 位置=$position, URL=$imageUrl")
            applyTextureChange(imageUrl)
        }

        imageAdapter.setOnCancelClickListener {
            // 处理取消选择
            if (isDestroyed || !isClickEnabled) return@setOnCancelClickListener
            Log.d(TAG, "取消选择按钮被点击")
            handleCancelSelection()
        }

        // Attached before the tab setup, because selecting a subtype immediately replaces the
        // adapter's images.
        recyclerView.adapter = imageAdapter

        // 设置标签点击监听器
        setupPrimaryTabs()

        // 默认选中头发标签
        selectPrimaryTab(tabHair)
        // The primary category field already defaults to hair, so only the secondary tabs need
        // building here.
        updateSecondaryTabs("头发")

        // 立即加载图片
        loadImagesForCurrentSelection()
    }


    /**
     * Values are shown while dragging but applied only on release, so the texture is recomputed
     * once per gesture rather than on every step.
     */
    private fun setupColorAdjustment() {
        // 色环按钮点击事件 - 展开/隐藏滑块
        colorWheelButton.setOnClickListener {
            if (isColorPanelVisible) {
                hideColorAdjustmentPanel()
            } else {
                showColorAdjustmentPanel()
            }
        }

        // 初始化滑块值
        hueSlider.max = 359 // 0-359度
        // Progress is read as an absolute hue in degrees; saturation and brightness keep their
        // layout max, with 50 as the neutral centre.
        hueSlider.progress = 0
        saturationSlider.progress = 50
        brightnessSlider.progress = 50

        hueCurrentValue.text = "0°"
        saturationCurrentValue.text = "1.0"
        brightnessCurrentValue.text = "0.0"

        // 滑块监听器：拖动时更新显示，松开时应用调整
        hueSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val categoryKey = getCategoryKey()
                selectedImages[categoryKey]?.let { imageInfo ->
                    // 计算相对于原始色相变化的实际角度
                    val originalHue = imageInfo.dominantHue
                    val targetHue = progress.toFloat()
                    
                    // 计算色相差值（考虑360度循环）
                    val deltaHue = (targetHue - originalHue + 360f) % 360f
                    
                    // 格式化显示：绝对值(相对变化)
                    val relativeHue = if (deltaHue > 180f) deltaHue - 360f else deltaHue
                    // Shows the absolute hue and its signed shift from the image's dominant hue;
                    // for example, dominant hue 30 and progress 350 give (350 - 30 + 360) % 360 =
                    // 320, folded to -40, shown as "350" over "(-40)".
                    hueCurrentValue.text = String.format(Locale.getDefault(), "%d\n(%+d)", progress, relativeHue.toInt())
                } ?: run {
                    // 没有选中图片时的默认显示
                    hueCurrentValue.text = String.format(Locale.getDefault(), "%d", progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 不做任何处理
            }

            // Applies on release only; if the current category has no selection,
            // applyColorAdjustments returns without changing anything.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 触点松开时应用颜色调整
                applyColorAdjustments()
            }
        })

        saturationSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress to a saturation factor: 50 gives 1.0, 0 gives 0.0, 25 gives 0.5.
                val value = progress / 50.0f
                saturationCurrentValue.text = String.format(Locale.getDefault(), "%.1f", value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 不做任何处理
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 触点松开时应用颜色调整
                applyColorAdjustments()
            }
        })

        brightnessSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Centres brightness at 50: progress 50 gives 0.0, 0 gives -1.0, 75 gives 0.5.
                val value = (progress - 50) / 50.0f
                brightnessCurrentValue.text = String.format(Locale.getDefault(), "%.1f", value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 不做任何处理
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 触点松开时应用颜色调整
                applyColorAdjustments()
            }
        })
    }

    /**
     * Recolours the current category's stored image from the three sliders and pushes it through
     * the normal replace path; the stored entry keeps the unadjusted bitmap.
     */
    private fun applyColorAdjustments() {
        val categoryKey = getCategoryKey()
        val imageInfo = selectedImages[categoryKey] ?: return

        val targetHue = hueSlider.progress.toFloat()
        // Kotlin's float % keeps the sign of the dividend, so with hues in 0..360 the rotation
        // lands in (-360, 0]; for example, original 30 and target 90 give (30 - 90 - 360) % 360 =
        // -60.
        val originalHue = imageInfo.dominantHue
        
        // 计算从原始色相到目标色相的旋转角度（限制在360度范围内）
        val hueRotation = (originalHue - targetHue - 360f) % 360f
        val saturation = saturationSlider.progress / 50.0f
        val brightness = (brightnessSlider.progress - 50) / 50.0f

        // Starts each time from the stored original bitmap, so repeated adjustments do not
        // compound.
        val imageUtils = ImageUtils()
        // 使用原始图片进行颜色调整，避免累积效果
        val adjustedBitmap = imageUtils.adjustHSL(imageInfo.bitmap, hueRotation, saturation, brightness)

        // 使用调整后的图片更新纹理
        applyTextureChange(categoryKey, MaterialPositionConstants.getPositionForCategory(
            currentPrimaryCategory, currentSecondaryCategory), adjustedBitmap)
    }

    /**
     * 换图专用方法：先擦除原图区域，再叠加新图（一气呵成）
     */
    private fun changeTextureWithEraseAndOverlay(
        oldOverlayImage: ImageUtils.OverlayImage,
        newOverlayImage: ImageUtils.OverlayImage,
        baseBitmap: Bitmap
    ) {
        // Erases the old image's area first and overlays the new image only if the erase produced
        // a bitmap; a null result or an exception leaves the texture unchanged.
        try {
            // 1. 擦除原图区域并叠加新图
            val imageUtils = ImageUtils()
            val processedBitmap = imageUtils.eraseWithOverlay(
                baseBitmap,
                oldOverlayImage
            )

            // The erased bitmap becomes the base for the overlay; currentTextureBitmap is only
            // replaced after the overlay succeeds.
            if (processedBitmap != null) {
                overlayNewAndRefreshTexture(processedBitmap, newOverlayImage)
            } else {
                Log.e(TAG, "擦除原图失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理图片时出错", e)
        }
    }

    /**
     * 叠加新图并刷新纹理
     */
    private fun overlayNewAndRefreshTexture(
        baseBitmap: Bitmap,
        newOverlayImage: ImageUtils.OverlayImage
    ) {
        // 叠加新图
        val imageUtils = ImageUtils()
        // A null result leaves currentTextureBitmap and the model untouched.
        val finalBitmap = imageUtils.overlayImage(baseBitmap, newOverlayImage)

        // The new bitmap is stored before the upload, so the next edit builds on it even while the
        // GL upload is still pending.
        if (finalBitmap != null) {
            // 更新纹理
            currentTextureBitmap = finalBitmap
            Log.d(TAG, "图片处理成功：先擦除后叠加")

            // 重新加载模型和纹理
            reloadLive2DModelTexture(finalBitmap)
        } else {
            Log.e(TAG, "新图片叠加失败")
        }
    }

    /**
     * Resolves the tapped URL to a bitmap and records it as the category's selection once the
     * texture has been changed.
     */
    private fun applyTextureChange(imageUrl: String) {
        // 保存选中图片的地址和位置信息
        // Taken at the tap, since the tab can change before the image has loaded.
        val categoryKey = getCategoryKey()
        val position = MaterialPositionConstants.getPositionForCategory(
            currentPrimaryCategory, currentSecondaryCategory
        )
        // Caching is disabled, so each tap decodes the asset again and yields a separate bitmap.
        Glide.with(requireContext())
            .asBitmap()
            .load(imageUrl)
            .skipMemoryCache(true) // 关键：禁止内存缓存
            .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁止磁盘缓存
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    selectedBitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // 计算图片的主色调
                    val imageUtils = ImageUtils()
                    // This hue is stored for the slider display and colour rotation; the
                    // three-argument overload computes its own copy for the overlay.
                    val dominantHue = imageUtils.calculateDominantHue(selectedBitmap)

                    // Must run before the map entry is replaced: the overload looks up the old
                    // entry for this key to erase it, and writing first would make it erase the
                    // new image instead.
                    applyTextureChange(categoryKey, position, selectedBitmap)

                    // 保存到新结构中（包括主色调信息）
                    selectedImages[categoryKey] = SelectedImageInfo(
                        imageUrl = imageUrl,
                        bitmap = selectedBitmap,
                        x = position.x,
                        y = position.y,
                        angle = position.angle,
                        dominantHue = dominantHue
                    )
                    // 选择图片后更新色相滑块显示
                    updateHueSliderToCurrentSelection()
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    // 提供分类键的方法
    private fun getCategoryKey(): String {
        // Every map lookup goes through this, so a category pair always resolves to the same key.
        return SelectCategoryConstants.buildCategoryKey(
            currentPrimaryCategory, currentSecondaryCategory
        )
    }

    /**
     * 应用纹理变化（包括擦除和叠加）
     */
    private fun applyTextureChange(
        categoryKey: String,
        position: MaterialPositionConstants.Position,
        selectedBitmap: Bitmap
    ) {
        // Returns without any change if the base texture has not finished loading.
        val baseBitmap = currentTextureBitmap ?: return

        // 计算新图片的主色调
        val imageUtils = ImageUtils()
        // Computed again here because the selection record is written only after this call
        // returns.
        val newImageDominantHue = imageUtils.calculateDominantHue(selectedBitmap)

        // 创建新图片的OverlayImage对象
        val newOverlayImage = ImageUtils.OverlayImage(
            selectedBitmap,
            position.x,
            position.y,
            position.angle,
            newImageDominantHue
        )

        // 检查当前分类是否已经有选中图片
        // 如果有，需要先清除旧图片的占位
        if (selectedImages.containsKey(categoryKey)) {
            // The non-null assertion relies on the containsKey check above, with no other writer
            // in between on the main thread.
            val oldImageInfo = selectedImages[categoryKey]!!

            // 创建旧图片的OverlayImage对象
            val oldOverlayImage = ImageUtils.OverlayImage(
                oldImageInfo.bitmap,
                oldImageInfo.x,
                oldImageInfo.y,
                oldImageInfo.angle,
                oldImageInfo.dominantHue
            )

            // 使用换图专用方法：先擦除原图区域，再叠加新图
            changeTextureWithEraseAndOverlay(oldOverlayImage, newOverlayImage, baseBitmap)
        } else {
            // 如果当前分类没有选过图片，直接叠加
            overlayNewAndRefreshTexture(baseBitmap, newOverlayImage)
        }
    }

    // 设置一级标签（头发、脸、衣服）
    private fun setupPrimaryTabs() {
        // Each primary tab updates the category before rebuilding the secondary tabs, because the
        // rebuild picks the first subtype and loads images for the pair.
        tabHair.setOnClickListener {
            selectPrimaryTab(tabHair)
            currentPrimaryCategory = "头发"
            updateSecondaryTabs("头发")
            // 切换分类后更新色相滑块显示
            updateHueSliderToCurrentSelection()
        }

        tabFace.setOnClickListener {
            selectPrimaryTab(tabFace)
            currentPrimaryCategory = "脸"
            updateSecondaryTabs("脸")
            // 切换分类后更新色相滑块显示
            updateHueSliderToCurrentSelection()
        }

        tabClothes.setOnClickListener {
            selectPrimaryTab(tabClothes)
            currentPrimaryCategory = "衣服"
            updateSecondaryTabs("衣服")
            // 切换分类后更新色相滑块显示
            updateHueSliderToCurrentSelection()
        }
    }

    /**
     * Resets all three tabs before highlighting one, so exactly one shows as selected.
     */
    private fun selectPrimaryTab(selectedTab: TextView) {
        // 重置所有标签状态
        tabHair.isSelected = false
        tabHair.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.secondary_text
            )
        )
        tabFace.isSelected = false
        tabFace.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.secondary_text
            )
        )
        tabClothes.isSelected = false
        tabClothes.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.secondary_text
            )
        )

        // 设置选中标签状态
        selectedTab.isSelected = true
        selectedTab.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.pink_highlight
            )
        )
    }

    // 根据一级分类更新二级标签
    private fun updateSecondaryTabs(primaryCategory: String) {
        // Old tabs are removed first, so a category with no subtypes leaves the container empty.
        secondaryTabContainer.removeAllViews()
        val subtypes = SelectCategoryConstants.getSubtypesFor(primaryCategory)

        // With no subtypes, currentSecondaryCategory keeps its previous value.
        if (subtypes == null) {
            secondaryTabScroll.visibility = View.GONE
            return
        } else {
            secondaryTabScroll.visibility = View.VISIBLE
        }

        // 设置weightSum为标签数量，确保每个标签均分空间
        val tabCount = subtypes.size
        (secondaryTabContainer as? LinearLayout)?.weightSum = tabCount.toFloat()

        // Only the first subtype is auto-selected; with three subtypes the weight sum is 3 and
        // each tab, having weight 1 and zero width, gets a third of the row.
        var isFirst = true
        subtypes.forEach { (name, _) ->
            val tab = createSecondaryTab(name)

            // 设置点击监听器
            tab.setOnClickListener {
                // 重置所有二级标签状态
                for (i in 0 until secondaryTabContainer.childCount) {
                    // The cast holds because only views built by createSecondaryTab are added to
                    // this container.
                    val child = secondaryTabContainer.getChildAt(i) as TextView
                    child.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.secondary_text
                        )
                    )
                    child.isSelected = false
                }

                // 设置选中标签状态
                tab.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.pink_highlight
                    )
                )
                tab.isSelected = true
                currentSecondaryCategory = name
                loadImagesForCurrentSelection()
                // 切换二级分类后更新色相滑块显示
                updateHueSliderToCurrentSelection()
            }

            // Selecting the first tab sets the secondary category and loads its images while the
            // tabs are still being added.
            if (isFirst) {
                tab.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.pink_highlight
                    )
                )
                tab.isSelected = true
                currentSecondaryCategory = name
                loadImagesForCurrentSelection()
                isFirst = false
            }

            // Added after the listener is set, so each tab keeps its place in the subtype order.
            secondaryTabContainer.addView(tab)
        }
    }

    private fun createSecondaryTab(label: String): TextView {
        // Zero width with weight 1 makes tabs share the row equally; the theme's selectable
        // background gives press feedback.
        return TextView(context).apply {
            text = label
            textSize = 12f
            gravity = android.view.Gravity.CENTER

            // 设置LayoutParams，确保每个标签均分空间
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )

            // Resolves the theme attribute to a resource id that setBackgroundResource can use.
            val outValue = TypedValue()
            requireContext().theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                outValue, true
            )
            setBackgroundResource(outValue.resourceId)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.secondary_text
                )
            )
        }
    }

    // 加载当前分类的图片
    private fun loadImagesForCurrentSelection() {
        // A null directory leaves the adapter showing the previous category's images.
        val directory = SelectCategoryConstants.getDirectoryPath(
            currentPrimaryCategory, currentSecondaryCategory
        )
        // The cancel option below is updated either way, so it always matches the current
        // category.
        if (directory != null) {
            loadImagesFromDirectory(directory)
        }

        // 重要：在加载新图片后，立即更新取消选项状态
        updateCancelOption()
    }

    /**
     * Lists the category's asset folder, fills the grid, and records a default selection for
     * categories that have none yet.
     */
    private fun loadImagesFromDirectory(directory: String) {
        Log.d(TAG, "尝试从目录加载图片: $directory")

        try {
            val assetManager = requireContext().assets

            try {
                // A null listing is treated as empty.
                val files = assetManager.list(directory) ?: emptyArray()
                Log.d(TAG, "在 $directory 中找到 ${files.size} 张图片")

                if (files.isNotEmpty()) {
                    // 更新列表
                    val imagePaths = files.map { "file:///android_asset/$directory/$it" }
                    // 直接更新数据，不显示加载动画
                    imageAdapter.replaceImages(imagePaths)

                    // 根据预设坐标信息，主动选择0.png
                    val categoryKey = SelectCategoryConstants.buildCategoryKey(
                        currentPrimaryCategory, currentSecondaryCategory
                    )

                    // 只有在还没有选择图片时才设置默认选择
                    if (!selectedImages.containsKey(categoryKey)) {
                        // Skipped when the category already has a selection, so returning to a tab
                        // keeps the user's earlier pick.
                        setDefaultSelect(selectedImages, categoryKey, imagePaths)
                    }
                } else {
                    // 处理空目录情况
                    Log.w(TAG, "Assets目录为空: $directory")
                    // An empty folder clears the grid instead of leaving the previous category's
                    // images.
                    imageAdapter.clearImages()
                }

            } catch (e: IOException) {
                Log.e(TAG, "无法读取assets目录: $directory", e)
            }
        } catch (e: Exception) {
            // The outer catch covers failures outside the listing itself, such as requireContext
            // when the fragment is detached.
            Log.e(TAG, "加载Assets图片失败", e)
        }
    }

    /**
     * 设置默认选择0.png
     */
    private fun setDefaultSelect(
        selectedImages: MutableMap<String, SelectedImageInfo>,
        categoryKey: String,
        imagePaths: List<String>
    ) {
        // 查找以0.png结尾的图片
        val defaultImagePath = imagePaths.find { it.endsWith("/0.png") }
        // Only records 0.png as the category's selection and leaves the texture alone, so the next
        // pick in this category erases 0.png's area before overlaying.
        if (defaultImagePath != null) {
            // 加载图片并设置到selectedImages中
            Glide.with(requireContext())
                .asBitmap()
                .load(defaultImagePath)
                .skipMemoryCache(true) // 关键：禁止内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁止磁盘缓存
                .into(object : CustomTarget<Bitmap>() {
                    // Position is read when the load finishes, from the category fields as they
                    // are at that moment.
                    override fun onResourceReady(
                        selectedBitmap: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // 获取预设坐标信息
                        val position = MaterialPositionConstants.getPositionForCategory(
                            currentPrimaryCategory, currentSecondaryCategory
                        )
                        
                        // 计算图片的主色调
                        val imageUtils = ImageUtils()
                        val dominantHue = imageUtils.calculateDominantHue(selectedBitmap)

                        // 保存默认选中的图片信息（包括主色调）
                        selectedImages[categoryKey] = SelectedImageInfo(
                            imageUrl = defaultImagePath,
                            bitmap = selectedBitmap,
                            x = position.x,
                            y = position.y,
                            angle = position.angle,
                            dominantHue = dominantHue
                        )
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }
    }

    /**
     * Uploads the bitmap on the GL thread and binds it to the model; clicks stay disabled from
     * this call until either callback runs on the UI thread.
     */
    private fun reloadLive2DModelTexture(textureBitmap: Bitmap) {
        val lAppDelegate = CreateModelFragment.lAppDelegate ?: run {
            Log.e(TAG, "LAppDelegate 实例为空，无法加载纹理")
            return
        }

        // Blocks new picks and tab changes while the upload is pending, so edits cannot overlap.
        setClickEnabled(false);

        // 使用从Bitmap加载纹理的方法
        Log.d(TAG, "开始从Bitmap加载纹理")
        // The delegate is passed along so the upload can be scheduled on its GL thread.
        lAppDelegate.textureManager.loadTextureFromBitmapOnGlThread(
            textureBitmap,
            lAppDelegate,
            object : LAppTextureManager.TextureLoadCallback {
            override fun onTextureLoaded(textureInfo: LAppTextureManager.TextureInfo) {
                // 在主线程中更新UI或模型属性
                activity?.runOnUiThread {
                    // The texture id from the upload is bound on the UI thread, as the comment
                    // above says.
                    val newTextureId = textureInfo.id
                    val model = lAppDelegate.live2DManager.getModel(0)
                    model.renderer.bindTexture(0, newTextureId)
                    Log.d(TAG, "模型纹理已成功从Bitmap更新")
                    setClickEnabled(true);
                }
            }
            // A failed load still re-enables clicks; the texture bitmap keeps the new content even
            // though the model does not show it.
            override fun onTextureLoadFailed(filePath: String, reason:String) {
                activity?.runOnUiThread {
                    Log.e(TAG, "加载纹理失败: $filePath, 原因: $reason")
                    setClickEnabled(true);
                }
            }
        })
    }
    /**
     * isClickEnabled gates the adapter callbacks, and the view enabled flags cover the tab clicks.
     */
    public fun setClickEnabled(enabled: Boolean) {
        isClickEnabled = enabled
        // 也可以在这里更新 UI 状态，比如禁用按钮的视觉效果
        recyclerView.isEnabled = enabled
        tabHair.isEnabled = enabled
        tabFace.isEnabled = enabled
        tabClothes.isEnabled = enabled
        secondaryTabContainer.isEnabled = enabled
    }


    /**
     * Some categories allow clearing their selection; the adapter shows a cancel item only for
     * those.
     */
    private fun updateCancelOption() {
        val isCancellable = SelectCategoryConstants.isCancellable(
            currentPrimaryCategory,
            currentSecondaryCategory
        )
        imageAdapter.setShowCancelOption(isCancellable)
    }
    /**
     * Does nothing when the current category has no selection, such as after an earlier cancel.
     */
    private fun handleCancelSelection() {
        val categoryKey = getCategoryKey()

        // 检查当前分类是否有选择的图片
        if (!selectedImages.containsKey(categoryKey)) {
            Log.d(TAG, "没有找到已选择的图片，无法取消")
            return
        }

        val selectedImageInfo = selectedImages[categoryKey]!!

        // 执行擦除操作并更新纹理
        eraseCategorySelection(categoryKey, selectedImageInfo)
    }

    /**
     * Erases the category's image from the texture and forgets the selection; clicks are
     * re-enabled here on every failure path, and on success by the upload callbacks.
     */
    private fun eraseCategorySelection(categoryKey: String, selectedImageInfo: SelectedImageInfo) {
        // 禁用所有点击
        setClickEnabled(false)


        try {
            // 使用ImageUtils执行擦除操作
            val imageUtils = ImageUtils()
            // Without a loaded texture nothing can be erased, so clicks are restored before
            // returning.
            val baseBitmap = currentTextureBitmap ?: run {
                setClickEnabled(true)
                return
            }

            // 创建OverlayImage对象
            val overlayImage = ImageUtils.OverlayImage(
                selectedImageInfo.bitmap,
                selectedImageInfo.x,
                selectedImageInfo.y,
                selectedImageInfo.angle,
                selectedImageInfo.dominantHue
            )

            // 执行擦除操作
            val erasedBitmap = imageUtils.eraseWithOverlay(baseBitmap, overlayImage)

            // The map entry is removed only after a successful erase, so a failed erase keeps the
            // record for a later retry.
            if (erasedBitmap != null) {
                // 更新纹理
                currentTextureBitmap = erasedBitmap

                // 从selectedImages中移除当前分类的记录
                selectedImages.remove(categoryKey)

                // reloadLive2DModelTexture disables clicks again and the upload callbacks
                // re-enable them.
                Log.d(TAG, "成功擦除分类图片: $categoryKey")
                // 重新加载模型纹理

                reloadLive2DModelTexture(erasedBitmap)


            } else {
                // On failure the texture and the selection record are left as they were.
                Log.e(TAG, "擦除图片失败")
                setClickEnabled(true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理图片擦除时出错", e)
            setClickEnabled(true)
        }
    }


    // 显示颜色调整面板
    private fun showColorAdjustmentPanel() {
        // The panel is looked up on each call; the safe call skips the change when the view is
        // gone.
        isColorPanelVisible = true

        // 显示整个颜色调整面板
        val colorAdjustmentPanel = view?.findViewById<View>(R.id.color_adjustment_panel)
        colorAdjustmentPanel?.visibility = View.VISIBLE

        colorWheelButton.isSelected = true

        // 根据当前选中图片更新色相滑块显示
        updateHueSliderToCurrentSelection()
    }

    // 隐藏颜色调整面板
    private fun hideColorAdjustmentPanel() {
        // Only hides the panel; slider values are kept for when it opens again.
        isColorPanelVisible = false

        // 隐藏整个颜色调整面板
        val colorAdjustmentPanel = view?.findViewById<View>(R.id.color_adjustment_panel)
        colorAdjustmentPanel?.visibility = View.GONE

        colorWheelButton.isSelected = false
    }

    /**
     * 根据当前选中图片更新色相滑块显示
     */
    private fun updateHueSliderToCurrentSelection() {
        // Slider sync only happens while the panel is visible; opening the panel triggers it.
        if (!isColorPanelVisible) return

        val categoryKey = getCategoryKey()
        val selectedImageInfo = selectedImages[categoryKey]

        // Moving the slider calls onProgressChanged, which writes the two-line text; the next line
        // then replaces it with the plain hue. A hue of 30.7 shows and sets 30.
        if (selectedImageInfo != null) {
            // 如果有选中图片，将滑块设置到该图片的主色调位置
            hueSlider.progress = selectedImageInfo.dominantHue.toInt()
            hueCurrentValue.text = String.format(Locale.getDefault(), "%d", selectedImageInfo.dominantHue.toInt())
        }
        // 如果没有选中图片，保持当前滑块位置不变
    }

    /**
     * Marks the fragment so adapter clicks that still arrive are ignored.
     */
    override fun onDestroy() {
        isDestroyed = true
        super.onDestroy()
    }
}
