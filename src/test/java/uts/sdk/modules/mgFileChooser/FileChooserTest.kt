/*
 * Drives chooseFile end to end through the page callbacks and an answered picker. The tests cover
 * copied results, mapping extensions to MIME types, the extras on the picker intent, each failure
 * code, and how cache copies are named. Each test gets a fresh UniActivity and temporary folder.
 * The choose helper records every callback argument in order, so a failure reads as exactly
 * [error, "complete"].
 */
package uts.sdk.modules.mgFileChooser

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import io.dcloud.uts._uA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: Activity

    @Before
    fun createUniActivity() {
        // Setting up a UniActivity makes it UTSAndroid's current activity, which chooseFile looks
        // up and which answerPicker then answers.
        activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
    }

    private fun file(name: String, content: String): File {
        val file = folder.newFile(name)
        file.writeText(content)
        return file
    }

    // Runs chooseFile; what the callbacks get lands in events, in order.
    private fun choose(options: ChooseFileOptions?, events: MutableList<Any>) {
        // success and fail both add their argument, while complete adds the marker string, so the
        // complete call stays visible after either outcome.
        chooseFile(options, { events.add(it) }, { events.add(it) }, { events.add("complete") })
    }

    // Runs chooseFile and answers the picker with the files; returns what the callbacks got.
    private fun pick(options: ChooseFileOptions?, vararg files: File): List<Any> {
        val events = ArrayList<Any>()
        choose(options, events)
        ChooseFileExample.answerPicker(activity, files.toList())
        return events
    }

    /**
     * Fails the test unless there were exactly two events, an error followed by complete; it
     * returns "code message" for comparison.
     */
    private fun failure(events: List<Any>): String {
        assertEquals(2, events.size)
        assertEquals("complete", events[1])
        val error = events[0] as ChooseFileError
        return "${error.errCode} ${error.errMsg}"
    }

    @Test
    fun pageChoosesTwoFilesCopiedToCache() {
        val pdf = file("report.pdf", "pdf bytes")
        val txt = file("notes.txt", "some notes")
        val events = ArrayList<Any?>()
        // Each call builds a separate callback object for success, fail and complete, all writing
        // into the same list.
        fun callback() = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = events.add(args.firstOrNull())
        }
        val options = ChooseFileOptionsJSONObject()
        options.extensions = _uA("pdf", "txt")
        options.multiple = true
        chooseFileByJs(options, callback(), callback(), callback())
        ChooseFileExample.answerPicker(activity, listOf(pdf, txt))

        assertEquals(2, events.size)
        // complete is invoked with no argument, so firstOrNull records null.
        assertNull(events[1])
        val files = (events[0] as ChooseFileResult).files
        assertEquals(listOf("report.pdf", "notes.txt"), files.map { it.name })
        assertEquals(listOf(".pdf", ".txt"), files.map { it.extension })
        assertEquals("application/pdf", files[0].type)
        // "pdf bytes" is 9 characters, and therefore 9 bytes.
        assertEquals(9L, files[0].size)
        assertEquals("pdf bytes", File(files[0].path!!).readText())
        assertEquals("some notes", File(files[1].path!!).readText())
        // Copies go into a mg_file_chooser folder directly under the activity's cache directory.
        assertEquals(File(activity.cacheDir, "mg_file_chooser"), File(files[1].path!!).parentFile)
    }

    @Test
    fun extensionsMapToMimeTypesAndFilterNames() {
        assertEquals(listOf("application/pdf", "text/plain"), extensionsToMimeTypes(_uA(".PDF", "txt", "exe")))
        assertEquals(listOf("*/*"), extensionsToMimeTypes(_uA("exe")))
        assertTrue(isExtensionAllowed("A.DOCX", _uA("docx")))
        assertTrue(isExtensionAllowed("a.pdf", _uA(".Pdf")))
        // Only the last suffix counts, so a.pdf.exe is judged as exe.
        assertFalse(isExtensionAllowed("a.pdf.exe", _uA("pdf")))
        assertFalse(isExtensionAllowed("README", _uA("pdf")))
        // An empty list or null allows every name, even one with no suffix.
        assertTrue(isExtensionAllowed("README", UTSArray()))
        assertTrue(isExtensionAllowed("README", null))
    }

    @Test
    fun pickerIntentCarriesTypesAndMultiple() {
        // A single MIME type goes straight into the intent's type, and EXTRA_ALLOW_MULTIPLE is
        // left out when multiple is unset.
        chooseFile(ChooseFileOptions(extensions = _uA("pdf")), null, null, null)
        var intent = ChooseFileExample.answerPicker(activity, emptyList())
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals("application/pdf", intent.type)
        assertFalse(intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))

        chooseFile(ChooseFileOptions(extensions = _uA("png", "jpg", "jpeg"), multiple = true), null, null, null)
        intent = ChooseFileExample.answerPicker(activity, emptyList())
        assertEquals("*/*", intent.type)
        assertArrayEquals(arrayOf("image/png", "image/jpeg", "image/jpeg"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test
    fun eachFailureIsFollowedByComplete() {
        // 1572864 bytes is 1.5 × 1048576, so this file is one byte over that limit; the expected
        // message still reads 1MB.
        val pdf = file("big.pdf", "x".repeat(1572865))
        assertEquals("USER_CANCEL 用户取消选择", failure(pick(null)))
        assertEquals("FILE_TYPE_NOT_ALLOWED 文件类型不允许: big.pdf", failure(pick(ChooseFileOptions(extensions = _uA("txt")), pdf)))
        assertEquals("FILE_TOO_LARGE 文件不能超过1MB", failure(pick(ChooseFileOptions(maxSize = 1572864), pdf)))
        // A limit equal to the file's length passes, so only sizes above maxSize fail.
        assertEquals(listOf(pdf.length()), (pick(ChooseFileOptions(maxSize = 1572865), pdf)[0] as ChooseFileResult).files.map { it.size.toLong() })
        val huge = folder.newFile("huge.pdf")
        // setLength makes a 3 GiB file (3 shl 30 = 3221225472 bytes), larger than an Int can hold;
        // with copyToCache false the size check is reached without any copy being made.
        RandomAccessFile(huge, "rw").use { it.setLength(3L shl 30) }
        assertEquals("FILE_TOO_LARGE 文件不能超过1MB", failure(pick(ChooseFileOptions(maxSize = 1572864, copyToCache = false), huge)))
        // This second activity registers itself and then clears UTSAndroid's current activity when
        // destroyed, leaving chooseFile with none.
        Robolectric.buildActivity(UniActivity::class.java).setup().destroy()
        val events = ArrayList<Any>()
        choose(null, events)
        assertEquals("UNKNOWN_ERROR 无法获取 Activity", failure(events))
    }

    @Test
    fun cacheCopiesNeverOverwrite() {
        val pdf = file("report.pdf", "first")
        // With copyToCache false, path stays null and only the content URI is given.
        val notCopied = (pick(ChooseFileOptions(copyToCache = false), pdf)[0] as ChooseFileResult).files[0]
        assertNull(notCopied.path)
        assertTrue(notCopied.tempFileURL.startsWith("content://"))

        // Null options still copy to the cache.
        val first = (pick(null, pdf)[0] as ChooseFileResult).files[0].path!!
        pdf.writeText("second")
        val second = (pick(null, pdf)[0] as ChooseFileResult).files[0].path!!
        assertEquals("report.pdf", File(first).name)
        // A second copy under the same name gets a _1 suffix rather than overwriting, so the first
        // copy keeps "first".
        assertEquals("report_1.pdf", File(second).name)
        assertEquals("first", File(first).readText())
        assertEquals("second", File(second).readText())
        assertEquals(setOf("report.pdf", "report_1.pdf"), File(first).parentFile.list()!!.toSet())
    }
}
