/*
 * Drives GardCoreModule through ModuleHost the way the app's JavaScript would: synchronous
 * Functions through app.call, AsyncFunctions through callAsync awaited by AndroidSystem, which
 * delivers started services and idles the main looper while it waits. Each test gets a fresh host
 * in setUp. tearDown destroys it, stops the services and closes the EchoNode, so no tunnel or
 * socket carries over into the next test. ShadowVpnService.setPrepareResult stands for the user's
 * consent: null means VPN consent already exists, and an Intent means the consent screen still has
 * to be shown.
 */
package com.welbetro.core

import android.app.Activity
import android.content.Intent

import com.welbetro.core.stubs.AndroidSystem
import com.welbetro.core.stubs.EchoNode
import com.welbetro.core.stubs.VpnDevice

import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException

import java.io.File
import java.util.Collections

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The jobs that the app's JavaScript calls, through GardCoreModule as the Expo host joins it. */
@RunWith(RobolectricTestRunner::class)
class GardCoreModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val system = AndroidSystem()
  private val node = EchoNode()
  /**
   * Synchronized because the module can send events from the host's AsyncFunction queue thread
   * while the test thread reads the list.
   */
  private val events: MutableList<Any?> = Collections.synchronizedList(mutableListOf())
  private lateinit var app: ModuleHost

  /**
   * The endpoint is the loopback EchoNode, so the session's keepalives are answered and its
   * counters move.
   */
  private fun profile(address: String = "10.66.0.7/32") =
    """{"endpoint":"${node.endpoint()}","address":"$address","gateway":"10.66.0.1","mtu":1380,"dns":"10.66.0.1"}"""

  /**
   * The activity can be null so that NO_ACTIVITY can be reached. Only each event body's "status"
   * is kept, so the list reads like ["toggle", "up", "down"], and an event with no body adds null.
   */
  private fun newApp(activity: Activity? = this.activity) =
    ModuleHost(GardCoreModule(), application, activity).also { host -> host.onEvent = { _, body -> events += body?.get("status") } }

  /**
   * Every call goes through callAsync, because the host looks AsyncFunctions up in a separate map.
   * A failure comes back as the original exception, since await rethrows the cause.
   */
  private fun call(name: String, vararg args: Any?): Any? = system.await(app.callAsync(name, *args))

  /**
   * Any exception other than a CodedException, or none at all, fails the assertion.
   */
  private fun failure(name: String, vararg args: Any?): CodedException =
    assertThrows(CodedException::class.java) { call(name, *args) }

  @Before fun setUp() { app = newApp() }

  @After fun tearDown() {
    app.destroy()
    system.shutdown()
    node.close()
  }

  @Test fun discoveryFindsTheGardCoreEngineAndCachesIt() {
    assertEquals(true, app.call("isAvailable"))
    assertEquals("GARD Core/1", app.call("engineName"))
    assertEquals(listOf("core"), app.call("supportedKinds"))
    // find caches its result: the same instance comes back until reset, and a new one after it.
    assertSame(CoreEngines.find(), CoreEngines.find())
    val before = CoreEngines.find()
    CoreEngines.reset()
    assertNotSame(before, CoreEngines.find())
  }

  @Test fun clientKeyStaysTheSameUntilItsFileIsDamaged() {
    val key = call("clientKey")
    assertEquals(key, call("clientKey"))
    app.destroy()
    app = newApp()
    // The key survives a new host because it is kept in a file, not in the module instance.
    assertEquals(key, call("clientKey"))

    val file = File(application.filesDir, "gard_core_client.key")
    // Five bytes cannot be a key, so the next call makes a new one and rewrites the file at 32
    // bytes, the length keyPairFromPrivate accepts. 32 bytes in Base64 take 11 groups of 4
    // characters, which gives the expected 44.
    file.writeBytes(ByteArray(5))
    val renewed = call("clientKey") as Map<*, *>
    assertNotEquals(key, renewed)
    assertEquals(44, (renewed["pub"] as String).length)
    assertEquals(32, file.length())
  }

  @Test fun requestPermissionResolvesAtOnceWhenConsentExists() {
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, call("hasPermission"))
    assertEquals(true, call("requestPermission"))
    // No consent screen may be opened when consent already exists.
    assertNull(shadowOf(activity).nextStartedActivityForResult)
  }

  @Test fun requestPermissionResolvesWithTheUsersAnswer() {
    assertEquals(false, call("hasPermission"))
    // The user first cancels, which resolves false, then accepts, which resolves true. Each round
    // opens a new screen.
    for ((answer, granted) in listOf(Activity.RESULT_CANCELED to false, Activity.RESULT_OK to true)) {
      val pending = app.callAsync("requestPermission")
      val screen = system.nextScreenForResult(activity)
      assertEquals(26467, screen.requestCode)
      // A result with request code 1 must not settle the promise. Only code 26467 answers the
      // consent request.
      app.onActivityResult(activity, 1, Activity.RESULT_OK)
      assertTrue("a reply to another request is not the answer", !pending.isDone)
      app.onActivityResult(activity, screen.requestCode, answer)
      assertEquals(granted, system.await(pending))
    }
  }

  @Test fun connectRunsTheTunnelUntilDisconnect() {
    ShadowVpnService.setPrepareResult(null)
    val up = call("connect", "core", profile())
    assertEquals(mapOf("status" to "up", "interfaceAddresses" to listOf("10.66.0.7/32"), "endpoint" to node.endpoint()), up)
    assertEquals(listOf("toggle", "up"), events)
    val tun = VpnDevice.ShadowBuilder.established
    assertEquals(listOf("10.66.0.7/32"), tun.addresses)
    assertEquals(1380, tun.mtu)
    assertEquals(listOf("10.66.0.1"), tun.dnsServers)
    // The app's own package is expected to be excluded from the tunnel.
    assertEquals(listOf(application.packageName), tun.disallowedApplications)
    assertEquals(mapOf("status" to "up", "engine" to "GARD Core/1"), call("getStatus"))

    // Pongs arrive asynchronously, so the test polls up to 100 times at 50 ms, about 5 s, before
    // it asserts.
    var stats = call("getStats") as Map<*, *>
    for (i in 0 until 100) {
      if (stats["pongs"] as Long > 0) break
      Thread.sleep(50)
      stats = call("getStats") as Map<*, *>
    }
    assertTrue(stats.toString(), stats["pongs"] as Long > 0 && stats["rxBytes"] as Long > 0)
    assertTrue(stats.toString(), stats["pings"] as Long > 0 && stats["txBytes"] as Long > 0)

    assertEquals(mapOf("status" to "down"), call("disconnect"))
    // Runs the stop request that disconnect started. The service then stops itself and is
    // destroyed, which clears instance.
    system.deliverStartedServices()
    assertEquals(listOf("toggle", "up", "down"), events)
    assertNull(GardCoreVpnService.instance)
    assertEquals("down", (call("getStatus") as Map<*, *>)["status"])
  }

  @Test fun statusAndStatsWithNoServiceAreDownAndEmpty() {
    assertEquals(mapOf("status" to "down", "engine" to "GARD Core/1"), call("getStatus"))
    val stats = call("getStats") as Map<*, *>
    // With no session, pings and pongs are absent from the map rather than zero.
    assertEquals(listOf("down", 0L, 0L, null, null), listOf("status", "rxBytes", "txBytes", "pings", "pongs").map { stats[it] })
  }

  @Test fun connectRejectsWhatCannotRun() {
    ShadowVpnService.setPrepareResult(null)
    // The kind "xray" has no engine. An Intent as the prepare result then means consent is
    // missing, and neither failure leaves a service behind.
    assertEquals("NO_ENGINE", failure("connect", "xray", profile()).code)
    ShadowVpnService.setPrepareResult(Intent())
    assertEquals("VPN_PERMISSION_DENIED", failure("connect", "core", profile()).code)
    assertNull(GardCoreVpnService.instance)
  }

  @Test fun connectAfterAFailedConnectComesUp() {
    ShadowVpnService.setPrepareResult(null)
    val failed = failure("connect", "core", "not json")
    assertEquals("CORE_FAILED", failed.code)
    // The profile error's text reaches the rejection message, and the failed attempt does not
    // block the next connect.
    assertTrue(failed.message, failed.message!!.contains("profile is not a JSON object"))
    assertEquals("up", (call("connect", "core", profile()) as Map<*, *>)["status"])
  }

  @Test fun openVpnSettingsNeedsAnActivity() {
    assertEquals(true, call("openVpnSettings"))
    assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    app.destroy()
    app = newApp(activity = null)
    assertEquals("NO_ACTIVITY", failure("openVpnSettings").code)
  }

  @Test fun revocationTearsTheTunnelDown() {
    ShadowVpnService.setPrepareResult(null)
    call("connect", "core", profile())
    val service = GardCoreVpnService.instance!!
    // onRevoke runs on the test thread. The "down" event and isUp are checked at once, with no
    // await, before the stopped service is delivered and destroyed.
    service.onRevoke()
    assertTrue(!service.isUp())
    assertEquals(listOf("toggle", "up", "down"), events)
    system.deliverStartedServices()
    assertNull(GardCoreVpnService.instance)
  }
}
