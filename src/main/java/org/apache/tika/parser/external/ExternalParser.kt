package org.apache.tika.parser.external

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** The stream pumps of Tika's ExternalParser (its lambdas, not public there). */
object ExternalParser {
    /** Reads [stream] to its end, discarding it, then closes it. */
    fun drain(stream: InputStream) {
        try {
            stream.copyTo(OutputStream.nullOutputStream())
        } catch (e: IOException) {
        } finally {
            try {
                stream.close()
            } catch (e: IOException) {
            }
        }
    }

    /** Copies [stream] into [process]'s standard input. */
    fun pipe(process: Process, stream: InputStream) {
        try {
            stream.copyTo(process.outputStream)
        } catch (e: IOException) {
        }
    }
}
