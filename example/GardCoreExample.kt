package com.welbetro.core.example

import android.app.Activity

import com.welbetro.core.GardCoreModule
import com.welbetro.core.stubs.AndroidSystem
import com.welbetro.core.stubs.EchoNode
import com.welbetro.core.stubs.VpnDevice

import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The module in use, under Robolectric: the app creates GardCoreModule and calls its functions by
 * name in the order a user makes them, the user accepts the consent screen, and [AndroidSystem]
 * delivers the started service. Each call is printed with its result or error, and each event.
 * Started with `mvn -q test -Dtest=GardCoreExample`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class GardCoreExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val system = AndroidSystem()
    val node = EchoNode()
    val app = ModuleHost(GardCoreModule(), RuntimeEnvironment.getApplication(), activity)
    app.onEvent = { name, body -> println("  event $name $body") }

    fun show(call: String, result: () -> Any?) {
      try {
        println("$call -> ${result()}")
      } catch (e: CodedException) {
        println("$call -> ${e.code}: ${e.message}")
      }
    }
    fun async(name: String, vararg args: Any?) =
      show("$name(${args.joinToString()})") { system.await(app.callAsync(name, *args)) }

    show("isAvailable()") { app.call("isAvailable") }
    show("engineName()") { app.call("engineName") }
    show("supportedKinds()") { app.call("supportedKinds") }
    async("hasPermission")

    val consent = app.callAsync("requestPermission")
    val screen = system.nextScreenForResult(activity)
    println("  the user accepts the consent screen")
    ShadowVpnService.setPrepareResult(null)
    app.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK)
    show("requestPermission()") { system.await(consent) }

    async("clientKey")
    val profile = """{"endpoint":"${node.endpoint()}","address":"10.66.0.7/32",""" +
      """"gateway":"10.66.0.1","mtu":1380,"dns":"10.66.0.1,9.9.9.9"}"""
    async("connect", "core", profile)
    VpnDevice.ShadowBuilder.established?.let {
      println("  TUN: session ${it.session}, MTU ${it.mtu}, addresses ${it.addresses}, " +
        "routes ${it.routes}, DNS ${it.dnsServers}")
    }
    async("getStatus")
    Thread.sleep(1_000)
    async("getStats")
    async("disconnect")
    system.deliverStartedServices()
    async("getStatus")
    async("openVpnSettings")
    println("  opened: ${shadowOf(activity).nextStartedActivity?.action}")

    app.destroy()
    system.shutdown()
    node.close()
  }
}
