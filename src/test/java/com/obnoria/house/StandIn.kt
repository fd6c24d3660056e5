package com.obnoria.house

import com.obnoria.standin.HouseServer

/**
 * The stand-in API server (stubs/server) for tests: started in-process once per Robolectric
 * sandbox on a free port of 127.0.0.1, and kept for the run. [start] also points the app's
 * settings (system properties) at it; call it from a `@BeforeClass`, which Robolectric runs in the
 * sandbox before it creates MyApp for the class's first test, so every MyApp reads them.
 */
object StandIn {
    val server: HouseServer by lazy { HouseServer.start(0, null) }

    @JvmStatic
    fun start(): HouseServer {
        val s = server
        System.setProperty("house.baseUrl", s.baseUrl())
        System.setProperty("house.imgUrl", s.imageUrl())
        System.setProperty("house.ossEndpoint", s.ossEndpoint())
        System.setProperty("house.updateUrl", s.updateUrl())
        System.setProperty("house.calcUrl", s.calcUrl())
        return s
    }
}
