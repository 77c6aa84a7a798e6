package com.galvivo.module

/**
 * Keeps the modules that registered themselves at startup, for the SDK to use.
 */
object HiveModuleManager {
    val modules = mutableListOf<Any>()

    fun discover(module: Any) {
        modules.add(module)
    }
}
