package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/** Минимальная версия приложения и адрес APK (может быть относительным). */
@Serializable
data class VersionInfo(
    val min_android_version_code: Int = 0,
    val apk_url: String = "",
)
