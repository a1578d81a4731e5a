/*
 * Tests ImageChecker.checkImages together with Arguments.parse by writing real files into a
 * temporary folder and comparing the flagged file names and reasons. Images come from
 * BufferedImage, optionally filled with random pixels, and WebP files are built as a bare header.
 */
package com.sydevik.imagechecker

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.random.Random

class ImageCheckerTest {
    @TempDir
    lateinit var dir: File

    private fun image(name: String, width: Int, height: Int, noise: Boolean = false) = File(dir, name).also { file ->
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Random colours defeat compression, so a noisy file is much larger than a plain one with
        // the same dimensions.
        if (noise) for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, Random.nextInt())
        ImageIO.write(image, file.extension, file)
    }

    // A RIFF/VP8X header alone: the WebP reader measures its canvas size.
    private fun webp(name: String, width: Int, height: Int) = File(dir, name).also {
        // 30 bytes: RIFF with chunk size 22 (30 minus 8), the WEBP form and VP8X tag with payload
        // length 10, 4 bytes of flags, then width and height each stored minus one in 24 bits, a
        // 16-bit short followed by a zero high byte.
        val header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(22).put("WEBPVP8X".toByteArray()).putInt(10).putInt(0)
            .putShort((width - 1).toShort()).put(0).putShort((height - 1).toShort()).put(0)
        it.writeBytes(header.array())
    }

    // Joins the parsed arguments to the check as Main does.
    private fun check(vararg args: String): List<Pair<String, String>> {
        val arguments = Arguments.parse(*args)
        return ImageChecker.checkImages(
            images = arguments.files,
            widthRange = arguments.widthRange,
            heightRange = arguments.heightRange,
            fileSizeRange = arguments.fileSizeRange
        ).map { File(it.filePath).name to it.reason }
    }

    @Test
    fun `check flags oversized images of each kind, webp and gif last and without the webp advice`() {
        // Given in this input order, the expected list shows the check reorders the results to
        // png, then gif, then webp. ok.jpg at 100 by 100 is not flagged.
        val paths = listOf(webp("wide.webp", 1500, 20), image("tall.gif", 20, 2000), image("ok.jpg", 100, 100), image("wide.png", 2000, 20))
            .joinToString(" ")
        assertEquals(
            listOf("wide.png" to "先转为webp, 另: 宽高超标", "tall.gif" to "宽高超标", "wide.webp" to "宽高超标"),
            check("-i", paths, "-w", "16", "1000", "-h", "16", "1000", "-fs", "0", "102400")
        )
        // The default ranges pass everything, without walking them.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10)) { check("-i", paths) }.isEmpty())
    }

    @Test
    fun `size rules, and files whose dimension cannot be read are judged by size alone`() {
        val files = listOf(
            image("noisy.png", 100, 100, noise = true),
            image("noisywide.png", 2000, 20, noise = true),
            image("tiny.png", 8, 8),
            image("tinynoisy.png", 8, 8, noise = true),
            image("plain.png", 20, 20),
            File(dir, "broken.png").apply { writeBytes(ByteArray(20000)) },
            File(dir, "stub.png").apply { writeBytes(ByteArray(10)) },
        )
        assertTrue(files[3].length() >= 100 && files[4].length() < 100)
        // tiny.png is flagged only because its 8 px sides and its size both fall below the
        // minimums. tinynoisy.png reaches 100 bytes and plain.png has 20 px sides, so each misses
        // one condition and neither is flagged. broken.png's 20000 unreadable bytes exceed 10000,
        // while stub.png, under the minimum, is not flagged.
        assertEquals(
            listOf(
                "broken.png" to "先转为webp, 另: 文件大小超标",
                "noisy.png" to "先转为webp, 另: 文件大小超标",
                "noisywide.png" to "先转为webp, 另: 宽高超标且文件大小超标",
                "tiny.png" to "先转为webp, 另: 图片尺寸和文件大小过小，建议转换为Vector Drawable",
            ),
            check("-i", files.joinToString(" "), "-w", "16", "1000", "-h", "16", "1000", "-fs", "100", "10000")
        )
    }

    @Test
    fun `arguments take range values in either order and name what is wrong`() {
        // The first -i value holds two paths separated by a double space, and a further path
        // follows as its own argument. Each range pair is given maximum first.
        val arguments = Arguments.parse("-i", "a.png  b.png", "c.png", "-w", "800", "100", "-h", "9", "3", "-fs", "5", "1")
        assertEquals(listOf("a.png", "b.png", "c.png"), arguments.files.map { it.path })
        assertEquals(listOf(100..800, 3..9, 1..5), listOf(arguments.widthRange, arguments.heightRange, arguments.fileSizeRange))

        mapOf(
            arrayOf("-w", "1", "2") to "At least one path must be provided with -i",
            arrayOf("-i", "a.png", "-x") to "Unknown option: -x",
            arrayOf("-i", "a.png", "-fs", "1") to "Missing two values for -fs",
            arrayOf("-i", "a.png", "-h", "1", "x") to "Invalid integer for -h max value: 'x'",
        ).forEach { (args, message) ->
            assertEquals(message, assertThrows<IllegalArgumentException> { Arguments.parse(*args) }.message)
        }
    }
}
