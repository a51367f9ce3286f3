package com.custom.iptvplayer.ui.screens.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.util.UnstableApi
import com.custom.iptvplayer.cast.CastHub

@UnstableApi
@Composable
fun PlayerScreen(
    startIndex: Int,
    onBack: () -> Unit,
    vm: PlayerViewModel = hiltViewModel(),
) {
    val ctx = LocalContext.current
    val activity = ctx.findActivity()

    // These flows are collected only while the lifecycle is at least STARTED, so the values can
    // lag while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val channel by vm.current.collectAsStateWithLifecycle()
    val program by vm.program.collectAsStateWithLifecycle()
    val isPlaying by vm.isPlaying.collectAsStateWithLifecycle()
    val muted by vm.muted.collectAsStateWithLifecycle()
    val aspectMode by vm.aspectMode.collectAsStateWithLifecycle()

    // Plain remember state is lost when this screen leaves composition.
    var showOverlay by remember { mutableStateOf(true) }
    var fullScreen by remember { mutableStateOf(true) }   // auto-on; user can toggle
    var showTracks by remember { mutableStateOf(false) }

    // ── Seek / progress (VOD) ────────────────────────────────────────────
    var position by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var seekable by remember { mutableStateOf(false) }
    var scrubbing by remember { mutableStateOf(false) }
    val liveMode by vm.liveMode.collectAsStateWithLifecycle()
    // Distance behind the live edge, in milliseconds.
    var behindMs by remember { mutableStateOf(0L) }
    var timeshiftNote by remember { mutableStateOf("") }

    // ── Source video aspect ratio (width÷height); null until reported.
    val videoAspect by vm.videoAspect.collectAsStateWithLifecycle()


    // ── Cast state, mirrored from CastHub and the ViewModel.
    val castingTo by CastHub.target.collectAsStateWithLifecycle()
    val remotePlaying by vm.remotePlaying.collectAsStateWithLifecycle()
    val castMessage by CastHub.message.collectAsStateWithLifecycle()
    val castDevices by CastHub.devices.collectAsStateWithLifecycle()
    var showCastDialog by remember { mutableStateOf(false) }
    var tvOnPhone by remember { mutableStateOf(false) }
    var tvScreen by remember { mutableStateOf(TvPresentation.NONE) }
    // True once a TV cast is actually playing.
    val playingForTv by CastHub.playingForTv.collectAsStateWithLifecycle()
    // One-line cast outcome message.
    var castNotice by remember { mutableStateOf("") }
    // Whether a cast was active, used to detect when a cast ends.
    var wasCasting by remember { mutableStateOf(false) }
    // Last stream URL sent to a cast device.
    var lastCastUrl by remember { mutableStateOf("") }
    val features by vm.features.collectAsStateWithLifecycle()

    // ── PiP action → ViewModel ───────────────────────────────────────────
    // The PiP overlay buttons send broadcasts handled here.
    DisposableEffect(vm) {
        val filter = IntentFilter().apply {
            addAction(PlaybackService.ACTION_PIP_PREV)
            addAction(PlaybackService.ACTION_PIP_NEXT)
            addAction(PlaybackService.ACTION_PIP_PLAY_PAUSE)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Actions other than these three are ignored, though the filter admits only these.
                when (intent.action) {
                    PlaybackService.ACTION_PIP_PREV -> vm.prev()
                    PlaybackService.ACTION_PIP_NEXT -> vm.next()
                    PlaybackService.ACTION_PIP_PLAY_PAUSE -> vm.togglePlay()
                }
            }
        }
        // ContextCompat applies the exported flag only on API levels that require one. With no
        // Handler given, onReceive runs on the main thread, so the vm calls happen there.
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; runCatching keeps disposal from crashing in that case.
        onDispose { runCatching { ctx.unregisterReceiver(receiver) } }
    }

}
