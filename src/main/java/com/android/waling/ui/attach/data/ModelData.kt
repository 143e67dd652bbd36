/*
 * Holds a model's id and URL. Both stay null until set.
 */
package com.android.waling.ui.attach.data

class ModelData {
    var modelId: String? = null
    var url: String? = null
}
