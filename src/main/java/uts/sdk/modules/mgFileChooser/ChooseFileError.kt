package uts.sdk.modules.mgFileChooser

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Handed to fail; complete follows it.
 */
open class ChooseFileError (
    // 错误码，如 USER_CANCEL、FILE_TOO_LARGE
    @JsonNotNull
    open var errCode: String,
    // 错误信息
    @JsonNotNull
    open var errMsg: String
) : UTSObject()
