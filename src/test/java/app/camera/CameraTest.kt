/*
 * Exercises the camera-side builders under Robolectric: KeyBuilder both as capture-node builder
 * and as provider-based factory, and SecureStorageMigrator's output-config, processor-node,
 * edge-linking and scheduler methods. Each test builds its inputs directly from ImageCaptureConfig
 * options, shadow camera characteristics or fixed-value providers. Each then checks only the
 * objects and errors it gets back. Main-Looper work runs only when a test idles it with shadowOf,
 * so tests decide when posted work happens.
 */
package app.camera

import android.graphics.SurfaceTexture
import android.media.ImageReader
import android.os.Looper
import android.util.Size
import android.view.Surface
import app.crypto.CaptureNode
import app.crypto.KeyBuilder
import app.storage.SecureStorageMigrator
import cameracore.ImageCaptureConfig
import cameracore.ImageInputConfig
import cameracore.UseCaseConfig
import core.StillCaptureUnpacker
import imaging.MetadataImageReader
import imaging.ReadySurface
import inject.Provider
import java.util.AbstractMap
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import runtime.Dependency
import shared.Wrapper

/**
 * Robolectric supplies Android classes such as ImageReader, Looper and Log on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
  /**
   * Every capture node built from a config here uses this size.
   */
  private val size = Size(64, 48)
  /**
   * Built once, then shared by the capture-node and processor-node tests.
   */
  private val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()

  /**
   * Every config carries the still-capture unpacker plus any extra options, with input format 35;
   * z goes to KeyBuilder unchanged.
   */
  private fun node(z: Boolean = false, vararg options: Pair<String, Any?>): CaptureNode {
    val config = ImageCaptureConfig(mapOf(UseCaseConfig.CAPTURE_CONFIG_UNPACKER to StillCaptureUnpacker, *options), 35)
    return KeyBuilder(config, size, characteristics, z).second as CaptureNode
  }

  /**
   * Reads the format of the ImageReader inside a Wrapper; any other source fails the cast with
   * ClassCastException.
   */
  private fun format(source: Any?) = ((source as Wrapper).content as ImageReader).imageFormat

  @Test
  fun captureNodeReadsTheInputFormatAndClosesItsReaderWithItsSurface() {
    val config = ImageCaptureConfig(mapOf(UseCaseConfig.CAPTURE_CONFIG_UNPACKER to StillCaptureUnpacker), 35)
    val builder = KeyBuilder(config, size, characteristics, false)
    val node = builder.second as CaptureNode
    // With no capture-mode flag, the primary source is a MetadataImageReader at the config's
    // format 35, and no secondary reader is made.
    val reader = node.primaryReader!!.source as MetadataImageReader
    assertEquals(35, format(reader))
    assertNull(node.secondaryReader)
    val imageReader = reader.content as ImageReader
    // Right after configureSurfaces the reader is still open: acquiring with nothing queued
    // returns null.
    builder.configureSurfaces()
    assertNull(imageReader.acquireNextImage())
    // Only once the main Looper runs its queued work is the reader closed, so the next acquire
    // throws IllegalStateException.
    shadowOf(Looper.getMainLooper()).idle()
    assertThrows(IllegalStateException::class.java) { imageReader.acquireNextImage() }
  }

  @Test
  fun captureModeFlagAddsASecondReaderAndZUsesTheFactory() {
    // Capture-mode flag 1 gives two readers: primary at 256, secondary at 32. The input lists its
    // formats as 32 then 256 and has a secondary surface.
    val dual = node(false, ImageInputConfig.CAPTURE_MODE_FLAG to 1)
    assertEquals(256, format(dual.primaryReader!!.source))
    assertEquals(32, format(dual.secondaryReader!!.source))
    assertEquals(listOf(32, 256), dual.input!!.formats)
    assertTrue(dual.input!!.secondarySurface != null)
    // With z true the primary source is not a MetadataImageReader, yet it still reads at input
    // format 35.
    val factoryMade = node(true).primaryReader!!.source
    assertFalse(factoryMade is MetadataImageReader)
    assertEquals(35, format(factoryMade))
  }

  @Test
  fun captureNodeRefusals() {
    // A config lacking the unpacker option makes KeyBuilder throw NullPointerException.
    assertThrows(NullPointerException::class.java) {
      KeyBuilder(ImageCaptureConfig(emptyMap(), 35), size, characteristics, false)
    }
    // A reader-provider option, here a bare Any(), is refused with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException::class.java) { node(false, ImageCaptureConfig.READER_PROVIDER to Any()) }
    var offMain: Throwable? = null
    // Building on a plain thread, off the main Looper, must fail with IllegalStateException.
    // runCatching keeps the error on that thread's side, and join makes it visible before the
    // check.
    Thread { offMain = runCatching { node() }.exceptionOrNull() }.apply { start(); join() }
    assertTrue(offMain is IllegalStateException)
  }

  @Test
  fun factoryResolvesItsProvidersOnEachCall() {
    // Runs each task at once on the calling thread.
    val executor = Executor { it.run() }
    // Three lambda providers, a CaptureNode serving as a provider, and the number 9.
    val factory = KeyBuilder(Provider { executor }, Provider { Dependency() }, CaptureNode(14), Provider { Dependency() }, 9)
    // Two get() calls: first is the same executor both times, while second and third are new
    // objects each time. The providers are resolved per call, not once.
    val one = factory.get() as KeyBuilder
    val two = factory.get() as KeyBuilder
    assertSame(executor, one.first)
    assertNotSame(one.second, two.second)
    assertNotSame(one.third, two.third)
  }

  @Test
  fun outputConfigNeedsEveryField() {
    // The slot values match k0.l_2's field types in order: surface, shared surfaces, mirror mode,
    // group id, dynamic range.
    val migrator = SecureStorageMigrator()
    migrator.primary = k0.w0_2()
    migrator.secondary = listOf<Any>()
    migrator.tertiary = 1
    migrator.quaternary = 2
    migrator.collector = e0.d0_2()
    // With every slot set, the build succeeds and passes the collector through as the dynamic
    // range.
    val config = migrator.buildOutputConfig()!!
    assertSame(migrator.collector, config.dynamicRange)
    // Clearing two slots makes the build return null rather than throw. The last log entry under
    // the Checks tag names both missing properties, surface then mirrorMode.
    migrator.primary = null
    migrator.tertiary = null
    assertNull(migrator.buildOutputConfig())
    assertEquals("Missing required properties: surface mirrorMode", ShadowLog.getLogsForTag("Checks").last().msg)
  }

  @Test
  fun processorNodeHoldsItsInputs() {
    val migrator = SecureStorageMigrator()
    // The camera has id 0 and lens facing 1, and the infos map id 0 to the shared characteristics.
    migrator.primary = app.storage.b0_2()
    migrator.secondary = x.l_2("0", 1)
    migrator.tertiary = b0.i0_2()
    migrator.quaternary = y.n1_2(y.k1(mapOf("0" to characteristics)))
    migrator.collector = x.n1_2()
    // The node keeps the primary slot as its node, takes lens facing 1 from the camera and is
    // supported, since camera 0 has an info.
    val node = migrator.createProcessorNode(y.q1_2(), emptyMap<Any, Any>(), emptyMap<Any, Any>())
    assertSame(migrator.primary, node.node)
    assertEquals(1, node.lensFacing)
    assertTrue(node.supported)
  }

  @Test
  fun outputEdgeLinksOnceAndGetsItsSurfaceOutput() {
    // A real Surface over a SurfaceTexture, so the ready surface has a Surface to hand on.
    val surface = Surface(SurfaceTexture(0))
    val edge = u0.l_2(e0.i(1, 2, 3, 4, 5), true, ReadySurface(surface, size, 35))
    // Output a has rotation 90 and b rotation 0; the check below expects 90, a's rotation.
    val outputs = v0.a_2(v0.a_2.Output(90, "d", "f", "g"), v0.a_2.Output(0, "d", "f", "g"))
    val migrator = SecureStorageMigrator()
    // A lambda, so the identical link can be tried twice; the same edge fills both edge positions
    // and the entry's value.
    val link = { migrator.linkOutputEdge(k0.e0_2(), k0.e0_2(), edge, edge, AbstractMap.SimpleEntry(outputs, edge)) }
    link()
    // Idles the main Looper before reading output, so any work the link posted there has run.
    shadowOf(Looper.getMainLooper()).idle()
    // The edge's output is a u0.i holding the ready surface's own Surface and rotation 90.
    val output = edge.output as u0.i
    assertSame(surface, output.surface)
    assertEquals(90, output.rotation)
    // A second link on the same edge is refused with exactly this message.
    assertEquals("Consumer can only be linked once.", assertThrows(IllegalStateException::class.java) { link() }.message)
  }

  @Test
  fun schedulerIsBuiltFromItsProviders() {
    val executor = Executor { it.run() }
    // a6.e_2 is a fun interface, so a lambda implements it; this one returns a new Any on each
    // get.
    val workScheduler = a6.e_2 { Any() }
    val migrator = SecureStorageMigrator()
    migrator.primary = javax.inject.Provider { executor }
    migrator.secondary = javax.inject.Provider { i3.e_2() }
    // This provider returns workScheduler itself, which the built scheduler should hold.
    migrator.tertiary = a6.e_2 { workScheduler }
    migrator.quaternary = javax.inject.Provider { n3.f_2() }
    migrator.collector = javax.inject.Provider { n3.f_2() }
    // get() yields an l3.b_2. The checks confirm its executor and work scheduler are the values
    // the providers return, not the providers.
    val scheduler = migrator.get() as l3.b_2
    assertSame(executor, scheduler.executor)
    assertSame(workScheduler, scheduler.workScheduler)
  }
}
