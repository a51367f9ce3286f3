/*
 * Walks an XMLTV stream event by event and turns each programme element into an EpgProgram. Local
 * variables hold the programme currently open: its start tag supplies channel and times, text
 * events fill title and description, and its end tag emits a row. Times become epoch milliseconds
 * through parseXmltvDate.
 */
package com.custom.iptvplayer.data.parser

import android.util.Xml
import com.custom.iptvplayer.data.model.EpgProgram
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses XMLTV data (EPG format) into [EpgProgram] rows ready to persist.
 *
 * Uses the pull parser rather than DOM, so memory stays constant regardless
 * of file size. Dates are in the XMLTV `yyyyMMddHHmmss Z` format.
 */
object XmltvParser {

    /**
     * The pattern needs a space and a numeric offset after the 14 timestamp digits, which is why
     * parseXmltvDate appends one when it is missing.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(input: InputStream): List<EpgProgram> {
        val programs = mutableListOf<EpgProgram>()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var channelId: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var desc: String? = null
        var inProgramme = false
        // Tracks the innermost open element, so that text can be routed to title or desc.
        var currentTag: String? = null

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    currentTag = parser.name
                    // Clearing title and desc here keeps values from the previous programme from
                    // leaking into this one.
                    if (parser.name == "programme") {
                        inProgramme = true
                        channelId = parser.getAttributeValue(null, "channel")
                        start = parseXmltvDate(parser.getAttributeValue(null, "start"))
                        stop = parseXmltvDate(parser.getAttributeValue(null, "stop"))
                        title = null
                        desc = null
                    }
                }
                // Text outside a programme, such as channel display names, is ignored.
                XmlPullParser.TEXT -> if (inProgramme) {
                    val text = parser.text?.trim()
                    if (!text.isNullOrBlank()) {
                        when (currentTag) {
                            "title" -> title = text
                            "desc" -> desc = text
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "programme") {
                        // A programme missing its channel, a parseable start or stop, or a title
                        // is dropped; the description is optional.
                        if (channelId != null && start != null && stop != null && title != null) {
                            programs += EpgProgram(
                                epgChannelId = channelId,
                                title = title,
                                description = desc,
                                startTimeMillis = start,
                                endTimeMillis = stop,
                            )
                        }
                        inProgramme = false
                    }
                    // Reset on every end tag so trailing text after a closing title is not
                    // assigned to it.
                    currentTag = null
                }
            }
            eventType = parser.next()
        }
        return programs
    }

    private fun parseXmltvDate(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        return try {
            // No timezone offset given: assume UTC.
            val normalized = if (raw.contains(" ")) raw else "$raw +0000"
            dateFormat.parse(normalized)?.time
        } catch (e: Exception) {
            null
        }
    }
}
