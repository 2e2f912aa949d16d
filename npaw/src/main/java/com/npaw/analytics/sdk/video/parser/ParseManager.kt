/*
 * Works out the real media resource and the CDN setup for a video. init stores the options and the
 * starting URL. When manifest parsing is on and the URL has no known chunk extension, the parsers
 * run one after another, each handing its resource, manifest and format to the next. The end of
 * that chain records the results and rebuilds the CdnParser. The CdnParser reads
 * initialCDNResource through a lambda, so it sees later changes to realResource.
 */
package com.npaw.analytics.sdk.video.parser

import com.npaw.analytics.sdk.core.BaseParser
import com.npaw.analytics.sdk.utils.Constants
import com.npaw.analytics.sdk.video.VideoOptions
import com.npaw.analytics.sdk.video.parser.cdn.CDN
import com.npaw.analytics.sdk.video.parser.cdn.CdnParser
import com.npaw.analytics.sdk.video.parser.manifest.DashParser
import com.npaw.analytics.sdk.video.parser.manifest.HlsParser
import com.npaw.analytics.sdk.video.parser.manifest.LocationParser

open class ParseManager {

    private var cdnTTL = 60

    internal open var transportFormat: String? = null
    internal open var realResource: String? = null
    /**
     * This is initResource until parsing sets realResource.
     */
    internal val initialCDNResource: String get() = realResource ?: initResource

    /**
     * These are set only by init, so parseCDN must not run before init.
     */
    internal lateinit var cdnList: List<String>
    internal lateinit var myCDNs: List<CDN>
    internal val parsersList: List<BaseParser> = listOf(
        LocationParser(),
        DashParser(),
        HlsParser()
    )

    internal var initResource: String = ""
    internal var cdnParser: CdnParser? = null


    internal fun init(options: VideoOptions, segmentUrl: String?, resource: String? = null) {
        cdnList = options.parseCdnList.toMutableList()
        initResource = segmentUrl ?: resource ?: ""
        myCDNs = options.parseMyCdns
        cdnTTL = options.parseCdnTTL

        if (options.parseManifest) {
            // A URL that already names a chunk skips manifest parsing.
            if (getChunkExtension(initResource) == null) {
                parseManifest(parsersList, initResource)
            }  else {
                realResource = initResource
            }
        }

        // This builds a CdnParser right away, and the end of a manifest chain may build it again.
        parseCDN()
    }

    internal fun getChunkExtension(url: String) : String? {
        // The query string is cut off first. If several extensions match, the last one in list
        // order wins.
        val cleanURL = url.split("?")[0]
        var ext: String? = null
        Constants.VideoExtensions.list.forEach { videoExt ->
            if (cleanURL.contains(videoExt)) {
                ext = videoExt
            }
        }
        return ext
    }

    internal open fun parseManifest(parserArray: List<BaseParser>, lastSrc: String?, lastManifest: String? = null, format: String? = null) {
        if (parserArray.isNotEmpty()) {
            val parser = parserArray[0]
            val restOfParsers = parserArray.slice(1 until parserArray.size)

            // A skipped parser passes its inputs through unchanged.
            if (parser.shouldExecute(lastManifest)) {

                // The next step runs only when the parser calls back. A null format from this
                // parser keeps the earlier format.
                parser.onDoneListener = {
                    parseManifest(restOfParsers, parser.realResource, parser.lastManifest, parser.transportFormat ?: format)
                }

                parser.parse(lastSrc, lastManifest)
            } else {
                parseManifest(restOfParsers, lastSrc, lastManifest, format)
            }
        } else {
            this.transportFormat = format
            this.realResource = lastSrc
            parseCDN()
        }
    }

    internal fun reset() {
        realResource = null
        transportFormat = null
        initResource = ""
        // cdnList and myCDNs are kept.
        cdnParser?.reset()
    }

    internal open fun parseCDN() {
        // With both lists empty, no parser is made and get returns null.
        if (cdnList.size + myCDNs.size > 0) {
            cdnParser = CdnParser(
                    cdnList,
                myCDNs.toMutableList(),
                cdnTTL,
                { initialCDNResource } // dynamic parameter for initialCDNResource
            )
        }
    }

    internal open fun get(key: String): String? {
        return cdnParser?.response?.get(key)
    }
}
