/*
 * Checks image files against width, height and byte-size ranges and returns an Issue for each file
 * that falls outside them. checkImages logs the ranges, probes for a WebP reader, then sends every
 * file through processImageFile, which reads the byte length and, via getImageDimension, the pixel
 * size of the first image. It sorts the Issues with non-ignorable files first, then by path, and
 * logs them. Issue equality depends only on the absolute path.
 */
package com.sydevik.imagechecker

import java.awt.Dimension
import java.io.File
import java.util.LinkedList

import javax.imageio.ImageIO

/**
 * 图片检查工具
 * */
object ImageChecker {

    /**
     * equals and hashCode are overridden below, so two Issues with the same path are equal even if
     * their size, dimension or reason differ.
     */
    data class Issue(
        /**
         * 文件绝对路径
         * */
        val filePath: String,
        val fileSize: Long,
        /**
         * 图片的长宽
         * */
        val dimension: Dimension?,
        val reason: String,
        val ignorable: Boolean
    ) {
        override fun toString(): String {
            return buildString {
                append("文件: $filePath | ")
                // Bytes are shown as KB with two decimals, e.g. 1536 becomes "1.50KB".
                append("大小: ${"%.2f".format(fileSize / 1024.0)}KB | ")
                // An unreadable dimension prints as 0x0 here, but as "null * null" in
                // getDimensionText.
                append("尺寸: ${dimension?.width ?: 0}x${dimension?.height ?: 0} | ")
                append("原因: $reason | ")
                append("忽略: $ignorable")
            }
        }

        /**
         * 获取文件路径，简化到从src后显示
         * */
        fun getSimplePath(): String {
            var currentFile = File(filePath)
            val pathList = LinkedList<String>()
            // Walks up until a directory named "src", a path that does not exist or the root,
            // prepending each name. For /p/app/src/main/res/a.png this gives
            // "app/src/main/res/a.png"; with no "src" above, the whole path.
            while (currentFile.exists() && currentFile.name != "src" && currentFile.parentFile != null) {
                pathList.add(0, currentFile.name)
                currentFile = currentFile.parentFile
            }
            // The loop stops on the "src" directory, a missing path or the root; that stopping
            // entry is kept, then its parent's name is added, so the module folder above src
            // appears.
            pathList.add(0, currentFile.name)
            currentFile.parentFile?.let { pathList.add(0, it.name) }
            return pathList.joinToString("/")
        }

        /**
         * 图片尺寸文本
         * */
        fun getDimensionText(): String {
            return "${dimension?.width} * ${dimension?.height}"
        }

        /**
         * 文件大小文本
         * */
        fun getFileSizeText(): String {
            return formatFileSize(fileSize)
        }

        override fun equals(other: Any?): Boolean {
            return other is Issue && other.filePath == filePath
        }

        override fun hashCode(): Int {
            return filePath.hashCode()
        }
    }

    /**
     * 检查图片资源
     * @param images 需要检查的图片
     * @param widthRange 图片宽度的合理范围
     * @param heightRange 图片高度的合理范围
     * @param fileSizeRange 图片文件大小的合理范围
     *
     * @return 待优化（尺寸或大小不合规）的图片列表
     * */
    fun checkImages(
        images: List<File>,
        widthRange: IntRange,
        heightRange: IntRange,
        fileSizeRange: IntRange
    ): List<Issue> {

        // min() and max() throw NoSuchElementException on an empty range, before any file is
        // examined.
        val minWidth = widthRange.min()
        val minHeight = heightRange.min()
        val maxWidth = widthRange.max()
        val maxHeight = heightRange.max()
        // These sizes are in bytes and are converted to KB only for the log line.
        val minFileSize = "%.2f".format(fileSizeRange.min().toDouble() / 1024)
        val maxFileSize = "%.2f".format(fileSizeRange.max().toDouble() / 1024)

        printlnGood("合理尺寸范围:[$minWidth * $minHeight, $maxWidth * $maxHeight], 合理文件大小范围:[${minFileSize}KB, ${maxFileSize}KB]")
        // The probe only logs; it does not change how files are read.
        checkWebPSupport()

        // mapNotNull drops files with no issue and files that failed. false sorts before true, so
        // files that are not webp or gif come first, then by absolute path.
        val allResults = images.mapNotNull { imageFile ->
            processImageFile(imageFile, widthRange, heightRange, fileSizeRange)
        }.sortedWith(compareBy<Issue> { it.ignorable }.thenBy { it.filePath })

        if (allResults.isNotEmpty()) {
            printlnWarn("发现${allResults.size}项可优化:")
            allResults.forEach { printlnWarn(it.toString()) }
        } else {
            printlnGood("没有可优化项")
        }
        return allResults
    }

    private fun checkWebPSupport() {
        try {
            val readers = ImageIO.getImageReadersByFormatName("WEBP")
            if (readers.hasNext()) {
                printlnGood("✓ WebP支持已启用")
            } else {
                printlnError("⚠ WebP支持未检测到")
            }
        } catch (e: Exception) {
            printlnError("⚠ WebP支持检查异常: ${e.message}")
        }
    }

    // 处理单个文件
    private fun processImageFile(
        imageFile: File,
        widthRange: IntRange,
        heightRange: IntRange,
        fileSizeRange: IntRange
    ): Issue? {
        return try {
            // File.length() returns 0 for a missing file, which then counts as too small.
            val fileSize = imageFile.length()
            val dimension = getImageDimension(imageFile)

            // 检查文件大小
            val imageFileSizeExceeded = when {
                // Bounds are inclusive: with range 0..102400, 102400 bytes passes and 102401 is
                // exceeded.
                fileSize > fileSizeRange.max() -> true
                else -> false
            }

            val fileSizeTooSmall = fileSize < fileSizeRange.min()

            // 检查尺寸（如果可获取）
            val dimensionExceeded = dimension?.let {
                it.width > widthRange.max() ||
                        it.height > heightRange.max()
            } ?: false

            val dimensionTooSmall = dimension?.let {
                it.width < widthRange.min() ||
                        it.height < heightRange.min()
            } ?: false

            // 构建原因
            val reason = when {
                // This branch is checked first and needs both small conditions. A 10x5000 file
                // below the minimum size gets this reason even if its height exceeds the maximum.
                // A file that is small on only one measure yields no Issue.
                dimensionTooSmall && fileSizeTooSmall -> {
                    "图片尺寸和文件大小过小，建议转换为Vector Drawable"
                }

                dimensionExceeded || imageFileSizeExceeded -> {
                    when {
                        dimensionExceeded && imageFileSizeExceeded -> {
                            "宽高超标且文件大小超标"
                        }

                        dimensionExceeded -> "宽高超标"
                        else -> "文件大小超标"
                    }
                }

                else -> null
            }

            reason?.let {
                // A png or jpg gets a prefix advising conversion to webp. A webp or gif keeps the
                // bare reason.
                val wholeReason = if (imageFile.ignorable) reason else "先转为webp, 另: $it"
                Issue(imageFile.absolutePath, fileSize, dimension, wholeReason, imageFile.ignorable)
            }
        } catch (e: Exception) {
            // Any exception drops the file from the results after logging it.
            printlnError("处理文件失败: ${imageFile.absolutePath} - ${e.message}")
            null
        }
    }

    /**
     * 获取图片尺寸
     * */
    private fun getImageDimension(imageFile: File): Dimension? {
        return try {
            ImageIO.createImageInputStream(imageFile).use { imageInputStream ->
                val extension = imageFile.extension.lowercase()
                // getImageReadersByFormatName gives an empty iterator when no WEBP reader is
                // registered, so a webp file then has a null dimension.
                val readers = when (extension) {
                    "webp" -> {
                        try {
                            // 尝试使用WebP阅读器
                            ImageIO.getImageReadersByFormatName("WEBP")
                        } catch (e: Exception) {
                            // 如果失败，回退到默认阅读器
                            ImageIO.getImageReaders(imageInputStream)
                        }
                    }

                    else -> ImageIO.getImageReaders(imageInputStream)
                }

                if (readers.hasNext()) {
                    // Only the first matching reader is used, and it reads the first image's size.
                    // dispose runs even if getWidth throws.
                    val reader = readers.next()
                    try {
                        reader.input = imageInputStream
                        val width = reader.getWidth(0)
                        val height = reader.getHeight(0)
                        Dimension(width, height)
                    } finally {
                        reader.dispose()
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            printlnError("获取图片尺寸失败: ${imageFile.absolutePath} - ${e.message}")
            null
        }
    }

    // 检查文件是否可以忽略
    private val File.ignorable: Boolean
        get() = extension.equals("webp", true) || extension.equals("gif", true)

}
