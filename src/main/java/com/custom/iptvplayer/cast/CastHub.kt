/*
 * Merges a Chromecast controller and a DLNA controller behind one API, so the UI sees a single
 * device list, connection name, playback flag and message. Each merged value is a StateFlow built
 * by combining both controllers' flows. Commands are routed in one of two ways. castTo picks the
 * transport from the device's isDlna flag, while load, togglePlayback and stopCasting go to DLNA
 * whenever it reports a connection. The Chromecast controller may be absent, in which case
 * constant placeholder flows take its place.
 */
package com.custom.iptvplayer.cast

import android.content.Context
import com.custom.iptvplayer.data.model.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Consolidated casting front-end used by the rest of the app.
 *
 * It combines the Chromecast path with a DLNA/UPnP path. The API mirrors
 * [CastController] so callers don't need branching logic; the concrete
 * transport is picked per device.
 */
class CastHub private constructor(
    private val chromecast: CastController?,
    private val dlna: DlnaController
) {
    /**
     * Eager sharing below starts collecting at construction and keeps running until release
     * cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Fixed empty values fed to combine when chromecast is null, so the merged flows still emit
     * DLNA updates.
     */
    private val noName = MutableStateFlow<String?>(null)
    private val noBool = MutableStateFlow(false)
    private val noList = MutableStateFlow<List<CastController.Device>>(emptyList())

    data class Device(
        val id: String,
        val name: String,
        val description: String?,
        val isDlna: Boolean
    )

    /**
     * Chromecast entries come first, then DLNA ones; a blank or null Chromecast description
     * becomes "Chromecast".
     */
    val devices: StateFlow<List<Device>> =
        combine(chromecast?.devices ?: noList, dlna.devices) { cc, dl ->
            cc.map { Device(it.id, it.name, it.description?.takeIf { s -> s.isNotBlank() } ?: "Chromecast", false) } +
                dl.map {
                    // Roku shows its model or "Roku"; other DLNA devices get e.g. model "X" to "X
                    // · Smart TV (DLNA)", or just "Smart TV (DLNA)" without a model.
                    Device(
                        it.id, it.name,
                        if (it.isRoku) (it.model ?: "Roku") else (it.model?.let { m -> "$m · " } ?: "") + "Smart TV (DLNA)",
                        true
                    )
                }
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * A Chromecast name wins when both report one; the initial value is read synchronously so
     * collectors don't see null first.
     */
    val connectedTo: StateFlow<String?> =
        combine(chromecast?.connectedTo ?: noName, dlna.connectedTo) { cc, dl -> cc ?: dl }
            .stateIn(scope, SharingStarted.Eagerly, chromecast?.connectedTo?.value ?: dlna.connectedTo.value)

    // While a DLNA device is connected its playback state wins over Chromecast's.
    val remotePlaying: StateFlow<Boolean> =
        combine(chromecast?.remotePlaying ?: noBool, dlna.remotePlaying, dlna.connectedTo) { cc, dl, dm ->
            if (dm != null) dl else cc
        }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * A pending Chromecast message hides any DLNA message until it is cleared.
     */
    val message: StateFlow<String?> =
        combine(chromecast?.message ?: noName, dlna.message) { cc, dl -> cc ?: dl }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Routing rule for load, togglePlayback and stopCasting; Chromecast calls become no-ops when
     * it is absent.
     */
    private val usingDlna: Boolean get() = dlna.connectedTo.value != null

    fun clearMessage() { chromecast?.clearMessage(); dlna.clearMessage() }

    fun startSearching() { chromecast?.startSearching(); dlna.startSearching() }
    fun stopSearching() { chromecast?.stopSearching(); dlna.stopSearching() }

    /**
     * Maps the hub device back to the transport's own device by id, returning silently if it has
     * left the list or Chromecast is unavailable.
     */
    fun castTo(device: Device, channel: Channel, positionMs: Long) {
        if (device.isDlna) {
            val d = dlna.devices.value.firstOrNull { it.id == device.id } ?: return
            dlna.castTo(d, channel, positionMs)
        } else {
            val cc = chromecast ?: return
            val d = cc.devices.value.firstOrNull { it.id == device.id } ?: return
            cc.castTo(d, channel, positionMs)
        }
    }

    fun load(channel: Channel) {
        if (usingDlna) dlna.load(channel) else chromecast?.load(channel)
    }

    fun togglePlayback() {
        if (usingDlna) dlna.togglePlayback() else chromecast?.togglePlayback()
    }

    fun stopCasting() {
        if (usingDlna) dlna.stopCasting() else chromecast?.stopCasting()
    }

    /**
     * The DLNA controller only stops searching here, while the Chromecast controller is released;
     * cancelling the scope freezes the merged flows at their last values.
     */
    fun release() {
        dlna.stopSearching()
        chromecast?.release()
        scope.cancel()
    }

    companion object {
        fun create(context: Context): CastHub =
            CastHub(CastController.create(context), DlnaController.get(context))
    }
}
