/*
 * Discovers TVs on the local Wi-Fi by SSDP multicast and controls one of them over HTTP, either as
 * a UPnP AVTransport renderer through SOAP calls or as a Roku through ECP paths. A background loop
 * sends M-SEARCH rounds, and each reply's location is fetched and parsed into a Device that is
 * merged into the devices flow. castTo stores the chosen device in current, load sends the stream
 * to it, and startPolling keeps remotePlaying in step with the TV until disconnect clears current.
 * State flows carry the device list, the connected name, the play state and a one-shot message for
 * the UI, and all network work runs on the IO dispatcher in one shared scope.
 */
package com.custom.iptvplayer.cast

import android.content.Context
import android.net.wifi.WifiManager
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Finds TVs on the local network (UPnP/DLNA and Roku) and casts to them. */
class DlnaController private constructor(context: Context) {

    /**
     * One discovered TV; id is the UPnP UDN, a "roku:"-prefixed serial or the description
     * location, and is the key used to replace an earlier entry for the same TV.
     */
    data class Device(
        val id: String,
        val name: String,
        val model: String?,
        val controlUrl: String,
        /** "roku" means we talk Roku ECP instead of UPnP. */
        val serviceType: String,
    ) {
        /**
         * Chooses between the ECP branches and the SOAP branches throughout the controller.
         */
        val isRoku get() = serviceType == ROKU
    }

    /**
     * The instance is a process-wide singleton, so it keeps the application context rather than
     * whichever Activity context first asked for it.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed discovery, cast or poll coroutine from cancelling the others
     * in this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Short timeouts keep a TV that has gone silent from stalling a describe, SOAP call or poll
     * for long.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Sorted by lower-cased name and deduplicated by id; writers hold its monitor while they
     * rewrite it.
     */
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices

    /**
     * Holds the connected TV's display name, or null when nothing is connected.
     */
    private val _connectedTo = MutableStateFlow<String?>(null)
    val connectedTo: StateFlow<String?> = _connectedTo

    /** Whether the TV reports it's currently playing. Our best guess from polls. */
    private val _remotePlaying = MutableStateFlow(false)
    val remotePlaying: StateFlow<Boolean> = _remotePlaying

    /**
     * A one-shot user-facing error; the UI is expected to show it and then call clearMessage.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    fun clearMessage() { _message.value = null }

    /**
     * The SSDP loop; startSearching and stopSearching keep at most one running.
     */
    private var searchJob: Job? = null
    private var pollJob: Job? = null
    /**
     * The TV that load, togglePlayback and polling talk to; castTo sets it and disconnect clears
     * it.
     */
    private var current: Device? = null
    /**
     * Description locations currently being fetched, so replies that repeat a location while it is
     * in flight start no second describe.
     */
    private val describing = HashSet<String>()

    // ---- Discovery ----------------------------------------------------------

    fun startSearching() {
        // A second call while the loop is running does nothing.
        if (searchJob?.isActive == true) return
        searchJob = scope.launch {
            while (isActive) {
                // Any failure in one round is swallowed so the loop keeps searching; each round
                // listens for about 3.5 seconds and then waits 6 more.
                runCatching { searchOnce() }
                delay(6000)
            }
        }
    }

    /**
     * Devices already found stay in the devices list after the search stops.
     */
    fun stopSearching() { searchJob?.cancel(); searchJob = null }

    private suspend fun searchOnce() {
        // Android Wi-Fi drops incoming multicast unless a MulticastLock is held; without the
        // WifiManager the search still runs, just without the lock.
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wifi?.createMulticastLock("iptv-dlna")?.apply {
            // Not reference-counted, so the single release in finally frees it however many times
            // acquire ran.
            setReferenceCounted(false); acquire()
        }
        try {
            // Created unbound so reuseAddress can be set before bind; port 0 lets the system pick
            // a free local port.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(0))
                // Each receive gives up after 800 ms, which lets the loop below check its deadline
                // even when no reply arrives.
                socket.soTimeout = 800

                // ssdpHost and ssdpPort are read on every round, so changing them affects the next
                // search.
                val addr = InetAddress.getByName(ssdpHost)
                // Search for UPnP renderers and for Rokus (ECP).
                val targets = listOf(
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                    "roku:ecp",
                )
                // UDP gives no delivery guarantee, so each of the three searches is sent twice,
                // six datagrams in all; a failed send is skipped.
                repeat(2) {
                    for (st in targets) {
                        // MX: 2 asks devices to spread their replies over up to 2 seconds, which
                        // the 3.5 second listen window below covers.
                        val msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
                            "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n"
                        val bytes = msg.toByteArray()
                        runCatching { socket.send(DatagramPacket(bytes, bytes.size, addr, ssdpPort)) }
                    }
                }

                // One buffer is reused for every reply, and only packet.length bytes of it are
                // read each time.
                val buf = ByteArray(2048)
                val until = System.currentTimeMillis() + 3500
                while (System.currentTimeMillis() < until) {
                    val packet = DatagramPacket(buf, buf.size)
                    // A timeout only means no reply in the last 800 ms, so it loops back to the
                    // deadline check.
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { continue }
                    val text = String(packet.data, 0, packet.length)
                    val location = text.lineSequence()
                        .firstOrNull { it.startsWith("location:", true) }
                        ?.substringAfter(':')?.trim() ?: continue

                    // add returns false while the same location is still being described, which
                    // stops duplicate fetches from the repeated searches.
                    val isNew = synchronized(describing) { describing.add(location) }
                    // Read as "the ST line names roku:ecp" OR ("Roku" appears anywhere in the
                    // reply AND the location uses port 8060).
                    val isRoku = text.lineSequence().any {
                        it.startsWith("st:", true) && it.contains("roku:ecp", true)
                    } || text.contains("Roku", ignoreCase = true) && location.contains(":8060")
                    // Each description runs in its own coroutine so slow HTTP doesn't hold up the
                    // receive loop; the location is released afterwards so later rounds describe
                    // the device again and refresh its entry.
                    if (isNew) scope.launch {
                        runCatching { if (isRoku) describeRoku(location) else describe(location) }
                        synchronized(describing) { describing.remove(location) }
                    }
                }
            }
        } finally {
            runCatching { lock?.release() }
        }
    }

    /** Read the device's description XML and keep it if it offers AVTransport. */
    private fun describe(location: String) {
        // The returns inside use leave describe entirely, so a non-success status or empty body
        // adds no device; network errors propagate to the runCatching in searchOnce.
        val body = http.newCall(Request.Builder().url(location).build()).execute()
            .use { if (!it.isSuccessful) return; it.body?.string() ?: return }

        // Namespaces are off, so tags are matched by their plain names such as "service" and
        // "controlURL".
        val doc = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // The description comes from the network: never pull in external entities.
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            // Each setFeature is wrapped because a parser that lacks the feature throws, and
            // parsing should still go ahead.
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
            .newDocumentBuilder().parse(body.byteInputStream())
        val root = doc.documentElement

        // Relative control URLs resolve against URLBase when the description gives one, otherwise
        // against the description's own URL.
        val urlBase = root.text("URLBase") ?: location

        val services = root.getElementsByTagName("service")
        for (i in 0 until services.length) {
            val service = services.item(i) as? Element ?: continue
            val type = service.text("serviceType") ?: continue
            // Only AVTransport services are kept; any version matches because only the
            // ":AVTransport:" part is checked.
            if (!type.contains(":AVTransport:")) continue
            val control = service.text("controlURL") ?: continue
            val controlUrl = runCatching { URL(URL(urlBase), control).toString() }.getOrNull()
                ?: continue

            // Friendly name lives on whichever <device> owns this service.
            var holder: Node? = service.parentNode
            // Walks up from the service until it reaches the enclosing device element, so in a
            // description with embedded devices the name comes from the one that owns AVTransport.
            while (holder != null && holder.nodeName != "device") holder = holder.parentNode
            // If no device ancestor is found, the lookups fall back to the whole document.
            val device = holder as? Element ?: root
            val name = device.text("friendlyName") ?: "TV"
            val model = listOfNotNull(device.text("manufacturer"), device.text("modelName"))
                .joinToString(" ").ifBlank { null }
            // Without a UDN the location serves as the id, so the same TV replying from another
            // location would be listed twice.
            val id = device.text("UDN") ?: location

            // The full service type is kept because soap uses it as the action namespace and in
            // the SOAPACTION header.
            val discovered = Device(id, name, model, controlUrl, type)
            // Replace-then-sort under the lock, because several describe coroutines may finish at
            // the same time.
            synchronized(_devices) {
                _devices.value = (_devices.value.filter { it.id != id } + discovered)
                    .sortedBy { it.name.lowercase() }
            }
            // Only the first AVTransport service in a description becomes a device.
            return
        }
    }

    /**
     * Returns the trimmed text of the first element with that tag anywhere below this element, or
     * null if it is missing or blank.
     */
    private fun Element.text(tag: String): String? =
        getElementsByTagName(tag).item(0)?.textContent?.trim()?.ifEmpty { null }

    /** Read a Roku's device-info over ECP and keep it. */
    private fun describeRoku(location: String) {
        val base = location.trimEnd('/') + "/"
        val xml = http.newCall(Request.Builder().url(base + "query/device-info").build()).execute()
            .use { if (!it.isSuccessful) return; it.body?.string() ?: return }

        // A plain regex read, enough for flat device-info fields; a tag written with attributes
        // would not match.
        fun tag(t: String): String? =
            Regex("<$t>([^<]*)</$t>").find(xml)?.groupValues?.get(1)?.trim()?.ifEmpty { null }

        // A body with none of these markers is not taken as Roku device-info and is dropped.
        if (tag("is-tv") == null && tag("model-name") == null && !xml.contains("device-info")) return

        val name = tag("user-device-name") ?: tag("friendly-device-name")
            ?: tag("default-device-name") ?: "Roku"
        // distinct keeps "Roku" from appearing twice when model-name is itself "Roku".
        val model = listOfNotNull("Roku", tag("model-name")).distinct().joinToString(" ")
        // The "roku:" prefix keeps these ids from clashing with UPnP UDNs; the base URL is the
        // last fallback.
        val id = "roku:" + (tag("serial-number") ?: tag("udn") ?: base)

        // controlUrl holds the ECP base URL, which rokuPost and the polls extend with paths such
        // as "keypress/Home".
        val discovered = Device(id, name, model, base, ROKU)
        synchronized(_devices) {
            _devices.value = (_devices.value.filter { it.id != id } + discovered)
                .sortedBy { it.name.lowercase() }
        }
    }

    // ---- Control ------------------------------------------------------------

    fun castTo(device: Device, channel: Channel, positionMs: Long) {
        // current has to be set before load, which returns at once when it is null.
        current = device
        _connectedTo.value = device.name
        load(channel, positionMs, firstTime = true)
        startPolling()
    }

    /**
     * Also used to switch channels on an already-connected TV; firstTime only controls whether a
     * failure disconnects.
     */
    fun load(channel: Channel, positionMs: Long = 0, firstTime: Boolean = false) {
        val device = current ?: return
        // A local file URL could not be fetched by the TV, so it is refused with a message before
        // any request.
        if (channel.streamUrl.startsWith("file:")) {
            _message.value = "Downloaded videos can't be sent to the TV."
            return
        }
        scope.launch {
            val live = channel.contentType == ContentType.LIVE
            val url = channel.streamUrl
            val mime = mimeOf(url)

            // The Roku branch returns inside the coroutine, so none of the SOAP steps below run
            // for a Roku.
            if (device.isRoku) {
                runCatching { rokuPlay(device, channel, positionMs) }.fold(
                    onSuccess = { _remotePlaying.value = true },
                    onFailure = {
                        val why = rokuError
                        _message.value = when {
                            // A 403 is access refusal, not a player problem.
                            why != null && why.contains("403") ->
                                "The Roku blocked the request (it said: $why). On the Roku: " +
                                    "Settings → System → Advanced system settings → Control by " +
                                    "mobile apps → Network access → Permissive, then restart the Roku."
                            // Matches the reason that waitForRokuPlayer gives when the player
                            // reports an error.
                            why != null && why.contains("couldn't play") ->
                                "The Roku opened its player but couldn't play this stream. " +
                                    "Try a movie, or a different channel."
                            // Matches the prefix that rokuPlay gives when the sideloaded player
                            // app failed.
                            why != null && why.startsWith("Mini TV Pro") ->
                                "The Mini TV Pro app on the Roku couldn't play this stream. " +
                                    "Try another channel or a movie."
                            else ->
                                "The Roku didn't start playing ($why). Your Roku doesn't let " +
                                    "apps send it videos directly. Install the Mini TV Pro app " +
                                    "on the Roku (see the setup steps) and try again."
                        }
                        if (firstTime) disconnect()
                    },
                )
                // Playing state is set only after rokuPlay confirmed the player started.
                return@launch
            }

            // UPnP: stop whatever is playing, set the new URI, then play.
            runCatching { soap(device, "Stop") }

            // The && short-circuits, so Play is sent only after SetAVTransportURI succeeded; the
            // DIDL is escaped a second time because it travels as text inside CurrentURIMetaData.
            val ok = runCatching {
                soap(device, "SetAVTransportURI",
                    "<CurrentURI>${esc(url)}</CurrentURI>" +
                        "<CurrentURIMetaData>${esc(didl(channel.name, url, mime, live))}</CurrentURIMetaData>")
            }.isSuccess && runCatching { soap(device, "Play", "<Speed>1</Speed>") }.isSuccess

            // When a channel switch fails on an existing connection the TV stays connected; only a
            // failed first cast disconnects.
            if (!ok) {
                _message.value = "The TV couldn't play this. Some TVs can't play certain " +
                    "streams - try \"Play in another app\" with a casting app instead."
                if (firstTime) disconnect()
                return@launch
            }
            _remotePlaying.value = true
            // Resume from the saved position.
            if (!live && positionMs > 5_000) {
                delay(2500)
                runCatching { soap(device, "Seek",
                    "<Unit>REL_TIME</Unit><Target>${hms(positionMs)}</Target>") }
            }
        }
    }

    /**
     * The button state flips at once and is put back if the command fails.
     */
    fun togglePlayback() {
        val device = current ?: return
        val wasPlaying = _remotePlaying.value
        _remotePlaying.value = !wasPlaying
        scope.launch {
            val ok = runCatching {
                when {
                    // Mini TV Pro takes its own pause/resume commands.
                    device.isRoku && usingMiniTv ->
                        rokuPost(device, if (wasPlaying) "input?cmd=pause" else "input?cmd=resume")
                    // Without the sideloaded app, the same Play keypress is sent whether the TV
                    // was playing or paused, so wasPlaying is not used.
                    device.isRoku -> rokuPost(device, "keypress/Play")
                    wasPlaying -> soap(device, "Pause")
                    else -> soap(device, "Play", "<Speed>1</Speed>")
                }
            }.isSuccess
            if (!ok) {
                _remotePlaying.value = wasPlaying
                _message.value = "The TV didn't respond."
            }
        }
    }

    /** Stop the TV and forget about it. */
    fun stopCasting() {
        // The device is captured first because disconnect clears current.
        val device = current
        disconnect()
        device?.let {
            scope.launch {
                runCatching {
                    when {
                        // Mini TV Pro has its own stop command.
                        it.isRoku && usingMiniTv -> rokuPost(it, "input?cmd=stop")
                        // Without the sideloaded app there is no stop command, so it sends Home to
                        // leave the player.
                        it.isRoku -> rokuPost(it, "keypress/Home")
                        else -> soap(it, "Stop")
                    }
                }
            }
        }
    }

    /** Forget the connected TV without sending it anything. */
    internal fun disconnect() {
        // Cancelling the poll first keeps it from setting remotePlaying again after it has been
        // reset.
        pollJob?.cancel(); pollJob = null
        current = null
        _connectedTo.value = null
        _remotePlaying.value = false
    }

    /** Why the last Roku cast failed, or null; shown in the error message. */
    private var rokuError: String? = null

    /** Whether the last Roku cast went to Mini TV Pro. */
    @Volatile private var usingMiniTv = false

    /**
     * Play on a Roku via Roku ECP. Throws unless playback is confirmed to
     * start; the reason is left in [rokuError] for [load].
     */
    internal fun rokuPlay(device: Device, channel: Channel, positionMs: Long = 0) {
        // The extension is read with any query string removed, e.g. ".../1.ts?token=a" becomes
        // hls; a live channel without a known extension is also sent as hls.
        val url = CastController.castableUrl(channel)
        val lower = url.substringBefore('?').lowercase()
        val format = when {
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") -> "hls"
            lower.endsWith(".mkv") -> "mkv"
            lower.endsWith(".mov") -> "mov"
            lower.endsWith(".ts") || channel.contentType == ContentType.LIVE -> "hls"
            else -> "mp4"
        }
        fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
        val title = enc(channel.name)
        // The logo is added only for http or https URLs.
        val logo = channel.logoUrl
            ?.takeIf { it.startsWith("http") }
            ?.let { "&k=" + enc(it) } ?: ""
        val direct = "t=v&u=${enc(url)}&videoName=$title&videoFormat=$format$logo"

        // Costs one app-list request; when the app with id "dev" is present, it is launched and
        // the other targets are not tried.
        if (rokuHasMiniTv(device)) {
            val live = channel.contentType == ContentType.LIVE
            // Position goes in whole seconds, e.g. 90,500 ms gives pos=90, and only for non-live
            // channels past 5 seconds.
            val query = "url=${enc(url)}&format=$format&title=${enc(channel.name)}" +
                "&live=${if (live) 1 else 0}" +
                (if (!live && positionMs > 5_000) "&pos=${positionMs / 1000}" else "")
            // Sideloaded apps run under the id "dev".
            rokuPost(device, "launch/dev?$query")
            usingMiniTv = true

            // Null means the player started, so the reason is cleared and the cast counts as done.
            val failure = waitForRokuPlayer(device) ?: run { rokuError = null; return }
            rokuError = "Mini TV Pro on the Roku: $failure"
            throw IllegalStateException("Roku couldn't play")
        }

        usingMiniTv = false
        // Without Mini TV Pro, try the other launch targets in turn.
        val targets = listOf(
            "input/15985?$direct",
            "launch/15985?$direct",
            "launch/2213?contentId=${enc(url)}&mediaType=" +
                if (channel.contentType == ContentType.LIVE) "live" else "movie",
        )
        // Collects one reason per failed target so the final message shows why each attempt
        // failed.
        val reasons = mutableListOf<String>()
        for (path in targets) {
            try {
                rokuPost(device, path)
            } catch (e: RokuRefused) {
                // A refusal reads like "403 (Forbidden)", or just the code when the body was
                // blank.
                reasons += e.code.toString() + (e.detail.ifBlank { null }?.let { " ($it)" } ?: "")
                continue
            } catch (e: IOException) {
                reasons += "no answer"
                continue
            }
            // A target that accepted the request still counts as failed unless the player really
            // starts within the wait.
            val failure = waitForRokuPlayer(device)
            if (failure == null) { rokuError = null; return }
            reasons += failure
        }
        // All targets failed; load reads rokuError after catching this exception.
        rokuError = reasons.joinToString(", ")
        throw IllegalStateException("Roku refused")
    }

    /**
     * Waits up to 8 seconds for the Roku's player to start. Returns null once
     * it runs, otherwise the reason it didn't.
     */
    private fun waitForRokuPlayer(device: Device): String? {
        // Kept as the answer if no poll ever reports a player state.
        var last = "nothing started"
        val deadline = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < deadline) {
            // Blocks the calling thread; callers run on the IO dispatcher. Sleeping before each
            // poll allows about eight polls in the 8 seconds.
            Thread.sleep(1000)
            // An unreachable Roku does not end the wait; the next second is tried.
            val xml = runCatching {
                http.newCall(Request.Builder().url("${device.controlUrl}query/media-player").build())
                    .execute().use { it.body?.string() ?: "" }
            }.getOrNull() ?: continue

            val state = Regex("<player[^>]*state=\"([^\"]*)\"").find(xml)?.groupValues?.get(1)
            // An error flag ends the wait at once, whatever the state says.
            val failed = Regex("<player[^>]*error=\"true\"").containsMatchIn(xml)
            if (failed) return "the Roku couldn't play this stream"
            if (state == "play" || state == "buffering" || state == "startup" || state == "pause") {
                return null // it's running
            }
            // Remembers the latest state, such as "close", as the reason to report if time runs
            // out.
            if (state != null) last = "Roku player: $state"
        }
        return last
    }

    /** A non-success reply from the Roku, with the start of its body. */
    private class RokuRefused(val code: Int, val detail: String) :
        Exception("Roku answered $code $detail")

    /**
     * ECP commands are POSTs with an empty body; any non-2xx reply becomes RokuRefused, while
     * network failures surface as IOException.
     */
    private fun rokuPost(device: Device, path: String) {
        val req = Request.Builder()
            .url(device.controlUrl + path)
            .post(ByteArray(0).toRequestBody(null))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Keep the Roku's reason short for the error message.
                val detail = resp.body?.string().orEmpty().take(80)
                    .replace(Regex("\\s+"), " ").trim()
                throw RokuRefused(resp.code, detail)
            }
        }
    }

    /** Is the side-loaded player on this Roku? (Costs one request per cast.) */
    private fun rokuHasMiniTv(device: Device): Boolean = try {
        val xml = http.newCall(
            Request.Builder().url(device.controlUrl + "query/apps").build()
        ).execute().use { it.body?.string().orEmpty() }
        xml.contains("id=\"dev\"")
    } catch (_: Throwable) {
        false
    }

    /**
     * Replaces any earlier poll; the loop ends on its own once current becomes null.
     */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            var misses = 0
            // Polls every 3 seconds; five misses in a row, about 15 seconds of silence,
            // disconnect.
            while (isActive && current != null) {
                delay(3000)
                // Re-read each time because disconnect may have cleared current during the delay.
                val device = current ?: break

                if (device.isRoku) {
                    // Rokus speak ECP: ask the media player for its state.
                    val xml = runCatching {
                        http.newCall(Request.Builder()
                            .url("${device.controlUrl}query/media-player").build())
                            .execute().use { it.body?.string() }
                    }.getOrNull()
                    if (xml == null) {
                        if (++misses >= 5) { _message.value = "Lost contact with the Roku."; disconnect() }
                    } else {
                        misses = 0
                        // States not listed leave remotePlaying unchanged.
                        when (Regex("<player[^>]*state=\"([^\"]*)\"").find(xml)?.groupValues?.get(1)) {
                            "play", "buffering", "startup" -> _remotePlaying.value = true
                            "pause", "stop", "close" -> _remotePlaying.value = false
                            else -> {}
                        }
                    }
                    continue
                }

                // A SOAP fault or refusal counts as a missed poll, just like no answer.
                val xml = runCatching { soap(device, "GetTransportInfo") }.getOrNull()
                if (xml == null) {
                    // Give up after 5 missed polls in a row.
                    if (++misses >= 5) {
                        _message.value = "Lost contact with the TV."
                        disconnect()
                    }
                    continue
                }
                misses = 0
                // The transport state is read with a plain regex; any other value leaves
                // remotePlaying as it was.
                when (Regex("<CurrentTransportState>([^<]*)<")
                    .find(xml)?.groupValues?.get(1)) {
                    "PLAYING" -> _remotePlaying.value = true
                    "TRANSITIONING" -> _remotePlaying.value = true
                    "PAUSED", "PAUSED_PLAYBACK", "STOPPED", "NO_MEDIA_PRESENT" ->
                        _remotePlaying.value = false
                }
            }
        }
    }

    // ---- SOAP ---------------------------------------------------------------

    private fun soap(device: Device, action: String, args: String = ""): String {
        // InstanceID 0 is sent with every action, and the action element uses the device's service
        // type as its namespace.
        val envelope = """<?xml version="1.0" encoding="utf-8"?>""" +
            """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """ +
            """s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""" +
            """<s:Body><u:$action xmlns:u="${device.serviceType}">""" +
            """<InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"""

        // SOAPACTION takes the form "serviceType#Action" in quotes, e.g.
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        val request = Request.Builder()
            .url(device.controlUrl)
            .header("SOAPACTION", "\"${device.serviceType}#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()

        return http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A non-2xx reply becomes an IllegalStateException, which callers catch with
            // runCatching; on success the reply body is returned for parsing.
            if (!resp.isSuccessful) error("TV refused $action (${resp.code})")
            body
        }
    }

    private fun didl(title: String, url: String, mime: String, live: Boolean): String {
        // The live and on-demand metadata differ only in the OP value; the flags string is the
        // same for both.
        val dlna = if (live)
            "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
        else
            "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
        // Title and URL are escaped here, and load escapes the whole DIDL once more when it nests
        // it in the SOAP body.
        return """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" """ +
            """xmlns:dc="http://purl.org/dc/elements/1.1/" """ +
            """xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">""" +
            """<item id="0" parentID="-1" restricted="1">""" +
            "<dc:title>${esc(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            """<res protocolInfo="http-get:*:$mime:$dlna">${esc(url)}</res>""" +
            "</item></DIDL-Lite>"
    }

    /**
     * Picks the MIME type from the extension without the query; anything unknown, such as ".ts" or
     * no extension, is sent as MPEG-TS.
     */
    private fun mimeOf(url: String): String {
        val lower = url.substringBefore('?').lowercase()
        return when {
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") -> "application/vnd.apple.mpegurl"
            lower.endsWith(".mp4") || lower.endsWith(".m4v") || lower.endsWith(".mov") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".webm") -> "video/webm"
            else -> "video/mp2t"
        }
    }

    /**
     * Formats a position as hours, minutes and seconds, e.g. 3,725,000 ms gives "01:02:05"; hours
     * are not capped at 24.
     */
    private fun hms(ms: Long): String {
        val s = ms / 1000
        return "%02d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    }

    /**
     * Ampersands are replaced first so the entities added afterwards aren't escaped again, e.g.
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private fun esc(s: String) = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    companion object {
        // The serviceType value that marks a Device as a Roku.
        const val ROKU = "roku"

        /**
         * Where the M-SEARCH goes: the SSDP multicast group by default. Runs and tests point it
         * at a stand-in on 127.0.0.1.
         */
        @Volatile var ssdpHost = "239.255.255.250"
        // Volatile so a change made on another thread is seen by the next search round.
        @Volatile var ssdpPort = 1900

        // The first caller's context creates the single instance; later calls get it back and
        // their context is not used.
        @Volatile private var instance: DlnaController? = null
        // Double-checked locking: the volatile read avoids the lock once the instance exists, and
        // the second check inside the lock stops two threads from each creating one.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: DlnaController(context).also { instance = it }
        }
    }
}
