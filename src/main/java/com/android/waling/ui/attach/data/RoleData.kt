/*
 * Builds a RoleData from a role JSON object. Only fields whose keys are present get filled; the
 * rest stay null. Nested model and texture objects become ModelData and TextureData in the same
 * way. If model or texture is present but is not a JSON object, the whole parse logs an error and
 * returns null rather than a partial result.
 */
package com.android.waling.ui.attach.data

import android.util.Log

import org.json.JSONObject

class RoleData {
    var roleId: String? = null
    var roleName: String? = null
    var roleDescription: String? = null
    var model: ModelData? = null
    var texture: TextureData? = null
    
    companion object {
        fun parseJson(data: JSONObject): RoleData? {
            return try {
                val roleData = RoleData()
                
                // has() is checked first because getString throws when the key is missing.
                if (data.has("roleId")) {
                    roleData.roleId = data.getString("roleId")
                }
                if (data.has("roleName")) {
                    roleData.roleName = data.getString("roleName")
                }
                if (data.has("roleDescription")) {
                    roleData.roleDescription = data.getString("roleDescription")
                }
                // A ModelData is attached even if the object has neither modelId nor url, and then
                // both stay null.
                if (data.has("model")) {
                    val modelJson = data.getJSONObject("model")
                    val modelData = ModelData()
                    if (modelJson.has("modelId")) {
                        modelData.modelId = modelJson.getString("modelId")
                    }
                    if (modelJson.has("url")) {
                        modelData.url = modelJson.getString("url")
                    }
                    roleData.model = modelData
                }
                // The same applies to texture: an empty texture object still yields a TextureData
                // whose url is null.
                if (data.has("texture")) {
                    val textureJson = data.getJSONObject("texture")
                    val textureData = TextureData()
                    if (textureJson.has("url")) {
                        textureData.url = textureJson.getString("url")
                    }
                    roleData.texture = textureData
                }
                
                Log.d("AttachChatFragment", "角色数据解析成功")
                roleData
            } catch (e: Exception) {
                Log.e("AttachChatFragment", "解析角色数据失败", e)
                null
            }
        }
    }
}
