/*
 * Starts GardCoreVpnService directly with Robolectric's ServiceController and an ACTION_START
 * intent that carries the kind and the profile JSON. It then reads the service's lastError and
 * isUp, and the TUN that VpnDevice.ShadowBuilder recorded. Each start destroys the previous
 * controller first, so only one service runs at a time and tearDown ends the last one. The last
 * test skips the service and runs GardCoreEngine on a descriptor that is already open.
 */
package com.welbetro.core

import android.content.Intent
import android.os.ParcelFileDescriptor

import com.welbetro.core.engine.GardCoreEngine
import com.welbetro.core.stubs.EchoNode
import com.welbetro.core.stubs.VpnDevice

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** The rules by which the service raises the TUN, and the engine on a TUN that is already open. */
@RunWith(RobolectricTestRunner::class)
class GardCoreVpnServiceTest {
  /**
   * Answers every keepalive, so a session can come up.
   */
  private val node = EchoNode()
  private var controller: ServiceController<GardCoreVpnService>? = null

  private fun start(address: String = "10.66.0.7/32", mtu: Int = 1380, dns: String = "10.66.0.1"): GardCoreVpnService {
    val intent = Intent(RuntimeEnvironment.getApplication(), GardCoreVpnService::class.java)
      .setAction(GardCoreVpnService.ACTION_START)
      .putExtra(GardCoreVpnService.EXTRA_KIND, "core")
      .putExtra(
        GardCoreVpnService.EXTRA_PROFILE,
        """{"endpoint":"${node.endpoint()}","address":"$address","gateway":"10.66.0.1","mtu":$mtu,"dns":"$dns"}""",
      )
    // Destroys the previous service before a new one starts in the same test.
    controller?.destroy()
    // The start command has flags 0 and startId 1.
    controller = Robolectric.buildService(GardCoreVpnService::class.java, intent).create().startCommand(0, 1)
    return controller!!.get()
  }

  @After fun tearDown() {
    controller?.destroy()
    node.close()
  }

  @Test fun anAssignedAddressNeedsANumericMask() {
    ShadowVpnService.setPrepareResult(null)
    // A missing or non-numeric mask each has its own message. /33 is numeric but over 32, so the
    // test only looks for "Bad prefixLength" in the error.
    assertEquals("исполнитель не запустился: узел выдал адрес без маски: «10.66.0.7»", start(address = "10.66.0.7").lastError)
    assertEquals("исполнитель не запустился: узел выдал непонятную маску: «10.66.0.7/x»", start(address = "10.66.0.7/x").lastError)
    assertTrue(start(address = "10.66.0.7/33").lastError!!.contains("Bad prefixLength"))
  }

  @Test fun mtuOutOfRangeAndUnusableDnsFallBackToDefaults() {
    ShadowVpnService.setPrepareResult(null)
    assertTrue(start(mtu = 100, dns = "dns.example, 9.9.9.9,").isUp())
    assertEquals(1400, VpnDevice.ShadowBuilder.established.mtu)
    assertEquals(listOf("9.9.9.9"), VpnDevice.ShadowBuilder.established.dnsServers)
    assertTrue(start(mtu = 70000, dns = "dns.example").isUp())
    assertEquals(1400, VpnDevice.ShadowBuilder.established.mtu)
    assertEquals(listOf("1.1.1.1"), VpnDevice.ShadowBuilder.established.dnsServers)
  }

  @Test fun noTunWithoutConsent() {
    // Consent is missing here, so the service records the error and raises no TUN.
    ShadowVpnService.setPrepareResult(Intent())
    val service = start()
    assertEquals("исполнитель не запустился: система не дала поднять VPN (разрешение отозвано)", service.lastError)
    assertTrue(!service.isUp())
  }

  @Test fun engineRunsOnATunThatIsAlreadyOpen() {
    // /dev/null opened for reading and writing gives a real open descriptor, which the start stub
    // checks with VpnDevice.isOpen.
    val tun = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    val protected = mutableListOf<Int>()
    val profile = """{"endpoint":"${node.endpoint()}","address":"10.66.0.9/32"}"""
    // The protector records each descriptor it is asked to protect and accepts it only if that
    // descriptor is open. Exactly one socket, the UDP link, is expected.
    val session = GardCoreEngine().start("core", profile, tun.fd) { fd -> protected += fd; VpnDevice.isOpen(fd.toLong()) }
    assertEquals(node.endpoint(), session.endpoint)
    assertEquals(listOf("10.66.0.9/32"), session.addresses)
    assertTrue(protected.size == 1 && VpnDevice.isOpen(protected[0].toLong()))
    // The session stops before the TUN descriptor closes.
    session.stop()
    tun.close()
  }
}
