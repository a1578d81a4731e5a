package com.sydevik

import com.formdev.flatlaf.FlatLightLaf
import com.sydevik.imagechecker.Arguments
import com.sydevik.imagechecker.ImageChecker
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Exits with 0 when no image is flagged. When some are, exits with 1, unless the dialog is shown
 * and the user ticks every flagged image, which exits with 0.
 */
fun main(vararg args: String) {
    val arguments = Arguments.parse(*args)
    val images = ImageChecker.checkImages(
        images = arguments.files,
        widthRange = arguments.widthRange,
        heightRange = arguments.heightRange,
        fileSizeRange = arguments.fileSizeRange)
    if (images.isNotEmpty() && arguments.showDialog) {
        SwingUtilities.invokeAndWait {
            FlatLightLaf.setup()
            showDialog(
                arguments = arguments,
                images = images,
                title = arguments.dialogTitle) { isAllChecked ->
                exitProcess(if (isAllChecked) 0 else 1)
            }
        }
        // Parks the main thread forever, so the process ends only through exitProcess in the
        // dialog callback.
        Thread.currentThread().join()
    } else {
        exitProcess(if (images.isEmpty()) 0 else 1)
    }
}
