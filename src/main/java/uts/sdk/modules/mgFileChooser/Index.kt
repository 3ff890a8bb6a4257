/*
 * Opens the system document picker and reports its outcome through optional success, fail and
 * complete callbacks. chooseFile stores the callbacks and options in top-level variables,
 * registers an activity-result listener, builds an ACTION_OPEN_DOCUMENT intent filtered by MIME
 * types, and starts it with REQUEST_CODE_FILE_PICKER. handleActivityResult takes and clears that
 * stored state, collects the returned URIs, checks each file's extension and size, copies it into
 * a cache subfolder unless disabled, and then reports either the first failure or the full list.
 * Only one pick can be pending at a time, because each chooseFile call overwrites the stored
 * callbacks.
 */
package uts.sdk.modules.mgFileChooser

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div

import java.io.File
import java.io.FileOutputStream

// 扩展名到MIME类型的映射
val EXT_MIME_MAP: Map<String, String> = Map(
    _uA(
        _uA(".pdf", "application/pdf"),
        _uA(".doc", "application/msword"),
        _uA(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        _uA(".xls", "application/vnd.ms-excel"),
        _uA(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        _uA(".txt", "text/plain"),
        _uA(".png", "image/png"),
        _uA(".jpg", "image/jpeg"),
        _uA(".jpeg", "image/jpeg"),
        _uA(".zip", "application/zip"),
    )
)

// 将文件后缀转换为MIME类型数组
fun extensionsToMimeTypes(extensions: UTSArray<String>): UTSArray<String> {
    // Unknown extensions are dropped: ["PDF", "md"] normalizes to ".pdf" and ".md", and only
    // ".pdf" is in the map, giving ["application/pdf"].
    val mimeTypes = UTSArray<String>()
    for (ext in extensions) {
        var normalizedExt = if (ext.startsWith(".")) ext else ".$ext"
        normalizedExt = normalizedExt.lowercase()
        val mimeType = EXT_MIME_MAP.get(normalizedExt)
        if (mimeType != null) {
            mimeTypes.push(mimeType)
        }
    }
    // With no known extension the picker shows everything; isExtensionAllowed still rejects wrong
    // files after the pick.
    if (mimeTypes.length == 0) {
        mimeTypes.push("*/*")
    }
    return mimeTypes
}

// 根据Uri获取文件信息
fun getFileInfoFromUri(resolver: ContentResolver, uri: Uri): ChooseFileItem {
    // These defaults stay when the query returns no cursor, no row or no such column, so an
    // unknown size becomes 0.
    var fileName = "unknown"
    var fileSize: Long = 0

    val cursor = resolver.query(uri, null, null, null, null)
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0) {
                // A null display name also falls back to "unknown".
                fileName = cursor.getString(nameIndex) ?: "unknown"
            }
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex >= 0) {
                fileSize = cursor.getLong(sizeIndex)
            }
        }
        cursor.close()
    }

    // 获取MIME类型
    val mimeType = resolver.getType(uri)

    // 提取文件后缀（带点号）
    val dotIndex = fileName.lastIndexOf(".")
    // dotIndex must be above 0, so a name like ".env" gets no extension; "report.v2.PDF" gets
    // ".PDF" with its case kept.
    var extension: String? = null
    if (dotIndex > 0) {
        extension = fileName.substring(dotIndex)
    }

    // tempFileURL is the content URI string; path stays null unless copyToAppCache later fills it.
    return ChooseFileItem(
        name = fileName,
        path = null,
        tempFileURL = uri.toString(),
        size = fileSize,
        type = mimeType,
        extension = extension
    )
}

// 将文件复制到应用缓存目录
fun copyToAppCache(resolver: ContentResolver, uri: Uri, fileName: String): String? {
    try {
        // A missing activity throws here and is caught below, so the function returns null.
        val activity = UTSAndroid.getUniActivity()!!
        val cacheDir = File(activity.cacheDir, "mg_file_chooser")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // 仅使用文件名的最后一段，避免目录成分
        var localName = File(fileName).name
        // Keeping only the last path segment can leave an empty name or a dot entry, which would
        // point at the folder itself.
        if (localName.isEmpty() || localName == "." || localName == "..") {
            localName = "unknown"
        }

        // 处理重名文件，添加序号
        val dotIndex = localName.lastIndexOf(".")
        // For "a.pdf", if "a.pdf" and "a_1.pdf" already exist, the loop below settles on
        // "a_2.pdf"; a name without an extension gets the counter at its end.
        var baseName = localName
        var ext = ""
        if (dotIndex > 0) {
            baseName = localName.substring(0, dotIndex)
            ext = localName.substring(dotIndex)
        }

        var targetFile = File(cacheDir, localName)
        var counter = 1
        while (targetFile.exists()) {
            targetFile = File(cacheDir, "${baseName}_$counter$ext")
            counter++
        }

        // 确认目标文件位于缓存目录内
        val basePath = cacheDir.canonicalPath + File.separator
        // Canonical paths resolve links and dot segments; a target that resolves outside the cache
        // folder is not written and null is returned.
        if (!targetFile.canonicalPath.startsWith(basePath)) {
            return null
        }

        // 复制文件
        val inputStream = resolver.openInputStream(uri) ?: return null
        // use closes both streams, also when a read or write fails.
        inputStream.use {
            FileOutputStream(targetFile).use { outputStream ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesRead: Int

                // The also block stores the read count before the comparison; -1 marks end of
                // stream.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }

                outputStream.flush()
            }
        }

        return targetFile.absolutePath
    } catch (e: Exception) {
        // Any failure while creating folders, resolving paths or copying makes the caller see
        // null.
        return null
    }
}

// 检查文件后缀是否在允许的列表中
fun isExtensionAllowed(fileName: String, allowedExtensions: UTSArray<String>?): Boolean {
    if (allowedExtensions == null || allowedExtensions.length == 0) {
        return true // 未配置则允许所有类型
    }

    val dotIndex = fileName.lastIndexOf(".")
    // Once a list is configured, a name without a dot is rejected; unlike getFileInfoFromUri, a
    // dot at index 0 still counts here.
    if (dotIndex < 0) {
        return false
    }

    // Comparison is case-insensitive on both sides: "Report.PDF" against ["pdf"] gives ".pdf" ==
    // ".pdf" and passes.
    val ext = fileName.substring(dotIndex).lowercase()
    for (allowedExt in allowedExtensions) {
        var normalizedExt = if (allowedExt.startsWith(".")) allowedExt else ".$allowedExt"
        normalizedExt = normalizedExt.lowercase()
        if (ext == normalizedExt) {
            return true
        }
    }
    return false
}

/**
 * Identifies this module's picker results; handleActivityResult ignores every other request code.
 */
val REQUEST_CODE_FILE_PICKER: Int = 20001

// 活动结果回调信息
var _successCallback: ((ChooseFileResult) -> Unit)? = null
/**
 * Set by chooseFile and cleared by handleActivityResult before any callback runs.
 */
var _failCallback: ((ChooseFileError) -> Unit)? = null
var _completeCallback: (() -> Unit)? = null
var _currentOptions: ChooseFileOptions? = null
/**
 * Kept so the next chooseFile can unregister the listener it replaces.
 */
var _activityResultCallback: ((Number, Number, Intent?) -> Unit)? = null

// 处理文件选择器返回的活动结果
fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other requests leave the pending callbacks and options untouched.
    if (requestCode != REQUEST_CODE_FILE_PICKER) {
        return
    }

    // 保存回调引用并清空全局变量
    val options = _currentOptions
    val successCb = _successCallback
    val failCb = _failCallback
    val completeCb = _completeCallback

    // Clearing before invoking means a callback that calls chooseFile again gets its new state
    // kept rather than wiped.
    _successCallback = null
    _failCallback = null
    _completeCallback = null
    _currentOptions = null

    // 用户取消选择
    if (resultCode != Activity.RESULT_OK || data == null) {
        // Any non-OK result or a missing intent is reported as a cancel; every failure path below
        // calls fail, then complete, then returns.
        if (failCb != null) {
            failCb(ChooseFileError(
                errCode = "USER_CANCEL",
                errMsg = "用户取消选择"
            ))
        }
        if (completeCb != null) {
            completeCb()
        }
        return
    }

    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        if (failCb != null) {
            failCb(ChooseFileError(
                errCode = "UNKNOWN_ERROR",
                errMsg = "无法获取 Activity"
            ))
        }
        if (completeCb != null) {
            completeCb()
        }
        return
    }
    val resolver = activity.getContentResolver()

    // 收集选择的文件URI列表
    val uris = UTSArray<Uri>()

    // 检查是单选还是多选
    val clipData = data.getClipData()
    // With multiple selection the picker returns URIs in ClipData; otherwise the single URI comes
    // in the intent's data.
    if (clipData != null) {
        // 多选模式
        for (i in 0 until clipData.getItemCount()) {
            val itemUri = clipData.getItemAt(i).getUri()
            if (itemUri != null) {
                uris.push(itemUri)
            }
        }
    } else {
        // 单选模式
        val uri = data.getData()
        if (uri != null) {
            uris.push(uri)
        }
    }

    // An OK result that carries no usable URI is reported separately from a cancel.
    if (uris.length == 0) {
        if (failCb != null) {
            failCb(ChooseFileError(
                errCode = "NO_FILE_SELECTED",
                errMsg = "未选择文件"
            ))
        }
        if (completeCb != null) {
            completeCb()
        }
        return
    }

    // 处理选择的文件
    val resultFiles = UTSArray<ChooseFileItem>()
    // A null or 0 maxSize disables the size check.
    val maxSize: Number = options?.maxSize ?: 0
    val allowedExtensions = options?.extensions
    // Only an explicit false skips copying; null and true both copy.
    val shouldCopyToCache = options?.copyToCache != false // 默认为 true

    // The first file that fails ends the whole call, so no partial list is ever delivered.
    for (uri in uris) {
        // 获取文件信息
        val fileInfo = getFileInfoFromUri(resolver!!, uri)

        // 检查文件后缀是否允许
        if (!isExtensionAllowed(fileInfo.name, allowedExtensions)) {
            if (failCb != null) {
                failCb(ChooseFileError(
                    errCode = "FILE_TYPE_NOT_ALLOWED",
                    errMsg = "文件类型不允许: ${fileInfo.name}"
                ))
            }
            if (completeCb != null) {
                completeCb()
            }
            return
        }

        // 检查文件大小
        if (maxSize > 0 && fileInfo.size > maxSize) {
            val maxSizeMB = Math.floor(maxSize / 1024 / 1024)
            if (failCb != null) {
                failCb(ChooseFileError(
                    errCode = "FILE_TOO_LARGE",
                    errMsg = "文件不能超过${maxSizeMB}MB"
                ))
            }
            if (completeCb != null) {
                completeCb()
            }
            return
        }

        // 复制到应用缓存目录
        if (shouldCopyToCache) {
            // The cache file is named after the provider's display name, with a counter added on a
            // clash.
            val cachePath = copyToAppCache(resolver, uri, fileInfo.name)
            if (cachePath == null) {
                if (failCb != null) {
                    failCb(ChooseFileError(
                        errCode = "COPY_TO_CACHE_FAILED",
                        errMsg = "复制文件到缓存目录失败: ${fileInfo.name}"
                    ))
                }
                if (completeCb != null) {
                    completeCb()
                }
                return
            }
            fileInfo.path = cachePath
        }
        resultFiles.push(fileInfo)
    }

    // 返回成功结果
    if (successCb != null) {
        // Success is reached only after every URI passed all checks.
        successCb(ChooseFileResult(files = resultFiles))
    }
    if (completeCb != null) {
        completeCb()
    }
}

// 打开文件选择器
fun chooseFile(
    options: ChooseFileOptions?,
    success: ((result: ChooseFileResult) -> Unit)?,
    fail: ((error: ChooseFileError) -> Unit)?,
    complete: (() -> Unit)?
) {
    // Without an activity the call fails at once and the stored state is left as it was.
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        if (fail != null) {
            fail(ChooseFileError(
                errCode = "UNKNOWN_ERROR",
                errMsg = "无法获取 Activity"
            ))
        }
        if (complete != null) {
            complete()
        }
        return
    }

    // 保存回调引用，用于在 ActivityResult 中使用
    _successCallback = success
    _failCallback = fail
    _completeCallback = complete
    _currentOptions = options

    // 注册 UTS 活动结果回调，先移除上次注册的，每个结果只处理一次
    _activityResultCallback?.let { UTSAndroid.offAppActivityResult(it) }
    // The listener receives Number values and casts them to Int; handleActivityResult then filters
    // by request code.
    _activityResultCallback = fun(requestCode: Number, resultCode: Number, data: Intent?) {
        handleActivityResult(requestCode as Int, resultCode as Int, data)
    }
    UTSAndroid.onAppActivityResult(_activityResultCallback!!)

    // 创建选择文件的Intent
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)

    // 设置MIME类型
    if (options?.extensions != null && options.extensions!!.length > 0) {
        val mimeTypes = extensionsToMimeTypes(options.extensions!!)
        if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0])
        } else {
            intent.setType("*/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
    } else {
        intent.setType("*/*")
    }

    // 设置是否多选
    if (options?.multiple == true) {
        // Only true enables multi-select; null or false leaves the picker single-choice.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    // 启动Activity - 结果由 onAppActivityResult 注册的回调处理
    activity.startActivityForResult(intent, REQUEST_CODE_FILE_PICKER)
}


/**
 * Copies the JSON options field by field into ChooseFileOptions and wraps each UTSCallback in a
 * Kotlin function before delegating to chooseFile.
 */
fun chooseFileByJs(
    options: ChooseFileOptionsJSONObject?,
    success: UTSCallback?,
    fail: UTSCallback?,
    complete: UTSCallback?
) {
    val optionsInput = if (options != null) ChooseFileOptions(
        maxSize = options.maxSize,
        extensions = options.extensions,
        multiple = options.multiple,
        copyToCache = options.copyToCache
    ) else null
    val successInput: ((result: ChooseFileResult) -> Unit)? = if (success == null) null else
        (if (success.fnJS != null) success.fnJS else {
            // The wrapper is cached in fnJS, so later calls with the same callback object reuse it
            // instead of building a new one.
            success.fnJS = fun(result: ChooseFileResult) {
                success.invoke(result)
            }
            success.fnJS
        }) as (result: ChooseFileResult) -> Unit
    val failInput: ((error: ChooseFileError) -> Unit)? = if (fail == null) null else
        (if (fail.fnJS != null) fail.fnJS else {
            fail.fnJS = fun(error: ChooseFileError) {
                fail.invoke(error)
            }
            fail.fnJS
        }) as (error: ChooseFileError) -> Unit
    val completeInput: (() -> Unit)? = if (complete == null) null else
        (if (complete.fnJS != null) complete.fnJS else {
            complete.fnJS = fun() {
                complete.invoke()
            }
            complete.fnJS
        }) as () -> Unit
    chooseFile(optionsInput, successInput, failInput, completeInput)
}
