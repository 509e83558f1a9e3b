/*
 * Stores five untyped slots that each method casts to the types it needs. The same object can
 * therefore act as a migration result listener, an output-config builder, a processor-node
 * factory, an injected-component factory, an edge linker or a batching channel consumer. The
 * creator must fill the slots for the role that is used, or a cast throws ClassCastException. The
 * migration callbacks make the storage handler use the new preferences on success and the
 * encrypted fallback on any failure, completing the result both ways. The batching loop and
 * drainAndEmitError share the channel in quaternary and the deque in collector.
 */
package app.storage

import android.content.SharedPreferences
import android.util.Log

import app.crypto.StorageHandler

import b5.i0_2

import i4.mb
import i4.p0_2
import i4.sa
import i4.wa

import java.util.concurrent.Executor

import k0.e0_2
import k0.w0_2

import x.n1_2

import y.k1
import y.q1_2
import y.y0_2

class SecureStorageMigrator : a6.ResultListener<Void>, dagger.internal.Factory<Any> {
    /**
     * The slots are public and carry no type, so nothing checks their contents until a method
     * casts them.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    @JvmField
    var tertiary: Any? = null

    @JvmField
    var quaternary: Any? = null

    @JvmField
    var collector: Any? = null

    override fun onSuccess(value: Void?) {
        val result = quaternary as a6.MigrationResult
        val preferences = secondary as SharedPreferences
        val fallback = primary as b6.EncryptedPreferences
        val storage = collector as StorageHandler
        try {
            // The copy runs before the handler switches stores, so an exception during the copy
            // leaves the fallback store active.
            storage.copyEncrypted(fallback, preferences, storage.cipher)
            storage.preferences = preferences
            Log.i("FlutterSecureStorage", "Migration completed successfully. Now using custom cipher storage.")
            StorageHandler.runFollowUp(tertiary as i0_2)
            // The result is completed with null on both paths, so a waiting caller is released
            // whether or not the migration worked.
            result.complete(null)
        } catch (e: Exception) {
            Log.e("FlutterSecureStorage", "Migration failed. Falling back to EncryptedSharedPreferences.", e)
            storage.preferences = fallback
            result.complete(null)
        }
    }

    fun buildOutputConfig(): k0.l_2? {
        // Builds one string of missing names. For example, if only tertiary and collector are
        // null, the string is " mirrorMode dynamicRange", and an empty string means all five slots
        // are set.
        var missing = if ((primary as w0_2?) == null) " surface" else ""
        if ((secondary as List<*>?) == null) {
            missing += " sharedSurfaces"
        }
        if ((tertiary as Int?) == null) {
            missing += " mirrorMode"
        }
        if ((quaternary as Int?) == null) {
            missing += " surfaceGroupId"
        }
        if ((collector as e0.d0_2?) == null) {
            missing += " dynamicRange"
        }
        if (missing.isEmpty()) {
            return k0.l_2(
                primary as w0_2,
                secondary as List<*>,
                tertiary as Int,
                quaternary as Int,
                collector as e0.d0_2
            )
        }
        // Every missing property is reported in one message; null is returned only if this call
        // returns normally.
        checks.Checks.fail("Missing required properties:$missing")
        return null
    }

    fun hasValue(surfaceProcessorNode: b0.o_2): Boolean =
        (quaternary as n7.h_2).l(surfaceProcessorNode) !is n7.n

    fun createProcessorNode(
        outputList: q1_2,
        rawConfigs: Map<*, *>,
        outConfigs: Map<*, *>
    ): y0_2 {
        val node = primary as b0_2
        val cameraInfo = secondary as x.l_2
        val lensFacing = cameraInfo.i_2
        val processorConfig = tertiary as b0.i0_2
        val useCaseConfig = collector as n1_2
        val cameraState = quaternary as y.n1_2
        val info = (cameraState.a as k1).d(cameraInfo.a)
        val supported = x.s_2.c(info)
        return y0_2(outputList, node, lensFacing, rawConfigs, outConfigs, processorConfig, useCaseConfig, supported)
    }

    fun linkOutputEdge(
        uninitializedPreviewEdge: e0_2?,
        uninitializedStreamEdge: e0_2?,
        previewConfig: u0.l_2,
        streamConfig: u0.l_2,
        outStreamEdge: Map.Entry<v0.a_2, u0.l_2>
    ) {
        p0_2.a(
            "DualSurfaceProcessorNode",
            "     -> outputEdge = " + outStreamEdge.value
        )

        val outputEdge = outStreamEdge.value

        // takeIf passes the uninitialized edge only when the config flag c is true and null
        // otherwise; the stream edge below follows the same rule.
        val previewEdge = e0.i(
            previewConfig.g.a,
            outStreamEdge.key.a.d,
            uninitializedPreviewEdge.takeIf { previewConfig.c },
            outStreamEdge.key.a.f,
            outStreamEdge.key.a.g
        )

        val streamEdge = e0.i(
            streamConfig.g.a,
            outStreamEdge.key.b.d,
            uninitializedStreamEdge.takeIf { streamConfig.c },
            outStreamEdge.key.b.f,
            outStreamEdge.key.b.g
        )

        val rotation = outStreamEdge.key.a.c
        sa.a()
        outputEdge.a()
        // The check runs before the flag is set, so linking the same output edge a second time
        // fails with this message.
        wa.f("Consumer can only be linked once.", !outputEdge.j)
        outputEdge.j = true
        val surfaceOutput = outputEdge.l
        val future = p0.f_2.f(
            surfaceOutput.c(),
            u0.i(outputEdge, surfaceOutput, rotation, previewEdge, streamEdge),
            mb.d()
        )
        // The callback receives this object and the output edge, and it is attached to the future
        // on the same executor that produced it.
        val callback = i0_2(28, this, outputEdge)
        future.a(mb.d(), p0.e_2(0, future, callback))
    }

    fun drainAndEmitError(collected: Throwable) {
        val buffer = collector as ArrayDeque<Any?>
        val channel = quaternary as n7.h_2
        // Close the channel, then forward whatever is still queued.
        if (channel.g(collected, false)) {
            // The loop stops at the first n7.n result, and each element passes n7.o_2.a before it
            // is queued.
            var leftover = channel.C()
            while (leftover !is n7.n) {
                n7.o_2.a(leftover)
                buffer.addLast(leftover)
                leftover = channel.C()
            }

            if (!buffer.isEmpty()) {
                (primary as z6.l_2).c(ArrayList(buffer))
                buffer.clear()
            }
        }
    }

    /**
     * Mirrors the error path of onSuccess: the fallback stays in use and the result is still
     * completed so the caller does not wait forever.
     */
    override fun onFailure(e: Exception) {
        Log.e(
            "FlutterSecureStorage",
            "Cipher initialization failed during migration. Using EncryptedSharedPreferences.",
            e
        )
        (collector as StorageHandler).preferences = primary as b6.EncryptedPreferences
        (quaternary as a6.MigrationResult).complete(null)
    }

    override fun get(): Any {
        // Each call asks all five sources for fresh values and builds a new l3.b_2; tertiary is
        // asked through its own get rather than as a javax Provider.
        val executor = (primary as javax.inject.Provider<*>).get() as Executor
        val backend = (secondary as javax.inject.Provider<*>).get() as i3.e_2
        val workScheduler = (tertiary as a6.e_2).get() as a6.e_2
        val eventStore = (quaternary as javax.inject.Provider<*>).get() as n3.f_2
        val guard = (collector as javax.inject.Provider<*>).get() as n3.f_2
        return l3.b_2(executor, backend, workScheduler, eventStore, guard)
    }

    companion object {
        // Waits for an element, adds everything already queued and hands the batch on;
        // repeats while the handler leaves new elements in the buffer.
        @JvmStatic
        suspend fun collectBatches(migrator: SecureStorageMigrator) {
            val channel = migrator.quaternary as n7.h_2
            val buffer = migrator.collector as ArrayDeque<Any?>
            try {
                while (true) {
                    // The first element comes from A, and later ones come from C until C yields
                    // n7.n.
                    buffer.addLast(channel.A())
                    while (!buffer.isEmpty()) {
                        var element = channel.C()
                        while (element !is n7.n) {
                            n7.o_2.a(element)
                            buffer.addLast(element)
                            element = channel.C()
                        }
                        val sizeBefore = buffer.size
                        (migrator.secondary as b0.u_2).invoke(buffer)
                        // If the handler took nothing, the inner loop stops and the outer loop
                        // waits for new input. If it shrank the buffer, for example from 3 to 1,
                        // the loop gathers more and calls the handler again.
                        if (sizeBefore == buffer.size) {
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, including coroutine cancellation, first flushes the queued
                // elements through drainAndEmitError and is then rethrown.
                migrator.drainAndEmitError(e)
                throw e
            }
        }
    }
}
