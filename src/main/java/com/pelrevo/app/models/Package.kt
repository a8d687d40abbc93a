/*
 * Plain value holder for a package's name, label, flags and update time.
 */
package com.pelrevo.app.models

data class Package(
    val packageName: String,
    val label: String,
    val system: Boolean,
    val internet: Boolean,
    val lastUpdateTime: Long
)
