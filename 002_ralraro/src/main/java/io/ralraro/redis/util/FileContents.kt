/*
 * Reads a whole text file into one string, from either a path or a File, with the path overload
 * wrapping the path in a File and delegating.
 */
package io.ralraro.redis.util

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

fun readFileContents(path: String?) = readFileContents(path?.let { File(it)})

// Lines are joined without any separator; a null file gives an empty string.
fun readFileContents(file: File?): String {
    val reader = file?.let {
        BufferedReader(FileReader(it))
    }
    val builder = StringBuilder()
    reader.use {
        while (true) {
            // A null file leaves the reader null, so the Elvis breaks on the first pass; otherwise
            // it breaks at end of input.
            val nextLine = reader?.readLine() ?: break
            builder.append(nextLine)
        }
    }
    return builder.toString()
}
