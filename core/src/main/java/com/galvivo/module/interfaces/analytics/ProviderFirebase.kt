package com.galvivo.module.interfaces.analytics

import com.galvivo.module.ModuleCheckName

/**
 * The Firebase Analytics provider module.
 */
interface ProviderFirebase {
    fun getHiveModuleName(): String = ModuleCheckName.hive_Analytics_Firebase
}
