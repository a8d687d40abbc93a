package y3

/**
 * An input image's size: c and d, passed on in that order unless the image is turned.
 */
class a_2(val c: Int, val d: Int)
