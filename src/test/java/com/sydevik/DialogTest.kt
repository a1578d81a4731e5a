/*
 * Drives showDialog end to end on the Swing event thread. It writes three oversized images, then
 * parses and checks them as the program does. It then opens the window twice, ticks some rows and
 * closes it each time. Ticking all three rows and pressing the button must report true once, and
 * ticking two and closing the window must report false once.
 */
package com.sydevik

import com.formdev.flatlaf.FlatLightLaf
import com.sydevik.imagechecker.Arguments
import com.sydevik.imagechecker.ImageChecker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JTable
import javax.swing.SwingUtilities

// Opens a real window: runs under Xvfb (xvfb-run -a).
class DialogTest {
    @TempDir
    lateinit var dir: File

    /**
     * Collects every component beneath the container, depth first, because the table sits inside a
     * scroll pane's viewport rather than directly in the frame.
     */
    private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

    @Test
    fun `window lists the flagged images and reports whether every row was ticked`() {
        // Each image is 2000 by 20 pixels, wider than the 16..1000 width range given below, so all
        // three are flagged.
        val files = listOf("app/src/main/res/drawable/a.png", "app/src/main/res/drawable/b.jpg", "c.png").map { path ->
            File(dir, path).also { it.parentFile.mkdirs(); ImageIO.write(BufferedImage(2000, 20, BufferedImage.TYPE_INT_RGB), it.extension, it) }
        }
        val arguments = Arguments.parse("-i", files.joinToString(" "), "-w", "16", "1000", "-dialog", "true", "-title", "图片检查")
        val images = ImageChecker.checkImages(arguments.files, arguments.widthRange, arguments.heightRange, arguments.fileSizeRange)
        assertTrue(arguments.showDialog)

        fun review(ticks: Int, finish: (JFrame, JButton) -> Unit): List<Boolean> {
            val results = mutableListOf<Boolean>()
            SwingUtilities.invokeAndWait {
                FlatLightLaf.setup()
                showDialog(arguments = arguments, images = images, title = arguments.dialogTitle) { results.add(it) }
                // Looking the window up by title works on the second run because the first frame
                // was disposed and is no longer visible.
                val frame = Frame.getFrames().single { it.isVisible && it.title == "图片检查" } as JFrame
                val table = frame.all().filterIsInstance<JTable>().single()
                // The two files under a res folder are shown from app/ onward, while c.png is
                // shown by its full absolute path.
                assertEquals(
                    listOf("app/src/main/res/drawable/a.png", "app/src/main/res/drawable/b.jpg", files[2].absolutePath),
                    (0 until table.rowCount).map { table.getValueAt(it, 1) }
                )
                repeat(ticks) { table.setValueAt(true, it, 0) }
                finish(frame, frame.all().filterIsInstance<JButton>().single { it.text == "确认" })
                assertTrue(!frame.isDisplayable)
            }
            // The window is disposed inside invokeAndWait, so the callback has already run and
            // results is filled when review returns.
            return results
        }

        assertEquals(listOf(true), review(3) { _, button -> button.doClick() })
        assertEquals(listOf(false), review(2) { frame, _ -> frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) })
    }
}
