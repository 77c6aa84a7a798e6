package com.galvivo.core

/**
 * Values of the app that the providers send with their events; set by the app.
 */
object Configuration {
    var serverId: String = ""
    var hiveCountry: String = ""
    var appId: String = ""
}
