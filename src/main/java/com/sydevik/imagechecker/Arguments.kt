/*
 * Turns a command-line token list into an immutable Arguments value that drives the image check
 * and the optional dialog. parse walks the tokens with a single index: each option consumes itself
 * and its values, then the loop looks at the next unconsumed token. Any option may repeat, and the
 * last occurrence wins, except -i, whose paths accumulate. Errors surface as
 * IllegalArgumentException or NumberFormatException thrown straight out of parse. getTipText reads
 * the ranges back to build a user-facing hint.
 */
package com.sydevik.imagechecker

import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * The defaults equal parse's starting values, so an unset range accepts 0 through Int.MAX_VALUE.
 */
data class Arguments(
    val files: List<File>,
    val widthRange: IntRange = IntRange(0, Int.MAX_VALUE),
    val heightRange: IntRange = IntRange(0, Int.MAX_VALUE),
    val fileSizeRange: IntRange = IntRange(0, Int.MAX_VALUE),
    val showDialog: Boolean = false,
    val dialogTitle: String = "",
) {
    companion object {
        fun parse(vararg args: String): Arguments {
            val paths = mutableListOf<String>()
            var widthRange = IntRange(0, Int.MAX_VALUE)
            var heightRange = IntRange(0, Int.MAX_VALUE)
            var fileSizeRange = IntRange(0, Int.MAX_VALUE)

            var showDialog = false
            var dialogTitle = ""

            var i = 0
            while (i < args.size) {
                when (args[i]) {
                    "-i" -> {
                        i++
                        while (i < args.size && !args[i].startsWith("-")) {
                            // Each token is split on whitespace, so "a.png b.png" adds two paths.
                            // Collection stops at the next token beginning with "-".
                            paths.addAll(args[i].split("\\s+".toRegex()))
                            i++
                        }
                    }
                    "-w" -> {
                        i++
                        if (i + 1 >= args.size) {
                            throw IllegalArgumentException("Missing value for -w")
                        }
                        val first = parseInteger(args[i], "-w min value")
                        val second = parseInteger(args[i + 1], "-w max value")
                        // Bounds may come in either order, so -w 800 100 yields 100..800. This
                        // means parse never builds an empty range.
                        widthRange = IntRange(min(first, second), max(first, second))
                        i+=2
                    }
                    "-fs" -> {
                        i++
                        if (i + 1 >= args.size) {
                            throw IllegalArgumentException("Missing two values for -fs")
                        }
                        val first = parseInteger(args[i], "-fs (first value)")
                        val second = parseInteger(args[i + 1], "-fs (second value)")
                        fileSizeRange = IntRange(min(first, second), max(first, second))
                        i += 2
                    }
                    "-h" -> {
                        i++
                        if (i + 1 >= args.size) {
                            throw IllegalArgumentException("Missing value for -h")
                        }
                        val first = parseInteger(args[i], "-h min value")
                        val second = parseInteger(args[i + 1], "-h max value")
                        heightRange = IntRange(min(first, second), max(first, second))
                        i+=2
                    }
                    "-dialog" -> {
                        i++
                        try {
                            // toBoolean treats only a case-insensitive "true" as true, and any
                            // other value gives false but is still consumed. If no value is left,
                            // the index error is caught and printed, and the loop ends because i
                            // already equals args.size.
                            showDialog = args[i].toBoolean()
                            i++
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                    "-title" -> {
                        i++
                        if (i >= args.size) {
                            throw IllegalArgumentException("Missing value for -title")
                        }
                        dialogTitle = args[i]
                        i += 1
                    }
                    else -> {
                        // Any token not consumed as an option value lands here, including a path
                        // not preceded by -i.
                        throw IllegalArgumentException("Unknown option: ${args[i]}")
                    }
                }
            }

            // This is reached both when -i is absent and when -i is followed directly by another
            // option or by nothing.
            if (paths.isEmpty()) {
                throw IllegalArgumentException("At least one path must be provided with -i")
            }

            return Arguments(paths.map { File(it) }, widthRange, heightRange, fileSizeRange, showDialog, dialogTitle)
        }

        private fun parseInteger(value: String, context: String): Int {
            return value.toIntOrNull()
                ?: throw NumberFormatException("Invalid integer for $context: '$value'")
        }
    }

    /**
     * min() and max() are this package's IntRange extensions, which return first and last. With
     * the defaults, the size bound prints as 2.00 GB, because 2147483647 bytes is just under
     * 1024³·2.
     */
    fun getTipText(): String {
        return "非GIF类型图片，必须转为webp，合理尺寸范围: [${widthRange.min()} * ${heightRange.min()}, ${widthRange.max()} * ${heightRange.max()}], 合理文件大小范围: [${formatFileSize(fileSizeRange.min().toLong())}, ${formatFileSize(fileSizeRange.max().toLong())}]"
    }
}
