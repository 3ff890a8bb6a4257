package uts.sdk.modules.mgFileChooser

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One selected file, as getFileInfoFromUri reads it from the provider.
 */
open class ChooseFileItem (
    // 文件名
    @JsonNotNull
    open var name: String,
    // 缓存目录中的路径，未复制时为 null
    open var path: String?,
    // 文件的 content URI
    @JsonNotNull
    open var tempFileURL: String,
    // 文件大小（字节）
    @JsonNotNull
    open var size: Number,
    // MIME类型
    open var type: String?,
    // 文件后缀（带点号）
    open var extension: String?
) : UTSObject()
