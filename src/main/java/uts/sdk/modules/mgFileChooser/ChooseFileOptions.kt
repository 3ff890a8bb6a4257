package uts.sdk.modules.mgFileChooser

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 打开文件选择器的配置选项
open class ChooseFileOptions (
    // 最大文件大小（字节），未设置或为 0 时不限制
    open var maxSize: Number? = null,
    // 文件后缀名过滤，如 ['pdf', 'doc', 'docx', 'xls', 'xlsx']，默认允许所有普通文件
    open var extensions: UTSArray<String>? = null,
    // 是否支持多选
    open var multiple: Boolean? = null,
    // 是否复制到应用缓存目录
    open var copyToCache: Boolean? = null
) : UTSObject()
