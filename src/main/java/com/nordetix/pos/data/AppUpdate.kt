/*
 * Immutable value describing an update: version code and name, title, message, APK link and forced
 * flag.
 */
package com.nordetix.pos.data

data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val title: String,
    val message: String,
    val apkUrl: String,
    val forced: Boolean
)
