/*
 * Result passed to the success callback, holding every picked file that passed the checks.
 */
package uts.sdk.modules.mgFileChooser

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ChooseFileResult (
    // 选择的文件列表
    @JsonNotNull
    open var files: UTSArray<ChooseFileItem>
) : UTSObject()
