/*
 * Builds the video player screen. PlayerScreen collects the view model's and cast hub's flows into
 * Compose state, then sets up side effects: a receiver for the picture-in-picture buttons, the
 * background playback service holding the view model's media session, system-bar and
 * keep-screen-on handling, position and timeshift polling, and moving video to a cast device or a
 * second display. Overlay buttons call back into the view model through action objects.
 * TracksDialog changes the ExoPlayer's track selection itself and reports each pick, which
 * rememberPicked stores as a language choice. pipParams, formatTime and trackLabel are stateless
 * helpers for the screen and the dialog.
 */
package com.custom.iptvplayer.ui.screens.player

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon as GraphicsIcon
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.FirstPage
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.custom.iptvplayer.cast.CastHub
import com.custom.iptvplayer.cast.ScreenMirror
import com.custom.iptvplayer.data.model.ContentType
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Effects keyed on vm or vm.exoPlayer are torn down and redone if a different view model is
 * passed. onBack is only reached through leave, which stops the view model first, so the screen
 * does not go back with its player still running.
 */
@UnstableApi
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    viewModel: PlayerViewModel,
) {
    val vm = viewModel
    val ctx = LocalContext.current
    // Null when the context is not inside an activity; the picture-in-picture, window and
    // presentation code below all check for that.
    val activity = ctx.findActivity()

    // collectAsStateWithLifecycle stops collecting below STARTED, so these values keep their last
    // reading while the screen is hidden.
    val state by vm.state.collectAsStateWithLifecycle()
    val channel by vm.currentChannel.collectAsStateWithLifecycle()
    val program by vm.currentProgram.collectAsStateWithLifecycle()
    val isPlaying by vm.isPlaying.collectAsStateWithLifecycle()
    val muted by vm.muted.collectAsStateWithLifecycle()
    val aspectMode by vm.aspectMode.collectAsStateWithLifecycle()

    // Kept as a MutableState object, not only a delegate, so action objects such as ReloadAction
    // and PlayNextChannelAction can be handed it and close or open the overlay.
    val overlayState = remember { mutableStateOf(true) }
    var showOverlay by overlayState
    // The holder itself goes to ToggleFullScreenAction and MoreMenuContent, which flip it; the
    // delegate below is only for reading here.
    val fullScreenState = remember { FullScreenInitializer() }
    var fullScreen by fullScreenState   // auto-on; user can toggle
    var showTracks by remember { mutableStateOf(false) }

    // ── Seek / progress (VOD) ────────────────────────────────────────────
    var position by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var seekable by remember { mutableStateOf(false) }
    // True while the slider is dragged, so the polling loop leaves position alone and the thumb
    // does not jump back to the player's position.
    var scrubbing by remember { mutableStateOf(false) }
    val liveMode by vm.liveMode.collectAsStateWithLifecycle()
    // Distance behind the live edge, in milliseconds.
    var behindMs by remember { mutableStateOf(0L) }
    // An empty string means no note; the live row only draws it when non-empty.
    var timeshiftNote by remember { mutableStateOf("") }

    // ── Source video aspect ratio (width÷height); null until reported.
    val videoAspect by vm.videoAspect.collectAsStateWithLifecycle()


    // ── Cast state, mirrored from CastHub and the ViewModel.
    val cast = remember { CastHub.create(ctx) }
    val castingTo by cast.connectedTo.collectAsStateWithLifecycle()
    val remotePlaying by cast.remotePlaying.collectAsStateWithLifecycle()
    val castMessage by cast.message.collectAsStateWithLifecycle()
    val castDevices by cast.devices.collectAsStateWithLifecycle()
    var showCastDialog by remember { mutableStateOf(false) }
    // Held as an object so ShowTvOnPhoneAction and HideTvOnPhoneAction can set it; it is one of
    // the inputs to useTv.
    val tvOnPhoneState = remember { mutableStateOf(false) }
    var tvOnPhone by tvOnPhoneState
    var tvScreen by remember { mutableStateOf(TvPresentation.NONE) }
    // True once a TV cast is actually playing.
    val playingForTv by cast.remotePlaying.collectAsStateWithLifecycle()
    // One-line cast outcome message.
    var castNotice by remember { mutableStateOf("") }
    // Whether a cast was active, used to detect when a cast ends.
    var wasCasting by remember { mutableStateOf(false) }
    // Last stream URL sent to a cast device.
    var lastCastUrl by remember { mutableStateOf("") }
    val features by vm.features.state.collectAsStateWithLifecycle()

    // ── PiP action → ViewModel ───────────────────────────────────────────
    // The PiP overlay buttons send broadcasts handled here.
    DisposableEffect(vm) {
        // The same three actions pipParams puts into the picture-in-picture window's
        // PendingIntents; each maps to one view model call.
        val filter = IntentFilter().apply {
            addAction(PlaybackService.ACTION_PIP_PREV)
            addAction(PlaybackService.ACTION_PIP_NEXT)
            addAction(PlaybackService.ACTION_PIP_PLAY_PAUSE)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    PlaybackService.ACTION_PIP_PREV -> vm.playPreviousChannel()
                    PlaybackService.ACTION_PIP_NEXT -> vm.playNextChannel()
                    PlaybackService.ACTION_PIP_PLAY_PAUSE -> vm.togglePlayPause()
                }
            }
        }
        // Registered on the composable's context and removed on dispose. runCatching absorbs the
        // IllegalArgumentException unregisterReceiver throws when the receiver is no longer
        // registered.
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        onDispose { runCatching { ctx.unregisterReceiver(receiver) } }
    }

    // ── Cast hub: one per screen, released when the screen goes ──────────
    DisposableEffect(cast) { CastDisposable(cast, vm) }

    // ── Leaving the app pauses; coming back resumes ──────────────────────
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_STOP and ON_START mark the activity leaving and returning to view. In picture-in-picture
    // the activity is only paused, not stopped, so playback in the small window is not hidden by
    // this observer.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> vm.onAppHidden()
                Lifecycle.Event.ON_START -> vm.onAppShown()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is added here; the owner and observer go to LifecycleObserverDisposable for
        // the effect's cleanup.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // ── Background playback: the service hosts the view model's session ──
    DisposableEffect(vm) {
        // The session is set before startService so it is already in place when the service
        // starts; on dispose the service is stopped before the field is cleared.
        PlaybackService.session = vm.mediaSession
        ctx.startService(Intent(ctx, PlaybackService::class.java))
        onDispose {
            ctx.stopService(Intent(ctx, PlaybackService::class.java))
            PlaybackService.session = null
        }
    }

    // ── PiP window buttons; the window opens by itself while playing ─────
    LaunchedEffect(activity, isPlaying) {
        // setPictureInPictureParams exists from API 26. Keying on isPlaying rebuilds the params on
        // each play or pause, so the middle button's icon and the auto-enter flag follow playback.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.setPictureInPictureParams(pipParams(activity, isPlaying))
        }
    }

    // ── Full screen hides the system bars; the screen stays on ───────────
    DisposableEffect(activity, fullScreen) {
        // window is null without an activity, making every call here a no-op. Keep-screen-on is
        // set in both modes; only the bars depend on fullScreen.
        val window = activity?.window
        val bars = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // While the bars are hidden, a swipe from the edge shows them briefly without leaving full
        // screen.
        bars?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullScreen) bars?.hide(WindowInsetsCompat.Type.systemBars())
        else bars?.show(WindowInsetsCompat.Type.systemBars())
        // Because the effect is keyed on fullScreen, each toggle runs this cleanup first (bars
        // shown, flag cleared) and then the new run sets them again.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            bars?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // ── Tracks of the current stream, for the audio/subtitle button ──────
    val tracks = remember { mutableStateOf(vm.exoPlayer.currentTracks) }
    DisposableEffect(vm.exoPlayer) {
        val listener = TracksListener(tracks)
        vm.exoPlayer.addListener(listener)
        PlayerListenerDisposable(vm.exoPlayer, listener)
    }

    // Position is read from the player every half second while it plays.
    LaunchedEffect(channel, isPlaying) {
        while (true) {
            if (!scrubbing) position = vm.exoPlayer.currentPosition
            // ExoPlayer reports C.TIME_UNSET, a negative value, while duration is unknown; holding
            // it at 0 keeps the slider hidden, since it needs duration above 0.
            duration = vm.exoPlayer.duration.coerceAtLeast(0L)
            // Live channels never get a slider, even when ExoPlayer reports the live window as
            // seekable.
            seekable = vm.exoPlayer.isCurrentMediaItemSeekable &&
                channel?.contentType != ContentType.LIVE
            if (!isPlaying) break
            delay(500)
        }
    }

    // How far behind live the timeshift is, refreshed every second until back at live.
    LaunchedEffect(liveMode) {
        // The delegated liveMode is read again on each pass, and the effect also restarts when it
        // changes. In LIVE mode the loop does not run, and distance and note reset.
        while (liveMode != PlayerViewModel.LiveMode.LIVE) {
            behindMs = vm.behindLiveMs()
            timeshiftNote = vm.timeshiftNote() ?: ""
            delay(1000)
        }
        behindMs = 0L
        timeshiftNote = ""
    }

    // The overlay hides itself after 5 s of playback.
    LaunchedEffect(showOverlay, isPlaying) {
        // Both keys restart the timer: showing the overlay or resuming gives a fresh 5 s. While
        // paused the overlay stays until tapped away.
        if (showOverlay && isPlaying) {
            delay(5_000)
            showOverlay = false
        }
    }

    // One short message slot, filled by the picture-size cycle and by track picks. The effect is
    // keyed on its value, so each new message restarts the clearing delay.
    val sizeNotice = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(sizeNotice.value) { clearSizeNoticeAfterDelay(sizeNotice) }

    // ── Up next (series): counts down, then plays the next episode ───────
    val upNext by vm.upNext.collectAsStateWithLifecycle()
    // Reset to UP_NEXT_SECONDS whenever a new up-next item arrives. If upNext changes, for example
    // to null after Cancel, LaunchedEffect cancels the running countdownUpNext.
    val upNextSecs = remember { mutableIntStateOf(UP_NEXT_SECONDS) }
    LaunchedEffect(upNext) {
        if (upNext != null) {
            upNextSecs.intValue = UP_NEXT_SECONDS
            countdownUpNext(vm, upNextSecs)
        }
    }

    // ── Casting: the phone stops its own output while a TV plays ─────────
    LaunchedEffect(castingTo) {
        // wasCasting separates a cast ending from simply never having cast. Example: null to a
        // device name stops local output; that name back to null reloads here and shows "Casting
        // stopped.". A first composition with null does nothing.
        if (castingTo != null) {
            wasCasting = true
            vm.castActive = true
            vm.stopForCast()
        } else if (wasCasting) {
            // The cast ended: play here again.
            wasCasting = false
            vm.castActive = false
            castNotice = "Casting stopped."
            vm.reload()
        }
    }
    // A channel changed while casting is sent to the TV too.
    LaunchedEffect(channel, castingTo) {
        val ch = channel
        // lastCastUrl stops the same stream being sent twice. The device picker sets it before
        // castTo, so this effect does not load that channel again when castingTo turns non-null.
        if (castingTo != null && ch != null && ch.streamUrl != lastCastUrl) {
            lastCastUrl = ch.streamUrl
            cast.load(ch)
        }
    }
    LaunchedEffect(castNotice) {
        // Each new non-empty notice changes the key and restarts the 4 s timer, so a newer message
        // is not cut short by an older one.
        if (castNotice.isNotEmpty()) {
            delay(4_000)
            castNotice = ""
        }
    }
    LaunchedEffect(castMessage) {
        // The hub's message is a StateFlow, which does not re-emit an equal value. Clearing it
        // after copying lets the same text show again later.
        castMessage?.let {
            castNotice = it
            cast.clearMessage()
        }
    }

    // ── Second screen: the video moves to the TV, the phone keeps the controls ──
    val tvDisplay = rememberTvDisplay()
    // The video goes to the second display only if one exists, the tvVideoOnly feature is on, the
    // user has not moved video back to the phone, no earlier presentation failed, and nothing is
    // casting. Any change reruns the effect below.
    val useTv = tvDisplay != null && features.tvVideoOnly && !tvOnPhone &&
        !TvFallback.failed && castingTo == null
    DisposableEffect(tvDisplay, useTv) {
        if (useTv && tvDisplay != null) {
            // Built on the activity when there is one, otherwise on the composable's context.
            val presentation = TvPresentation(activity ?: ctx, tvDisplay, vm.exoPlayer)
            try {
                presentation.show()
                tvScreen = presentation
                vm.tvActive = true
            } catch (e: WindowManager.InvalidDisplayException) {
                // The TV refused the window: it mirrors the phone instead.
                TvFallback.failed = true
            }
        }
        // Runs when the display or useTv changes and when the screen leaves, so the local
        // PlayerView comes back once tvScreen is reset.
        onDispose {
            tvScreen?.dismiss()
            tvScreen = TvPresentation.NONE
            vm.tvActive = false
        }
    }

    // ── Picture size: Fit, Zoom, Stretch, 16:9, 4:3 (PlayerPrefs.ASPECT_LABELS) ──
    val resizeMode = when (aspectMode) {
        1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        2, 3, 4 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    // Example: mode 3 gives RESIZE_MODE_FILL in a centred 16:9 frame, so the picture is stretched
    // to 16:9. Mode 0 sizes the frame to the video's own ratio; while that is null the view fills
    // the screen.
    val frameAspect = when (aspectMode) {
        0 -> videoAspect
        3 -> 16f / 9f
        4 -> 4f / 3f
        else -> null
    }
    // Keeps the second display's picture mode matched to the phone's choice.
    LaunchedEffect(tvScreen, resizeMode) { tvScreen?.setResizeMode(resizeMode) }

    // Shared by the system back gesture, the back button and "open elsewhere", so every exit stops
    // the player first.
    val leave = {
        vm.stop()
        onBack()
    }
    BackHandler(onBack = leave)

    // Stable State holders whose value tracks the latest recomposition, passed to action objects
    // and icons that read the current channel, mute and play state when they run.
    val channelState = rememberUpdatedState(channel)
    val mutedState = rememberUpdatedState(muted)
    val isPlayingState = rememberUpdatedState(isPlaying)
    val remotePlayingState = rememberUpdatedState(remotePlaying)
    val moreMenu = remember { mutableStateOf(false) }
    // Any channel that is not LIVE counts as on demand and gets the 10-second seek buttons and the
    // slider.
    val onDemand = channel != null && channel?.contentType != ContentType.LIVE
    val isEpisode = channel?.contentType == ContentType.SERIES

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures(onTap = { showOverlay = !showOverlay }) }
            .pointerInput(features.swipeChannels) {
                // Keyed on the swipe setting: turning it off restarts the block, which returns at
                // once and installs no drag detector.
                if (!features.swipeChannels) return@pointerInput
                // Upward drags add negative dy. Example: a 150 px swipe up gives -150, below -120,
                // so the next channel plays. An 80 px drag either way does nothing.
                var dragged = 0f
                // Swiping up gives the next channel, down the previous one.
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = {
                        if (dragged < -SWIPE_PX) PlayNextChannelAction(vm, overlayState)()
                        else if (dragged > SWIPE_PX) PlayPreviousChannelAction(vm, overlayState)()
                    },
                ) { _, dy -> dragged += dy }
            }
    ) {
        // The local PlayerView exists only while the video is not on a TV or cast device;
        // otherwise a label says where it plays.
        if (tvScreen == null && castingTo == null) {
            // factory runs once; update reapplies player and resize mode on recomposition;
            // onRelease detaches the player so the released view no longer holds it.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                update = {
                    it.player = vm.exoPlayer
                    it.resizeMode = resizeMode
                },
                onRelease = { it.player = null },
                modifier = frameAspect?.let { Modifier.align(Alignment.Center).aspectRatio(it) }
                    ?: Modifier.fillMaxSize(),
            )
        } else {
            Text(
                if (castingTo != null) "Playing on $castingTo" else "Playing on the TV",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Not shown while casting, since the local player is stopped then.
        if (state == PlaybackState.Buffering && castingTo == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }

        if (showOverlay) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
                Row(
                    Modifier.fillMaxWidth().align(Alignment.TopStart).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = leave) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            channel?.name ?: "", color = Color.White, maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        program?.let {
                            Text(
                                it.title, color = Color.White.copy(alpha = 0.8f), maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    FavoriteButton(channel, vm)
                    // Hidden until the stream reports track groups, the same check TracksDialog
                    // uses for its loading text.
                    if (tracks.value.groups.isNotEmpty()) {
                        IconButton(onClick = { showTracks = true }) {
                            Icon(Icons.Filled.Subtitles, "Audio and subtitles", tint = Color.White)
                        }
                    }
                    IconButton(onClick = { showCastDialog = true }) {
                        Icon(Icons.Filled.Cast, "Play on TV", tint = Color.White)
                    }
                    IconButton(onClick = ToggleMuteAction(vm)) { MuteIcon(muted) }
                    IconButton(onClick = ToggleFullScreenAction(fullScreenState)) {
                        FullScreenIcon(fullScreen)
                    }
                    Box {
                        IconButton(onClick = { moreMenu.value = true }) {
                            Icon(Icons.Filled.MoreVert, "More", tint = Color.White)
                        }
                        DropdownMenu(
                            expanded = moreMenu.value,
                            onDismissRequest = { moreMenu.value = false },
                        ) {
                            // The menu gets ready-made actions and the full-screen holder rather
                            // than changing screen state itself.
                            MoreMenuContent(
                                onReload = ReloadAction(vm, overlayState),
                                onSize = SizeCycleAction(vm, sizeNotice, overlayState),
                                fullScreen = fullScreenState,
                                canOpenElsewhere = channel != null,
                                onOpenElsewhere = OpenElsewhereAction(ctx, leave, channelState),
                                moreMenu = moreMenu,
                                muted = mutedState,
                                viewModel = vm,
                            )
                        }
                    }
                }

                Row(
                    Modifier.align(Alignment.Center),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The feature flag hides both channel buttons. isEpisode picks the icons used
                    // for series episodes.
                    if (features.channelButtons) {
                        IconButton(onClick = PlayPreviousChannelAction(vm, overlayState)) {
                            PreviousChannelIcon(isEpisode)()
                        }
                    }
                    if (onDemand) {
                        IconButton(onClick = SeekBackAction(vm, overlayState)) {
                            Icon(Icons.Filled.Replay10, "Back 10 seconds", tint = Color.White)
                        }
                    }
                    // While casting, play/pause and stop act on the cast hub instead of the local
                    // player.
                    if (castingTo != null) {
                        IconButton(onClick = ToggleCastPlaybackAction(cast), Modifier.size(64.dp)) {
                            RemotePlayPauseIcon(remotePlayingState)()
                        }
                        IconButton(onClick = StopCastingAction(cast)) {
                            Icon(Icons.Filled.CastConnected, "Stop casting", tint = Color.White)
                        }
                    } else {
                        IconButton(onClick = TogglePlayPauseAction(vm), Modifier.size(64.dp)) {
                            PlayPauseIcon(isPlayingState)()
                        }
                    }
                    if (onDemand) {
                        IconButton(onClick = SeekForwardAction(vm, overlayState)) {
                            Icon(Icons.Filled.Forward10, "Forward 10 seconds", tint = Color.White)
                        }
                    }
                    if (features.channelButtons) {
                        IconButton(onClick = PlayNextChannelAction(vm, overlayState)) {
                            NextChannelIcon(isEpisode)()
                        }
                    }
                }

                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
                    // Shown only for on-demand titles that the player can seek and whose duration
                    // is known.
                    if (onDemand && seekable && duration > 0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = SeekToStartAction(vm, overlayState)) {
                                Icon(Icons.Filled.FirstPage, "From the start", tint = Color.White)
                            }
                            Text(formatTime(position), color = Color.White)
                            // The value is clamped because a polled position can briefly pass the
                            // duration. The seek happens once, when the drag ends; scrubbing is
                            // cleared after it so polling resumes.
                            Slider(
                                value = position.coerceIn(0L, duration).toFloat(),
                                onValueChange = {
                                    scrubbing = true
                                    position = it.toLong()
                                },
                                onValueChangeFinished = {
                                    vm.seekTo(position)
                                    scrubbing = false
                                },
                                valueRange = 0f..duration.toFloat(),
                                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                            )
                            Text(formatTime(duration), color = Color.White)
                        }
                    }
                    // Shown whenever playback is behind live; PAUSED means the stream is still
                    // recording while the picture is held.
                    if (liveMode != PlayerViewModel.LiveMode.LIVE) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (liveMode == PlayerViewModel.LiveMode.PAUSED)
                                    "Paused - recording (${formatTime(behindMs)})"
                                else "${formatTime(behindMs)} behind live",
                                color = Color.White,
                            )
                            if (timeshiftNote.isNotEmpty()) {
                                Text("  $timeshiftNote", color = Color.White.copy(alpha = 0.7f))
                            }
                            Spacer(Modifier.weight(1f))
                            // goLive sets liveMode back to LIVE, which ends the timeshift polling
                            // loop and hides this row.
                            TextButton(onClick = { vm.goLive() }) { Text("LIVE") }
                        }
                    }
                    // Three cases: the presentation failed and the TV mirrors; the user moved
                    // video to the phone; or the video is on the TV and can be brought back.
                    if (tvDisplay != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (TvFallback.failed) {
                                Text(
                                    "The TV couldn't show the video on its own, so it mirrors the phone.",
                                    color = Color.White, style = MaterialTheme.typography.bodySmall,
                                )
                            } else if (tvOnPhone) {
                                TextButton(onClick = HideTvOnPhoneAction(tvOnPhoneState)) {
                                    Text("Show video on the TV")
                                }
                            } else if (tvScreen != null) {
                                TextButton(onClick = ShowTvOnPhoneAction(tvOnPhoneState)) {
                                    Text("Show video on the phone")
                                }
                            }
                        }
                    }
                }
            }
        }

        // Drawn above the overlay, so its retry button is never covered by the controls.
        (state as? PlaybackState.Error)?.let { error ->
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 72.dp, start = 24.dp, end = 24.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error.message, color = Color.White, textAlign = TextAlign.Center)
                // The same ReloadAction the More menu uses, so a retry also acts on the overlay
                // like a manual reload.
                Button(onClick = ReloadAction(vm, overlayState)) { Text("Try again") }
            }
        }
        // Drawn below the error box's top padding so the two do not overlap.
        sizeNotice.value?.let {
            Text(
                it, color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 120.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        if (castNotice.isNotEmpty()) {
            Text(
                castNotice,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        if (castingTo != null) {
            Text(
                if (playingForTv) "Playing on $castingTo" else "Paused on $castingTo",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
            )
        }
        // Shown while the view model offers a next episode; the seconds come from the countdown
        // started when upNext arrived.
        upNext?.let { next ->
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(12.dp),
            ) {
                Text("Next: ${next.name}", color = Color.White)
                Text("Starts in ${upNextSecs.intValue} s", color = Color.White.copy(alpha = 0.7f))
                Row {
                    TextButton(onClick = PlayUpNextAction(vm)) { Text("Play now") }
                    TextButton(onClick = CancelUpNextAction(vm)) { Text("Cancel") }
                }
            }
        }
    }

    // A pick changes the player at once, is stored through rememberPicked, and its label is shown
    // briefly in the size notice slot.
    if (showTracks) {
        TracksDialog(
            player = vm.exoPlayer,
            onPicked = { type, id, label ->
                rememberPicked(vm, type, id)
                sizeNotice.value = label
            },
            onDismiss = { showTracks = false },
        )
    }

    if (showCastDialog) {
        // Inside the if block, so discovery runs only while the dialog is on screen and stops as
        // soon as it closes.
        DisposableEffect(cast) {
            cast.startSearching()
            onDispose { cast.stopSearching() }
        }
        AlertDialog(
            onDismissRequest = { showCastDialog = false },
            confirmButton = { TextButton(onClick = { showCastDialog = false }) { Text("Close") } },
            title = { Text("Play on TV") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (castDevices.isEmpty()) {
                        Text(
                            "Looking for TVs on your network…",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    for (device in castDevices) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // With no current channel the tap only closes the dialog.
                                    // Example: a movie 90 s in is cast starting at 90000 ms; a
                                    // live channel always starts at 0.
                                    channel?.let { ch ->
                                        // Live TV starts at the live edge; other titles where they are now.
                                        val at = if (ch.contentType == ContentType.LIVE) 0L
                                            else vm.exoPlayer.currentPosition
                                        // Set before castTo so the channel-follow effect sees this
                                        // URL as already sent.
                                        lastCastUrl = ch.streamUrl
                                        castNotice = "Connecting to ${device.name}…"
                                        cast.castTo(device, ch, at)
                                    }
                                    showCastDialog = false
                                }
                                .padding(vertical = 10.dp),
                        ) {
                            Text(device.name)
                            device.description?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Hands off to the system screen mirroring through ScreenMirror and closes
                    // this dialog.
                    TextButton(onClick = {
                        showCastDialog = false
                        ScreenMirror.open(ctx)
                    }) { Text("Mirror the whole screen") }
                }
            },
        )
    }
}

/** Seconds the up-next countdown gives before the next episode starts. */
private const val UP_NEXT_SECONDS = 10

/** Vertical drag, in pixels, that counts as a channel swipe. */
private const val SWIPE_PX = 120f

/** "1:05" or "1:02:03". */
private fun formatTime(ms: Long): String {
    // Integer division drops the milliseconds. Example: 65000 ms gives 65 s, "1:05"; 3723000 ms
    // gives 3723 s, "1:02:03".
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Remembers a choice made in [TracksDialog] as the language for later titles, through the
 * track-pick actions.
 */
private fun rememberPicked(vm: PlayerViewModel, type: String, id: String) {
    // Looks up the picked group by id in the current tracks and reads the first index of its
    // override, which TracksDialog set just before calling onPicked.
    val player = vm.exoPlayer
    // The view model's method as a three-argument function, the form the pick classes take.
    val remember: (String?, String?, String?) -> Unit = vm::rememberTrackChoice
    val group = player.currentTracks.groups.firstOrNull { it.mediaTrackGroup.id == id }
    val index = group?.let {
        player.trackSelectionParameters.overrides[it.mediaTrackGroup]?.trackIndices?.firstOrNull()
    }
    when {
        type == "text" && id.isEmpty() -> SubtitlesOffPick(player, remember, onDismiss = {}).invoke()
        group == null || index == null -> Unit
        type == "audio" -> AudioTrackPick(group, index, player, remember, onDismiss = {}).invoke()
        else -> SubtitlePick(group, index, player, remember, onDismiss = {}).invoke()
    }
}

/** The picture-in-picture window's buttons send the PlaybackService broadcasts. */
@RequiresApi(Build.VERSION_CODES.O)
private fun pipParams(ctx: Context, playing: Boolean): PictureInPictureParams {
    // Each button is a broadcast PendingIntent limited to this app's package by setPackage.
    // FLAG_IMMUTABLE is required from API 31. Each button gets its own request code.
    fun action(action: String, icon: Int, title: String, code: Int) = RemoteAction(
        GraphicsIcon.createWithResource(ctx, icon), title, title,
        PendingIntent.getBroadcast(
            ctx, code, Intent(action).setPackage(ctx.packageName), PendingIntent.FLAG_IMMUTABLE
        ),
    )
    // The middle button swaps icon and title with playback. From API 31, auto-enter is enabled
    // only while playing, so leaving the app while paused does not open the small window.
    return PictureInPictureParams.Builder()
        .setActions(
            listOf(
                action(PlaybackService.ACTION_PIP_PREV, android.R.drawable.ic_media_previous, "Previous", 1),
                if (playing) action(PlaybackService.ACTION_PIP_PLAY_PAUSE, android.R.drawable.ic_media_pause, "Pause", 2)
                else action(PlaybackService.ACTION_PIP_PLAY_PAUSE, android.R.drawable.ic_media_play, "Play", 2),
                action(PlaybackService.ACTION_PIP_NEXT, android.R.drawable.ic_media_next, "Next", 3),
            )
        )
        .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(playing) }
        .build()
}

/** The activity hosting this context, or null when there is none. */
internal fun Context.findActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()

// Lets the user pick an audio or subtitle track, or turn subtitles off.
@Composable
private fun TracksDialog(
    player: ExoPlayer,
    onPicked: (trackType: String, trackId: String, label: String) -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog keeps its own copy of the tracks, refreshed by a listener that is removed when
    // the dialog leaves.
    var tracks by remember { mutableStateOf(player.currentTracks) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(t: Tracks) {
                tracks = t
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Groups the device cannot play are left out of both lists.
    val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
    val text = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
    // Off counts as selected when text is disabled or no subtitle track is selected in any group.
    // Example: a stream with no subtitle groups gives none() over an empty list, so Off is
    // selected.
    val subtitlesOff =
        player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) ||
            text.none { g -> (0 until g.length).any { g.isTrackSelected(it) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Audio and subtitles") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (tracks.groups.isEmpty()) {
                    Text(
                        "Still loading - try again in a moment.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text("Audio", style = MaterialTheme.typography.titleSmall)
                // Numbering runs across all audio groups. Example: groups of 2 and 1 tracks give
                // 1, 2, 3, used as the fallback label.
                var n = 0
                // Skipped while tracks are still loading, so the note is not shown for an empty
                // list.
                if (tracks.groups.isNotEmpty() && audio.sumOf { it.length } <= 1) {
                    Text(
                        "This video has one audio track.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                for (g in audio) {
                    for (i in 0 until g.length) {
                        val num = ++n
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Clearing the earlier audio overrides leaves only this track forced.
                            // Audio is re-enabled in case it was disabled. The pick is reported,
                            // then the dialog closes.
                            RadioButton(
                                selected = g.isTrackSelected(i),
                                onClick = {
                                    val label = trackLabel(g.getTrackFormat(i), num)
                                    player.trackSelectionParameters = player
                                        .trackSelectionParameters
                                        .buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                        .addOverride(TrackSelectionOverride(g.mediaTrackGroup, i))
                                        .build()
                                    onPicked("audio", g.mediaTrackGroup.id, label)
                                    onDismiss()
                                }
                            )
                            Text(trackLabel(g.getTrackFormat(i), num))
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Subtitles", style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clears subtitle overrides and disables the text type, which is what the
                    // subtitlesOff check reads back.
                    RadioButton(
                        selected = subtitlesOff,
                        onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                            onPicked("text", "", "Subtitles: off")
                            onDismiss()
                        }
                    )
                    Text("Off")
                }
                if (text.isEmpty()) {
                    Text(
                        "No subtitles came with this video.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Subtitle numbering starts again at 1, apart from the audio numbers.
                var s = 0
                for (g in text) {
                    for (i in 0 until g.length) {
                        val num = ++s
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Guarded by !subtitlesOff so no track shows selected while subtitles
                            // are disabled, even if the player still marks one.
                            RadioButton(
                                selected = !subtitlesOff && g.isTrackSelected(i),
                                onClick = {
                                    val label = trackLabel(g.getTrackFormat(i), num)
                                    player.trackSelectionParameters = player
                                        .trackSelectionParameters
                                        .buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        .addOverride(TrackSelectionOverride(g.mediaTrackGroup, i))
                                        .build()
                                    onPicked("text", g.mediaTrackGroup.id, label)
                                    onDismiss()
                                }
                            )
                            Text(trackLabel(g.getTrackFormat(i), num))
                        }
                    }
                }
            }
        }
    )
}

/**
 * Joins the track's own label, its language's display name and "surround" for 6 or more channels.
 * distinct() drops a label equal to the language name, and an empty result falls back to "Track
 * n". "und" is the undetermined language code. Example: no label, language "en", 6 channels gives
 * "English · surround" in an English default locale; with none of the three, track 3 gives "Track
 * 3".
 */
private fun trackLabel(f: Format, n: Int): String {
    val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
        ?.let { Locale(it).displayLanguage }
    val ch = if (f.channelCount >= 6) "surround" else null
    return listOfNotNull(f.label?.takeIf { it.isNotBlank() }, lang, ch)
        .distinct()
        .joinToString(" · ")
        .ifBlank { "Track $n" }
}
