/*
 * Coordinates a texture save between observers of this ViewModel. requestSaveTexture raises
 * isSaving and emits saveTextureRequest. notifySaveResult clears isSaving and publishes the
 * outcome. All setters use setValue, so they must run on the main thread.
 */
package com.android.waling.ui.create.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CreateSharedViewModel : ViewModel() {
    
    // 保存材质请求状态
    private val _saveTextureRequest = MutableLiveData<Boolean>()
    val saveTextureRequest: LiveData<Boolean> = _saveTextureRequest
    
    // 材质保存结果
    private val _textureSaveResult = MutableLiveData<Boolean>()
    val textureSaveResult: LiveData<Boolean> = _textureSaveResult
    
    // 加载状态
    private val _isSaving = MutableLiveData<Boolean>(false)
    val isSaving: LiveData<Boolean> = _isSaving
    
    // 请求保存材质
    fun requestSaveTexture() {
        // A request made while isSaving is true is dropped, and only notifySaveResult clears that
        // flag.
        if (_isSaving.value != true) {
            _isSaving.value = true
            _saveTextureRequest.value = true
        }
    }
    
    // 重置保存请求
    fun resetSaveTextureRequest() {
        _saveTextureRequest.value = false
    }
    
    // 通知保存结果
    fun notifySaveResult(success: Boolean) {
        _isSaving.value = false
        _textureSaveResult.value = success
    }
}
