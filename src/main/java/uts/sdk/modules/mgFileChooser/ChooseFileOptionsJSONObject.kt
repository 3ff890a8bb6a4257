/*
 * Holds the same four picker settings as ChooseFileOptions, as a JSON object read by
 * chooseFileByJs.
 */
package uts.sdk.modules.mgFileChooser

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class ChooseFileOptionsJSONObject : UTSJSONObject() {
    open var maxSize: Number? = null
    open var extensions: UTSArray<String>? = null
    open var multiple: Boolean? = null
    open var copyToCache: Boolean? = null
}
