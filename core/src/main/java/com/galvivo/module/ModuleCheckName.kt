package com.galvivo.module

/**
 * Module names, as they stand in a module's version info.
 */
object ModuleCheckName {
    const val hive_Analytics_Firebase = "analytics_firebase"
    const val firebase_Analytics = "firebase_analytics"
}
