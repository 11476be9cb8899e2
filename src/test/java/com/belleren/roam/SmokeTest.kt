package com.belleren.roam

import org.junit.Assert.assertEquals
import org.junit.Test

class SmokeTest : RoamTestBase() {
    @Test
    fun linkStartFix() {
        val linked = link()
        println("LINK: $linked")
        println("START: " + call("start"))
        val service = runStartedService()
        host.fix(service, 52.1, 4.3)
        await("point upload") { received { points.size } == 1 }
        println("STATUS: " + call("status"))
        println(received { requests })
        assertEquals(1, received { points.size })
    }
}
