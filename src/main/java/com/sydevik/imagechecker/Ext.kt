package com.sydevik.imagechecker

/**
 * ANSI escape codes colour the line and then reset, so later output keeps the default colour.
 */
fun printlnGood(any: Any?) {
    println("\u001B[32m${any?.toString()}\u001B[0m")
}

fun printlnInfo(any: Any?) {
    println("\u001B[34m${any?.toString()}\u001B[0m")
}

fun printlnWarn(any: Any?) {
    println("\u001B[33m${any?.toString()}\u001B[0m")
}

fun printlnError(any: Any?) {
    println("\u001B[31m${any?.toString()}\u001B[0m")
}

fun formatFileSize(sizeInBytes: Long): String {
    if (sizeInBytes < 0) return "Invalid size"

    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    var size = sizeInBytes.toDouble()
    var unitIndex = 0

    // Stops at EB so the index stays in bounds. For example, 1536 gives "1.50 KB".
    while (size >= 1024 && unitIndex < units.size - 1) {
        size /= 1024.0
        unitIndex++
    }

    return String.format("%.2f %s", size, units[unitIndex])
}

/**
 * Bounds of a range without walking it; like the Iterable min()/max() they stand for, both throw
 * on an empty range.
 */
fun IntRange.min(): Int = if (isEmpty()) throw NoSuchElementException() else first

fun IntRange.max(): Int = if (isEmpty()) throw NoSuchElementException() else last
