/*
 * Holds a video session's settings as typed, mutable properties that are filled from an Android
 * Bundle. The Bundle is either passed in directly or built from a JSONObject. The secondary
 * constructors only assign the inherited bundle. fillOptionsWithBundle then lets GenericOptions
 * read its own fields first and copies each key that is present onto the matching property, so
 * absent keys leave the existing values alone. Keys supplies the lookup strings. The other nested
 * objects are plain string constants for protocols, transport formats, CDN names and playback
 * types, and nothing here checks the string properties against them.
 */
package com.npaw.analytics.sdk.video

import android.os.Bundle
import com.npaw.analytics.sdk.core.GenericOptions
import com.npaw.analytics.sdk.utils.extensions.getBooleanIfContained
import com.npaw.analytics.sdk.utils.extensions.getDoubleIfContained
import com.npaw.analytics.sdk.utils.extensions.getIntIfContained
import com.npaw.analytics.sdk.utils.extensions.getLongIfContained
import com.npaw.analytics.sdk.utils.extensions.toBundle
import com.npaw.analytics.sdk.video.parser.cdn.CDN
import org.json.JSONObject

class VideoOptions() : GenericOptions() {

    var audioCodec: String? = null
    var cdn: String? = null
    var cdnNode: String? = null
    var cdnType: Int? = null
    var channel: String? = null
    var codecProfile: String? = null
    /**
     * Bundle-typed options start as empty Bundles, not null. When their key is present, the Bundle
     * from the input replaces the default whole; the two are not merged.
     */
    var codecSettings: Bundle = Bundle()
    var containerFormat: String? = null
    var contractedResolution: String? = null
    var cost: String? = null
    var customDimensions: Bundle = Bundle()
    var drm: String? = null
    var episodeTitle: String? = null
    /**
     * The error lists default to empty. When their key is present, the list read from the Bundle
     * replaces the default rather than being added to it.
     */
    var errorsFatal: List<String> = ArrayList()
    var errorsIgnore: List<String> = ArrayList()
    var errorsNonFatal: List<String> = ArrayList()
    var fps: Double? = null
    var genre: String? = null
    var gracenoteId: String? = null
    var id: String? = null
    var imdbId: String? = null
    /**
     * isLive stays null until the Bundle supplies a value, so "not given" can be told apart from
     * false. isLiveNoSeek has no null state and reads false by default.
     */
    var isLive: Boolean? = null
    var isLiveNoSeek: Boolean = false
    var language: String? = null
    var mediaHeight: Int? = null
    var mediaPackage: String? = null
    var mediaWidth: Int? = null
    var metrics: Bundle = Bundle()
    var parseCdnList: List<String> = ArrayList()
    /**
     * Defaults to 60 and keeps that value unless the Bundle holds PARSE_CDN_TTL.
     */
    var parseCdnTTL: Int = 60
    var parseManifest: Boolean = false
    var parseMyCdns: List<CDN> = listOf()
    var playbackType: String? = null
    var playerHeight: Int? = null
    var playerWidth: Int? = null
    var price: String? = null
    var program: String? = null
    var saga: String? = null
    var season: String? = null
    var sendTotalBytes: Boolean = false
    var subtitles: String? = null
    var tvShow: String? = null
    var type: String? = null
    var streamingProtocol: String? = null
    var throughput: Long? = null
    var totalBytes: Long? = null
    var transportFormat: String? = null
    var transactionCode: String? = null
    var videoCodec: String? = null

    /**
     * Only stores the Bundle; the properties are populated by fillOptionsWithBundle, not here.
     */
    constructor(b: Bundle) : this() {
        bundle = b
    }

    /**
     * The JSON is converted by toBundle, so its field names must match the strings in Keys for
     * fillOptionsWithBundle to find them.
     */
    constructor(json: JSONObject) : this() {
        bundle = json.toBundle()
    }

    /**
     * The superclass runs first so the generic fields are set before the video ones. Every step
     * uses ?.let, so a missing key or a null result keeps the current value instead of clearing
     * it. For example, a Bundle holding only cdnType = 2 sets cdnType to 2, and parseCdnTTL stays
     * 60.
     */
    override fun fillOptionsWithBundle() {
        super.fillOptionsWithBundle()

        bundle.getString(Keys.AUDIO_CODEC)?.let { audioCodec = it }

        bundle.getString(Keys.CDN)?.let {cdn = it }
        bundle.getString(Keys.CDN_NODE)?.let { cdnNode = it }
        // Bundle.getInt returns 0 for a missing key, which would make a real 0 and an absent key
        // look the same. The IfContained helper is used instead, and a null result from it leaves
        // cdnType unchanged.
        bundle.getIntIfContained(Keys.CDN_TYPE)?.let { cdnType = it }

        bundle.getString(Keys.CHANNEL)?.let { channel = it }
        bundle.getString(Keys.CODEC_PROFILE)?.let { codecProfile = it }
        bundle.getBundle(Keys.CODEC_SETTINGS)?.let { codecSettings = it }
        bundle.getString(Keys.CONTAINER_FORMAT)?.let { containerFormat = it }
        bundle.getString(Keys.CONTRACTED_RESOLUTION)?.let { contractedResolution = it }
        bundle.getString(Keys.COST)?.let { cost = it }
        bundle.getBundle(Keys.CUSTOM_DIMENSIONS)?.let { customDimensions = it }
        bundle.getString(Keys.DRM)?.let { drm = it }
        bundle.getString(Keys.EPISODE_TITLE)?.let { episodeTitle = it }
        // Entries must have been stored as a string ArrayList under the exact dotted key
        // "errors.fatal".
        bundle.getStringArrayList(Keys.ERRORS_FATAL)?.let { errorsFatal = it }
        bundle.getStringArrayList(Keys.ERRORS_IGNORE)?.let { errorsIgnore = it }
        bundle.getStringArrayList(Keys.ERRORS_NON_FATAL)?.let { errorsNonFatal = it }
        bundle.getDoubleIfContained(Keys.FPS)?.let { fps = it }
        bundle.getString(Keys.GENRE)?.let { genre = it }
        bundle.getString(Keys.GRACENOTE_ID)?.let { gracenoteId = it }
        bundle.getString(Keys.ID)?.let { id = it }
        bundle.getString(Keys.IMDB_ID)?.let { imdbId = it }

        bundle.getBooleanIfContained(Keys.IS_LIVE)?.let { isLive = it }
        // isLiveNoSeek cannot hold null, so it is written only when the helper yields a value.
        bundle.getBooleanIfContained(Keys.IS_LIVE_NO_SEEK)?.let { isLiveNoSeek = it }

        bundle.getString(Keys.LANGUAGE)?.let { language = it }
        bundle.getIntIfContained(Keys.MEDIA_HEIGHT)?.let { mediaHeight = it }
        // The lookup key is "package", not the property name.
        bundle.getString(Keys.MEDIA_PACKAGE)?.let { mediaPackage = it }
        bundle.getIntIfContained(Keys.MEDIA_WIDTH)?.let { mediaWidth = it }
        bundle.getBundle(Keys.METRICS)?.let { metrics = it }
        bundle.getStringArrayList(Keys.PARSE_CDN_LIST)?.let { parseCdnList = it }
        bundle.getIntIfContained(Keys.PARSE_CDN_TTL)?.let { parseCdnTTL = it }
        bundle.getBooleanIfContained(Keys.PARSE_MANIFEST)?.let { parseManifest = it }
        // Entries must have been stored as a Parcelable list of CDN under "parse.myCdns". The list
        // read back replaces the default empty list.
        bundle.getParcelableArrayList<CDN>(Keys.PARSE_MY_CDNS)?.let { parseMyCdns = it }
        bundle.getString(Keys.PLAYBACK_TYPE)?.let { playbackType = it }
        bundle.getIntIfContained(Keys.PLAYER_HEIGHT)?.let { playerHeight = it }
        bundle.getIntIfContained(Keys.PLAYER_WIDTH)?.let { playerWidth = it }
        bundle.getString(Keys.PRICE)?.let { price = it }
        bundle.getString(Keys.PROGRAM)?.let { program = it }
        bundle.getString(Keys.SAGA)?.let { saga = it }
        bundle.getString(Keys.SEASON)?.let { season = it }
        bundle.getBooleanIfContained(Keys.SEND_TOTAL_BYTES)?.let { sendTotalBytes = it }
        bundle.getString(Keys.SUBTITLES)?.let { subtitles = it }
        bundle.getString(Keys.TV_SHOW)?.let { tvShow = it }

        bundle.getString(Keys.TYPE)?.let { type = it }
        bundle.getString(Keys.STREAMING_PROTOCOL)?.let { streamingProtocol = it }
        // throughput and totalBytes are read as Long, so values stored as Int under these keys are
        // not read through this helper path.
        bundle.getLongIfContained(Keys.THROUGHPUT)?.let { throughput = it }
        bundle.getLongIfContained(Keys.TOTAL_BYTES)?.let { totalBytes = it }
        bundle.getString(Keys.TRANSPORT_FORMAT)?.let { transportFormat = it }
        bundle.getString(Keys.TRANSACTION_CODE)?.let { transactionCode = it }
        bundle.getString(Keys.VIDEO_CODEC)?.let { videoCodec = it }
    }

    /**
     * Each constant here is the exact Bundle or JSON key that fillOptionsWithBundle looks up.
     */
    object Keys {
        const val AUDIO_CODEC = "audioCodec"
        const val CDN = "cdn"
        const val CDN_NODE = "cdnNode"
        const val CDN_TYPE = "cdnType"
        const val CHANNEL = "channel"
        const val CODEC_PROFILE = "codecProfile"
        const val CODEC_SETTINGS = "codecSettings"
        const val CONTAINER_FORMAT = "containerFormat"
        const val CONTRACTED_RESOLUTION = "contractedResolution"
        const val COST = "cost"
        const val CUSTOM_DIMENSIONS = "customDimensions"
        const val DRM = "drm"
        const val EPISODE_TITLE = "episodeTitle"
        /**
         * Dotted names such as "errors.fatal" are single flat keys looked up as literal strings,
         * not paths into nested objects.
         */
        const val ERRORS_FATAL = "errors.fatal"
        const val ERRORS_IGNORE = "errors.ignore"
        const val ERRORS_NON_FATAL = "errors.nonFatal"
        const val FPS = "fps"
        const val GENRE = "genre"
        const val GRACENOTE_ID = "gracenoteId"
        const val ID = "id"
        const val IMDB_ID = "imdbId"
        const val IS_LIVE = "isLive"
        const val IS_LIVE_NO_SEEK = "isLive.noSeek"
        const val LANGUAGE = "language"
        const val MEDIA_HEIGHT = "mediaHeight"
        /**
         * This key differs from the property name mediaPackage, so input JSON or Bundles must use
         * "package".
         */
        const val MEDIA_PACKAGE = "package"
        const val MEDIA_WIDTH = "mediaWidth"
        const val METRICS = "metrics"
        const val PARSE_CDN_LIST = "parse.cdnList"
        const val PARSE_CDN_TTL = "parse.cdnTTL"
        const val PARSE_MANIFEST = "parse.manifest"
        const val PARSE_MY_CDNS = "parse.myCdns"
        const val PLAYBACK_TYPE = "playbackType"
        const val PLAYER_HEIGHT = "playerHeight"
        const val PLAYER_WIDTH = "playerWidth"
        const val PRICE = "price"
        const val PROGRAM = "program"
        const val SAGA = "saga"
        const val SEASON = "season"
        const val SEND_TOTAL_BYTES = "sendTotalBytes"
        const val SUBTITLES = "subtitles"
        const val TV_SHOW = "tvShow"

        const val TYPE = "type"
        const val STREAMING_PROTOCOL = "streamingProtocol"
        const val THROUGHPUT = "throughput"
        const val TOTAL_BYTES = "totalBytes"
        const val TRANSPORT_FORMAT = "transportFormat"
        const val TRANSACTION_CODE = "transactionCode"
        const val VIDEO_CODEC = "videoCodec"
    }

    /**
     * String constants for the streamingProtocol property. That property is a free String, so
     * values outside this set are kept as given.
     */
    object StreamingProtocol {
        const val HDS = "HDS"
        const val HLS = "HLS"
        const val MSS = "MSS"
        const val DASH = "DASH"
        const val RTMP = "RTMP"
        const val RTP = "RTP"
        const val RTSP = "RTSP"
    }

    object TransportFormat {
        const val TS = "TS"
        const val MP4 = "MP4"
        const val CMF = "CMF"

        /**
         * Holds all three formats in the order MP4, TS, CMF, which differs from the order they are
         * declared in.
         */
        val list = listOf(MP4, TS, CMF)
    }

    /**
     * Fixed CDN name strings. The cdn property is a free String, and this class does not validate
     * it against these names.
     */
    object CDNNames {
        const val AMAZON = "Amazon"
        const val AKAMAI = "Akamai"
        const val CLOUDFRONT = "Cloudfront"
        const val EDGECAST = "Edgecast"
        const val FASTLY = "Fastly"
        const val HIGHWINDS = "Highwinds"
        const val LEVEL3 = "Level3"
        const val TELEFONICA = "Telefonica"
        const val BALANCER = "Balancer"
    }

    /**
     * Values for the playbackType property. This class does not derive them from or tie them to
     * isLive.
     */
    object PlaybackType {
        const val LIVE = "Live"
        const val VOD = "VoD"
    }
}
