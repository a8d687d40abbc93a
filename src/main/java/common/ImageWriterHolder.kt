package common

import android.media.ImageWriter
import java.util.concurrent.atomic.AtomicBoolean

/** An image writer, if any, and whether it is still in use. */
class ImageWriterHolder(val active: AtomicBoolean, val writer: ImageWriter?)
