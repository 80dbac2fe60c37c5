/*
 * Checks AttachmentReader.read's size limit against real temporary files. An empty file and a file
 * one byte over 5 MiB each come back as failures carrying their messages, while a file of exactly
 * 5 MiB is read.
 */
package ir.ralviren.chat.ui.util

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttachmentReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each call writes a file of size bytes, every byte 7, named after its size, and reads it back
     * through a file Uri.
     */
    private fun read(size: Int) = AttachmentReader.read(
        RuntimeEnvironment.getApplication(),
        Uri.fromFile(File(folder.root, "f$size.bin").apply { writeBytes(ByteArray(size) { 7 }) }),
    )

    @Test
    fun emptyAndOverFiveMegabyteFilesFailAndTheLimitItselfIsRead() {
        assertEquals("فایل خالی است", read(0).exceptionOrNull()?.message)
        // Together with the 5,242,880-byte read below, this pins the limit between those two
        // sizes.
        assertEquals("حداکثر حجم فایل ۵ مگابایت است", read(5 * 1024 * 1024 + 1).exceptionOrNull()?.message)
        // 5,242,880 bytes encode to 6,990,508 chars on one line.
        val payload = read(5 * 1024 * 1024).getOrThrow()
        assertEquals(6_990_508, payload.data.length)
        assertEquals("f5242880.bin", payload.name)
    }
}
