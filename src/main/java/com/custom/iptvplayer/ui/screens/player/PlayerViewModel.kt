package com.custom.iptvplayer.ui.screens.player

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.EpgRepository
import com.custom.iptvplayer.data.repository.HistoryRepository
import com.custom.iptvplayer.util.PlayerPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the ExoPlayer instance, plus the current channel / program state and
 * helpers for seeking, aspect, timeshift and history.
 */
class PlayerViewModel(
    application: Application,
    private val channelRepository: ChannelRepository,
    private val epgRepository: EpgRepository,
    private val historyRepository: HistoryRepository
) : AndroidViewModel(application) {

    enum class LiveMode { LIVE, PAUSED, DELAYED }

    private companion object {
        /** Positions below this are neither saved nor resumed. */
        const val MIN_SAVE_MS = 15_000L
    }

    private var currentUrl = ""
    private var retriedAlternate = false

    private val _liveMode = MutableStateFlow(LiveMode.LIVE)
    val liveMode: StateFlow<LiveMode> = _liveMode

    /** Records the live stream to a file for timeshift. */
    private val recorder = TimeshiftRecorder(application.cacheDir)

    /**
     * Connect timeout is 15 s and read timeout is 20 s. Cross-protocol redirects let a stream move
     * between http and https.
     */
    private val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)

    private val playerPrefs = getApplication<IPTVApplication>().playerPrefs

    /**
     * Decoder order: in compatibility mode (mode 1) or after a picture failure
     * the software decoders come first; otherwise the default order is kept.
     */
    private val codecSelector = MediaCodecSelector { mimeType, requiresSecure, requiresTunneling ->
        val decoders = MediaCodecSelector.DEFAULT
            .getDecoderInfos(mimeType, requiresSecure, requiresTunneling)
        // The selector is asked again each time a decoder is set up, so setting forceSoftware only
        // takes effect at the next prepare(). sortedBy is stable and false sorts before true, so
        // software-only decoders move to the front and each group keeps its default order.
        if (playerPrefs.mode == PlayerPrefs.COMPATIBILITY || forceSoftware) {
            // Compatibility mode, or the second chance after the basic picture
            // failed: software decoders first.
            decoders.sortedBy { !it.softwareOnly }
        } else {
            decoders
        }
    }

    /** True once the player has actually drawn its first video frame. */
    private val _firstFrame = MutableStateFlow(false)
    val firstFrame: StateFlow<Boolean> = _firstFrame
    fun resetFirstFrame() { _firstFrame.value = false }

    private val renderersFactory = DefaultRenderersFactory(application)
        .setMediaCodecSelector(codecSelector)
        .setEnableDecoderFallback(true) // try other decoders if one errors at init

    /**
     * DefaultDataSource sends http(s) through httpFactory, with its timeouts and redirect setting,
     * while local file URIs, such as the recording, still open.
     */
    val exoPlayer: ExoPlayer = ExoPlayer
        .Builder(application, renderersFactory)
        .setMediaSourceFactory(DefaultMediaSourceFactory(application).setDataSourceFactory(DefaultDataSource.Factory(application, httpFactory)))
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()
        .apply {
            // Every prepare() below starts playback without a separate play().
            playWhenReady = true
            // Apply remembered default audio language and subtitle language.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage(playerPrefs.audioLang)
                .setPreferredTextLanguage(playerPrefs.subtitleLang)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, playerPrefs.subtitleMode == "off")
                .build()
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // The recording has played to its end: return to live.
                    if (playbackState == Player.STATE_ENDED && _liveMode.value == LiveMode.DELAYED) {
                        // The return skips the live reconnect logic below, because the ended item
                        // was the recording, not the stream.
                        goLive()
                        return
                    }
                    // A live stream that ended is reconnected a few times
                    // before an error is shown.
                    if (playbackState == Player.STATE_ENDED) {
                        // For an on-demand title that has finished, this deletes its history
                        // entry, since the position has reached the end.
                        saveProgress()
                        offerNextEpisode()
                        val lostChannel = _currentChannel.value
                        if (lostChannel?.contentType == ContentType.LIVE && !castActive) {
                            // Example: the third reconnect raises the counter to 3, and the next
                            // end shows the error instead. Any play() outside
                            // restartKeepingRetries starts again at 0.
                            if (liveReconnects < 3) {
                                liveReconnects++
                                viewModelScope.launch {
                                    delay(1500)
                                    // The viewer may have switched channels during the 1.5 s wait.
                                    // Only the channel that stopped is restarted.
                                    if (_currentChannel.value?.id == lostChannel.id) {
                                        restartKeepingRetries(lostChannel)
                                    }
                                }
                            } else {
                                _state.value = PlaybackState.Error(
                                    "This channel keeps stopping. Tap ⟳ to try again, " +
                                    "or try another channel."
                                )
                            }
                            return
                        }
                    }
                    // IDLE and ENDED keep the previous state, so an Error set by onPlayerError or
                    // the reconnect limit is not overwritten.
                    _state.value = when (playbackState) {
                        Player.STATE_BUFFERING -> PlaybackState.Buffering
                        Player.STATE_READY -> PlaybackState.Playing
                        else -> _state.value
                    }
                }

                override fun onIsPlayingChanged(playing: Boolean) {
                    // Never play sound on the phone while the show is being
                    // shown on a TV or through a cast device.
                    if (playing && castActive) {
                        // stop() also saves progress, stops the recorder and clears the media
                        // item.
                        stop()
                        _state.value = PlaybackState.Idle
                        _isPlaying.value = false
                        return
                    }
                    _isPlaying.value = playing
                    // Each transition into playing restarts the 5 s picture check.
                    if (playing) watchForMissingPicture()
                }

                /**
                 * When the stream has video tracks but no decoder supports any
                 * of them, fall back through pictureFailed(). The software retry
                 * flag resets when the channel changes.
                 */
                override fun onTracksChanged(tracks: Tracks) {
                    val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                    val supported = groups.any { g ->
                        (0 until g.length).any { i -> g.isTrackSupported(i) }
                    }
                    // Audio-only streams have no video groups and are never treated as a picture
                    // failure.
                    if (groups.isNotEmpty() && !supported && !castActive && !tvActive) {
                        viewModelScope.launch { pictureFailed() }
                    }
                }

                override fun onRenderedFirstFrame() {
                    _firstFrame.value = true
                }

                override fun onVideoSizeChanged(size: VideoSize) {
                    if (size.width > 0 && size.height > 0) {
                        // Example: 1440×1080 with a pixel ratio of 1.333 gives about 1.78. Zero
                        // sizes are ignored, so the last known aspect stays.
                        _videoAspect.value =
                            (size.width * size.pixelWidthHeightRatio) / size.height
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Timeshift playback failed: return to live.
                    if (_liveMode.value != LiveMode.LIVE) {
                        // Applies to both PAUSED and DELAYED. goLive() replays the channel from
                        // scratch, which also stops the recorder.
                        goLive()
                        return
                    }
                    // Fell behind the live window: jump back to the live edge.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        // For a live stream the default position is the live edge. The error
                        // leaves the player idle, so prepare() is needed again.
                        seekToDefaultPosition()
                        prepare()
                        return
                    }
                    // Try the other form (.ts / .m3u8) of a live channel URL
                    // once before giving up.
                    val alternate = alternateUrl(currentUrl)
                    // One alternate attempt per play(), which resets retriedAlternate. Example:
                    // "/live/x/1.ts" is retried as "/live/x/1.m3u8".
                    if (!retriedAlternate && alternate != null) {
                        retriedAlternate = true
                        // currentUrl follows the form actually playing, so pauseLive() records
                        // that form.
                        currentUrl = alternate
                        _state.value = PlaybackState.Buffering
                        setMediaItem(MediaItem.fromUri(alternate))
                        prepare()
                        play()
                        return
                    }
                    _state.value = PlaybackState.Error(friendlyError(error))
                }
            })
        }

    /** Actual frame aspect (width × pixel ratio / height) as reported by the
     *  player. */
    private val _videoAspect = MutableStateFlow<Float?>(null)
    val videoAspect: StateFlow<Float?> = _videoAspect

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    /** When true, the player streams to a TV / cast device and never plays
     *  sound here, no matter which screen it was started from. */
    var castActive = false

    /** Offers the same show's next episode when the current one ends. */
    private val _upNext = MutableStateFlow<Channel?>(null)
    val upNext: StateFlow<Channel?> = _upNext

    private fun offerNextEpisode() {
        val current = _currentChannel.value ?: return
        if (current.contentType != ContentType.SERIES || castActive) return
        val index = channelList.indexOfFirst { it.id == current.id }
        // Null when the current episode is last or not in the list. Unlike zap, this never wraps
        // around.
        _upNext.value = if (index >= 0) channelList.getOrNull(index + 1) else null
    }

    fun playUpNext() {
        val next = _upNext.value ?: return
        _upNext.value = null
        play(next)
    }

    fun cancelUpNext() { _upNext.value = null }

    /** Stops local output because the show moved to a TV / cast device. */
    fun stopForCast() {
        saveProgress()
        recorder.stop()
        _liveMode.value = LiveMode.LIVE
        exoPlayer.stop()
        _state.value = PlaybackState.Idle
    }

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted

    /** Index into PlayerPrefs.ASPECT_LABELS. */
    private val _aspectMode = MutableStateFlow(0)
    val aspectMode: StateFlow<Int> = _aspectMode

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    internal val state: StateFlow<PlaybackState> = _state

    private val _currentChannel = MutableStateFlow<Channel?>(null)
    val currentChannel: StateFlow<Channel?> = _currentChannel

    private val _currentProgram = MutableStateFlow<EpgProgram?>(null)
    val currentProgram: StateFlow<EpgProgram?> = _currentProgram

    /** Channels currently in context, used for channel up / down zapping. */
    private var channelList: List<Channel> = emptyList()

    init {
        // Save playback progress periodically.
        viewModelScope.launch {
            while (true) {
                delay(10_000)
                // Saves only while playing, at most once every 10 s.
                if (exoPlayer.isPlaying) saveProgress()
            }
        }
    }

    fun setChannelList(channels: List<Channel>) {
        channelList = channels
    }

    /** True when leaving the app paused something that should resume on return. */
    private var resumeWhenShown = false
    /** True when returning to the app should reconnect to live TV (it was running). */
    private var reconnectLiveWhenShown = false

    /** Pause local output while the screen is off or another app is in front.
     *  Live TV that was playing is disconnected instead of paused. */
    fun onAppHidden() {
        saveProgress()
        resumeWhenShown = exoPlayer.playWhenReady && _currentChannel.value != null
        val wasLive = _currentChannel.value?.contentType == ContentType.LIVE &&
            _liveMode.value == LiveMode.LIVE
        reconnectLiveWhenShown = wasLive && resumeWhenShown
        // Live TV is stopped rather than paused, so that on return goLive() loads a fresh live
        // position instead of a stale buffer.
        if (reconnectLiveWhenShown) exoPlayer.stop() else exoPlayer.pause()
    }

    /** Resume when the app comes back. Live TV reconnects to fresh live. */
    fun onAppShown() {
        when {
            reconnectLiveWhenShown -> goLive()
            resumeWhenShown -> exoPlayer.play()
        }
        // Both flags are cleared, so a second onAppShown() without a hide does nothing.
        resumeWhenShown = false
        reconnectLiveWhenShown = false
    }

    /** Live streams can end without reporting an error; reconnect on our own
     *  a few times before showing an error. */
    private var liveReconnects = 0
    /** After a picture failure, retry with software decoders first; after
     *  that, only the error message is left. */
    @Volatile
    private var forceSoftware = false
    private var videoCheckJob: Job? = null

    private fun hasVideoTrack(): Boolean =
        exoPlayer.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }

    /** True when there is no video track, or at least one video track that a
     *  decoder supports. */
    private fun videoCanShow(): Boolean {
        val groups = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        return groups.isEmpty() || groups.any { g ->
            (0 until g.length).any { g.isTrackSupported(it) }
        }
    }

    /** Five seconds after playback starts, checks that the video actually
     *  shows a picture; skipped while casting or while the TV is active. */
    private fun watchForMissingPicture() {
        videoCheckJob?.cancel()
        videoCheckJob = viewModelScope.launch {
            delay(5_000)
            // Cast and TV flags are read after the wait, since either may change during those 5 s.
            if (castActive || tvActive) return@launch
            val noPicture =
                (hasVideoTrack() && (!videoCanShow() || exoPlayer.videoSize.width == 0))
            if (noPicture && exoPlayer.isPlaying) pictureFailed()
        }
    }

    /** The stream plays sound but no picture: retry once with software
     *  decoders unless compatibility mode is already on, otherwise show a
     *  clear message instead of an empty screen. */
    private fun pictureFailed() {
        // At most one software retry per play(), since play() resets forceSoftware. In
        // compatibility mode the software-first order is already in use, so there is nothing left
        // to retry.
        if (!forceSoftware && playerPrefs.mode != PlayerPrefs.COMPATIBILITY) {
            // Retry once with software decoders first.
            forceSoftware = true
            val pos = exoPlayer.currentPosition
            val isLive = _currentChannel.value?.contentType == ContentType.LIVE
            // stop() followed by prepare() rebuilds the decoders with forceSoftware now set, while
            // keeping the loaded media item. A live stream is not sought back, because the old
            // position no longer points at the live edge.
            exoPlayer.stop()
            exoPlayer.prepare()
            if (!isLive && pos > 0) exoPlayer.seekTo(pos)
            exoPlayer.play()
            return
        }
        exoPlayer.pause()
        _state.value = PlaybackState.Error(
            "This video's picture can't be shown on this phone (only the " +
            "sound plays). Try \"Play in another app\" (for example VLC), or " +
            "pick a different version of this title."
        )
    }

    fun togglePlayPause() {
        // On an error screen, play means "try again", not resume the dead stream.
        if (_state.value is PlaybackState.Error) {
            reload()
            return
        }
        val isLive = _currentChannel.value?.contentType == ContentType.LIVE
        if (!isLive) {
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
            return
        }
        // Live TV: pause means record, delayed play means playing the recording.
        when (_liveMode.value) {
            LiveMode.LIVE ->
                // Playing (or about to play) live: pause starts the recording.
                if (exoPlayer.isPlaying || exoPlayer.playWhenReady) pauseLive()
                else exoPlayer.play()
            LiveMode.PAUSED -> resumeDelayed()
            LiveMode.DELAYED ->
                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        }
    }

    /** True for plain HTTP streams that can be recorded while paused; HLS
     *  (.m3u8 / .m3u) and DASH (.mpd) playlists are excluded. */
    private fun canSaveWhilePaused(url: String): Boolean {
        // The query is stripped before the suffix test, so "x.m3u8?token=1" still counts as a
        // playlist.
        val path = url.substringBefore('?').lowercase()
        return url.startsWith("http", ignoreCase = true) &&
            !path.endsWith(".m3u8") && !path.endsWith(".m3u") && !path.endsWith(".mpd")
    }

    /** Pauses live TV while the recorder saves the stream. */
    private fun pauseLive() {
        // Playlists cannot be recorded, so live TV is simply paused.
        if (!canSaveWhilePaused(currentUrl)) { exoPlayer.pause(); return }
        // The player is stopped; the recording is later played through its
        // own growing-file source.
        exoPlayer.stop()
        recorder.start(currentUrl, viewModelScope)
        _liveMode.value = LiveMode.PAUSED
        _state.value = PlaybackState.Idle
    }

    /** Plays the recording from its start while it keeps growing. */
    private fun resumeDelayed() {
        val file = recorder.file
        // An empty file whose recording has stopped has nothing to play. An empty file that is
        // still recording is played, because it keeps growing.
        if (file == null || (!recorder.recording && file.length() == 0L)) {
            goLive() // nothing usable was saved
            return
        }
        exoPlayer.setMediaSource(
            ProgressiveMediaSource.Factory(
                DataSource.Factory {
                    // The source is given the recorder's live flag, so it can tell whether more
                    // data may still arrive.
                    GrowingFileDataSource(file) { recorder.recording }
                }
            ).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
        )
        exoPlayer.prepare()
        exoPlayer.play()
        _liveMode.value = LiveMode.DELAYED
    }

    /** Called when the viewer picks a language or subtitle — remembered for the
     *  next channel and episode automatically. */
    fun rememberTrackChoice(audioLang: String? = null, subtitleLang: String? = null, subtitleMode: String? = null) {
        audioLang?.let { playerPrefs.audioLang = it }
        subtitleLang?.let { playerPrefs.subtitleLang = it }
        subtitleMode?.let { playerPrefs.subtitleMode = it }
    }

    fun goLive() {
        _currentChannel.value?.let { play(it) }
    }

    /** How far behind live the viewer is. */
    fun behindLiveMs(): Long = when (_liveMode.value) {
        // Paused: time since the recording started.
        LiveMode.PAUSED -> System.currentTimeMillis() - recorder.startedAt
        // Example: recording started 60,000 ms ago and playback is 20,000 ms in, so the viewer is
        // 40,000 ms behind. The result is clamped at 0.
        LiveMode.DELAYED ->
            (System.currentTimeMillis() - recorder.startedAt - exoPlayer.currentPosition)
                .coerceAtLeast(0L)
        LiveMode.LIVE -> 0L
    }

    /** Why the recording stopped early; null while live or still recording. */
    fun timeshiftNote(): String? =
        if (_liveMode.value == LiveMode.LIVE || recorder.recording) null
        else recorder.stoppedReason

    /** Cycles through the aspect modes. Remembers the choice for this show. */
    fun cycleAspect(): String {
        // Wraps back to 0 after the last label.
        val next = (_aspectMode.value + 1) % PlayerPrefs.ASPECT_LABELS.size
        _aspectMode.value = next
        _currentChannel.value?.let { playerPrefs.setAspect(aspectKey(it), next) }
        return PlayerPrefs.ASPECT_LABELS[next]
    }

    /**
     * All episodes of one series share a key: the playlist id plus the name before the
     * double-space "  S". Other titles are keyed by stream URL.
     */
    private fun aspectKey(channel: Channel): String =
        if (channel.contentType == ContentType.SERIES && channel.name.contains("  S"))
            "series:${channel.playlistId}:${channel.name.substringBefore("  S")}"
        else channel.streamUrl

    fun toggleMute() {
        _muted.value = !_muted.value
        exoPlayer.volume = if (_muted.value) 0f else 1f
    }

    /** Seek by a relative amount, clamped at zero. */
    fun seekBy(deltaMs: Long) {
        val current = exoPlayer.currentPosition
        val target = (current + deltaMs).coerceAtLeast(0)
        exoPlayer.seekTo(target)
    }

    fun seekTo(positionMs: Long) {
        exoPlayer.seekTo(positionMs)
    }

    private fun saveProgress() {
        if (!features.current.history) return
        val channel = _currentChannel.value ?: return
        if (channel.contentType == ContentType.LIVE || channel.streamUrl.isBlank()) return
        // Only save when the loaded media item is this channel's stream.
        val playing = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString()
        // While play() is still looking up the resume position, the loaded item is the old title
        // or none. This check keeps progress from being saved under the wrong title.
        if (playing != channel.streamUrl) return
        val duration = exoPlayer.duration
        // An unknown duration or a live item is never saved.
        if (duration == C.TIME_UNSET || duration <= 0 || exoPlayer.isCurrentMediaItemLive) return
        // Position and duration are read here, on the player's thread. The coroutine only uses
        // these captured values.
        val position = exoPlayer.currentPosition
        viewModelScope.launch {
            // Repository failures are swallowed so that saving never crashes playback.
            runCatching {
                // Nearly finished or with under a minute left = episode completed.
                if (position >= duration * 95 / 100 || duration - position < 60_000) {
                    historyRepository.delete(channel.streamUrl)
                } else if (position >= MIN_SAVE_MS) {
                    historyRepository.upsert(
                        WatchHistory(
                            channel.streamUrl,
                            channel.playlistId,
                            channel.id,
                            channel.streamId,
                            channel.name,
                            channel.logoUrl,
                            channel.categoryId,
                            channel.contentType.name,
                            position,
                            duration,
                            System.currentTimeMillis()
                        )
                    )
                }
            }
        }
    }

    /** Stops playback and clears the current media item (used when leaving TV). */
    fun stop() {
        saveProgress()
        _upNext.value = null
        recorder.stop()
        _liveMode.value = LiveMode.LIVE
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        _state.value = PlaybackState.Idle
    }

    /** Set while the TV screen is active; the no-picture checks are skipped then. */
    @Volatile
    var tvActive = false

    private fun restartKeepingRetries(channel: Channel) {
        val retries = liveReconnects
        play(channel)
        // play() sets the counter back to 0. Restoring it here keeps the limit of 3 reconnects
        // across automatic restarts of the same channel.
        liveReconnects = retries
    }

    fun play(channel: Channel) {
        // Each new channel gets a fresh software retry, reconnect budget and picture check.
        forceSoftware = false
        _firstFrame.value = false
        videoCheckJob?.cancel()
        liveReconnects = 0
        // Save the outgoing title while it's still the one loaded.
        saveProgress()
        _upNext.value = null
        // Recording from the previous channel must never mix into this one.
        recorder.stop()
        _liveMode.value = LiveMode.LIVE
        _currentChannel.value = channel
        _aspectMode.value = playerPrefs.getAspect(aspectKey(channel))
        _state.value = PlaybackState.Buffering
        currentUrl = channel.streamUrl
        retriedAlternate = false
        // The TV / cast device is playing this show: never play sound on the phone.
        if (castActive) {
            exoPlayer.stop()
            _state.value = PlaybackState.Idle
            loadCurrentProgram(channel)
            return
        }
        // On-demand: continue where we left off, minus a few seconds.
        if (channel.contentType != ContentType.LIVE && channel.streamUrl.isNotBlank()) {
            // Stops the previous item so it doesn't keep playing during the history lookup.
            exoPlayer.stop()
            viewModelScope.launch {
                val saved = if (features.current.history) runCatching {
                    historyRepository.get(channel.streamUrl)
                }.getOrNull() else null
                // The user may have moved on while we looked up the position.
                if (currentUrl != channel.streamUrl) return@launch
                // Example: a saved 125,000 ms resumes at 120,000 ms. A saved value under 15,000 ms
                // starts at 0.
                val start = if (saved != null && saved.positionMs >= MIN_SAVE_MS)
                    (saved.positionMs - 5_000).coerceAtLeast(0) else 0L
                exoPlayer.setMediaItem(MediaItem.fromUri(channel.streamUrl), start)
                exoPlayer.prepare()
                exoPlayer.play()
            }
        } else {
            exoPlayer.setMediaItem(MediaItem.fromUri(channel.streamUrl))
            exoPlayer.prepare()
            exoPlayer.play()
        }
        loadCurrentProgram(channel)
    }

    /** Turns a technical playback error into plain English. */
    private fun friendlyError(error: PlaybackException): String {
        // Walks the whole cause chain, because the HTTP status may be wrapped several levels deep.
        val http = generateSequence<Throwable>(error.cause) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        val msg = when {
            http?.responseCode == 401 || http?.responseCode == 403 ||
                http?.responseCode == 458 ->
                "Your provider refused this stream. Your subscription may have " +
                    "expired, or too many devices are watching at once."
            http?.responseCode == 404 || http?.responseCode == 410 ->
                "This stream isn't available right now."
            // Any 5xx status.
            http != null && http.responseCode >= 500 ->
                "Your provider's server is having problems (error ${http.responseCode}). " +
                    "Try again in a few minutes."
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Couldn't connect to the stream. Check your internet connection."
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                "This video's format couldn't be played here. Try Settings → " +
                    "Video player → compatibility mode, or \"Play in another app\"."
            else ->
                "This stream couldn't be played " +
                    "(${error.errorCodeName.removePrefix("ERROR_CODE_").lowercase().replace('_', ' ')})."
        }
        return "$msg\nTap ⟳ to try again."
    }

    private fun alternateUrl(url: String): String? = when {
        url.contains("/live/") && url.endsWith(".ts") ->
            url.removeSuffix(".ts") + ".m3u8"
        url.contains("/live/") && url.endsWith(".m3u8") ->
            url.removeSuffix(".m3u8") + ".ts"
        else -> null
    }

    fun reload() {
        _currentChannel.value?.let { play(it) }
    }

    fun playNextChannel() = zap(+1)
    fun playPreviousChannel() = zap(-1)

    private fun zap(offset: Int) {
        val current = _currentChannel.value ?: return
        val index = channelList.indexOfFirst { it.id == current.id }
        // A channel that is not in the current list does not zap.
        if (index == -1 || channelList.isEmpty()) return
        // mod never returns a negative value: from the last index +1 gives 0, and from 0, −1 gives
        // size − 1.
        val target = (index + offset).mod(channelList.size)
        play(channelList[target])
    }

    fun toggleFavorite() {
        val channel = _currentChannel.value ?: return
        if (channel.id <= 0) return
        viewModelScope.launch {
            channelRepository.toggleFavorite(channel.id, !channel.isFavorite)
            // The viewer may have zapped meanwhile; only a channel still current is refreshed.
            if (_currentChannel.value?.id != channel.id) return@launch
            // Refresh local copy so the UI reflects the change immediately.
            _currentChannel.value = channelRepository.getById(channel.id)
                ?: channel.copy(isFavorite = !channel.isFavorite)
        }
    }

    private fun loadCurrentProgram(channel: Channel) {
        // Clears the program, so the previous channel's program is not shown for a channel without
        // EPG data.
        val epgId = channel.epgChannelId ?: run {
            _currentProgram.value = null
            return
        }
        viewModelScope.launch {
            val program = epgRepository.getCurrentProgram(epgId)
            // A lookup that finishes after a zap must not show this channel's program on the next.
            if (_currentChannel.value?.id == channel.id) _currentProgram.value = program
        }
    }

    /** Player handed to the media session: next / previous zap channels or
     *  episodes (seek in movies), and play / pause drive timeshift on live TV. */
    private val buttonPlayer = object : ForwardingPlayer(exoPlayer) {
        override fun seekToNext() = buttonSkip(+1)
        override fun seekToNextMediaItem() = buttonSkip(+1)
        override fun seekToPrevious() = buttonSkip(-1)
        override fun seekToPreviousMediaItem() = buttonSkip(-1)

        private fun isLive() = _currentChannel.value?.contentType == ContentType.LIVE
        private fun isSeries() = _currentChannel.value?.contentType == ContentType.SERIES
        private fun buttonSkip(offset: Int) = when {
            // Next / previous means next / previous episode on a series and
            // channel up / down on live TV.
            isLive() || isSeries() ->
                if (offset > 0) playNextChannel() else playPreviousChannel()
            // Movies: jump 30 s forward or 10 s back.
            else -> seekBy(if (offset > 0) 30_000L else -10_000L)
        }

        // Controllers only offer next / previous when these commands are
        // advertised.
        override fun getAvailableCommands() = super.getAvailableCommands().buildUpon()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
            )
            .build()

        // Answers from the widened set, so the added next / previous commands report as available.
        override fun isCommandAvailable(command: Int) =
            availableCommands.contains(command)

        override fun play() {
            if (_state.value is PlaybackState.Error) {
                reload()
            } else if (isLive() && _liveMode.value == LiveMode.PAUSED) {
                // Play after a live pause starts the recording instead of jumping back to live.
                resumeDelayed() // Play after pause = the delay
            } else {
                super.play()
            }
        }

        override fun pause() {
            // Pause on live TV means record the stream, not stop it.
            if (isLive() && _liveMode.value == LiveMode.LIVE) pauseLive()
            else super.pause()
        }
    }

    /** System-wide transport controls for notifications, the lock screen and
     *  remotes, attached to the in-app player. */
    internal val mediaSession: MediaSession =
        MediaSession.Builder(getApplication(), buttonPlayer)
            .setId("player-${System.identityHashCode(this@PlayerViewModel)}")
            .build()

    /** Feature switches; progress is only saved and resumed when history is on. */
    val features = getApplication<IPTVApplication>().features

    /**
     * Removes recording files left behind when an earlier run was killed during timeshift.
     */
    init {
        // Clips a run killed mid-show left behind go now.
        recorder.cleanUpLeftovers()
    }

    /**
     * Progress is saved while the player still holds the position. The session is released before
     * the player it wraps.
     */
    override fun onCleared() {
        saveProgress()
        recorder.stop()
        mediaSession.release()
        exoPlayer.release()
        super.onCleared()
    }
}
