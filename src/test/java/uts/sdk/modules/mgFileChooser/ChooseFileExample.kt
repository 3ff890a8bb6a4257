/*
 * Plays both ends of a file pick in Robolectric: chooseFileByJs runs with callbacks that print
 * what they get, and then answerPicker answers the picker request with real files from disk. The
 * files are served through a small read-only provider whose URI paths are the files' absolute
 * paths. The order matters: answerPicker takes the picker intent that chooseFile already started,
 * so it must come after it. answerPicker also registers the provider before delivering the result,
 * so the returned URIs can be resolved when the result is handled. FileChooserTest reuses
 * answerPicker for every pick.
 */
package uts.sdk.modules.mgFileChooser

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URLConnection

/**
 * The start: plays the uni-app host around chooseFileByJs, then answers the picker with the files
 * named by -Dfiles (comma-separated) as the system picker would. -Dextensions, -DmaxSize,
 * -Dmultiple and -DcopyToCache fill the options; unset ones stay null.
 */
@RunWith(RobolectricTestRunner::class)
class ChooseFileExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
        val options = ChooseFileOptionsJSONObject()
        // A comma list such as -Dextensions=pdf,txt becomes the array ["pdf", "txt"].
        System.getProperty("extensions")?.let { options.extensions = _uA(*it.split(",").toTypedArray()) }
        System.getProperty("maxSize")?.let { options.maxSize = it.toDouble() }
        System.getProperty("multiple")?.let { options.multiple = it.toBoolean() }
        System.getProperty("copyToCache")?.let { options.copyToCache = it.toBoolean() }
        chooseFileByJs(options, Printer(), Printer(), Printer())
        // With -Dfiles unset, the default "" splits to [""], and the filter empties that list, so
        // the picker is answered as cancelled.
        val files = System.getProperty("files", "").split(",").filter { it.isNotEmpty() }.map { File(it) }
        answerPicker(activity, files)
    }

    // A page's callback: prints what it is handed.
    class Printer : UTSCallback() {
        /**
         * Only the first argument is looked at; anything that is neither a result nor an error,
         * including no argument at all, prints as complete.
         */
        override fun invoke(vararg args: Any?): Any? {
            when (val arg = args.firstOrNull()) {
                is ChooseFileResult -> for (file in arg.files) {
                    println("chosen: ${file.name} size=${file.size} type=${file.type} extension=${file.extension} path=${file.path}")
                }
                is ChooseFileError -> println("fail: ${arg.errCode} ${arg.errMsg}")
                else -> println("complete")
            }
            return null
        }
    }

    // The system picker's side: serves each file on disk under content://AUTHORITY/<its path>.
    class FileDocumentProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val file = File(uri.path!!)
            // Returns the display name and byte size columns whatever projection is asked for,
            // with one row per URI.
            val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            cursor.addRow(arrayOf<Any>(file.name, file.length()))
            return cursor
        }

        /**
         * The MIME type is guessed from the file name's suffix, so report.pdf gives
         * application/pdf and an unknown suffix gives null.
         */
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)

        /**
         * The requested mode is ignored; the file is always opened read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

        /**
         * Writes are refused: insert gives null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    companion object {
        const val AUTHORITY = "ai.cymevan.mugua.example.files"

        // Prints the picker intent that chooseFile started and answers it: one file as data,
        // several as ClipData, none as RESULT_CANCELED. Returns that intent.
        fun answerPicker(activity: Activity, files: List<File>): Intent {
            // Takes the next recorded start-for-result request from the activity's shadow, so each
            // call answers one earlier chooseFile.
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            println("picker: type=${intent.type} mimeTypes=${intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList()} multiple=${intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)}")
            Robolectric.setupContentProvider(FileDocumentProvider::class.java, AUTHORITY)
            val uris = files.map { Uri.Builder().scheme("content").authority(AUTHORITY).path(it.absolutePath).build() }
            val data = Intent()
            if (uris.size == 1) {
                data.data = uris[0]
            } else if (uris.size > 1) {
                // The first URI starts the ClipData and the rest are appended in turn, so the
                // picked order is kept.
                val clip = ClipData.newRawUri("files", uris[0])
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                data.clipData = clip
            }
            // An empty list gives RESULT_CANCELED with an empty Intent; any file gives RESULT_OK.
            val resultCode = if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
            // Delivers the result to the activity's onActivityResult, which UniActivity passes on
            // to every registered result callback.
            shadowOf(activity).receiveResult(intent, resultCode, data)
            return intent
        }
    }
}
