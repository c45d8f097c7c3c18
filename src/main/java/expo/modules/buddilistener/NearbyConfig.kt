package expo.modules.buddilistener

import android.content.Intent

/**
 * Everything a Nearby session needs, in wire field names.
 *
 * One object rather than reading a dozen extras out of the Intent by hand:
 * a single parse/validate point rejects a bad origin or a blank child id or
 * token.
 */
data class NearbyConfig(
    val origin: String,
    val childId: String,
    val deviceToken: String,
    val lang: String,
    val ambient: Boolean,
    val activity: String,
    val game: String,
    val notificationTitle: String,
    val notificationBody: String,
    /** Label of the Stop action. */
    val stopLabel: String,
) {
    /** Write every field as a String/Bool extra onto [i]. */
    fun writeTo(i: Intent): Intent =
        i.putExtra(ORIGIN, origin)
            .putExtra(CHILD_ID, childId)
            .putExtra(DEVICE_TOKEN, deviceToken)
            .putExtra(LANG, lang)
            .putExtra(AMBIENT, ambient)
            .putExtra(ACTIVITY, activity)
            .putExtra(GAME, game)
            .putExtra(NOTIFICATION_TITLE, notificationTitle)
            .putExtra(NOTIFICATION_BODY, notificationBody)
            .putExtra(STOP_LABEL, stopLabel)

    /** Leaves out the child id and the device token. */
    override fun toString(): String =
        "NearbyConfig(origin=$origin, activity=$activity, lang=$lang, ambient=$ambient)"

    companion object {
        /**
         * These keys name both the Intent extras and the JS map entries, so renaming one changes
         * what fromMap, fromIntent and writeTo all use.
         */
        private const val ORIGIN = "origin"
        private const val CHILD_ID = "childId"
        private const val DEVICE_TOKEN = "deviceToken"
        private const val LANG = "lang"
        private const val AMBIENT = "ambient"
        private const val ACTIVITY = "activity"
        private const val GAME = "game"
        private const val NOTIFICATION_TITLE = "notificationTitle"
        private const val NOTIFICATION_BODY = "notificationBody"
        private const val STOP_LABEL = "stopLabel"

        /** An http(s) origin with trailing slashes already trimmed. */
        private val HTTP_ORIGIN = Regex("^https?://[^\\s/?#]+(/[^\\s?#]*)?$", RegexOption.IGNORE_CASE)

        /**
         * Build from the JS map. Returns null when the origin is missing or not
         * http(s), or when childId or deviceToken is missing or blank.
         */
        fun fromMap(m: Map<String, Any?>): NearbyConfig? = build(
            origin = m[ORIGIN] as? String,
            childId = m[CHILD_ID] as? String,
            deviceToken = m[DEVICE_TOKEN] as? String,
            lang = m[LANG] as? String,
            ambient = m[AMBIENT] as? Boolean ?: true,
            activity = m[ACTIVITY] as? String,
            game = m[GAME] as? String,
            notificationTitle = m[NOTIFICATION_TITLE] as? String,
            notificationBody = m[NOTIFICATION_BODY] as? String,
            stopLabel = m[STOP_LABEL] as? String,
        )

        /**
         * A missing ambient extra defaults to true, as in fromMap, so both paths agree.
         */
        fun fromIntent(i: Intent): NearbyConfig? = build(
            origin = i.getStringExtra(ORIGIN),
            childId = i.getStringExtra(CHILD_ID),
            deviceToken = i.getStringExtra(DEVICE_TOKEN),
            lang = i.getStringExtra(LANG),
            ambient = i.getBooleanExtra(AMBIENT, true),
            activity = i.getStringExtra(ACTIVITY),
            game = i.getStringExtra(GAME),
            notificationTitle = i.getStringExtra(NOTIFICATION_TITLE),
            notificationBody = i.getStringExtra(NOTIFICATION_BODY),
            stopLabel = i.getStringExtra(STOP_LABEL),
        )

        /**
         * Both entry points share this, so a map and an Intent are checked the same way; bad input
         * yields null rather than an exception.
         */
        private fun build(
            origin: String?,
            childId: String?,
            deviceToken: String?,
            lang: String?,
            ambient: Boolean,
            activity: String?,
            game: String?,
            notificationTitle: String?,
            notificationBody: String?,
            stopLabel: String?,
        ): NearbyConfig? {
            if (origin == null) return null
            val cleanOrigin = origin.trim().trimEnd('/')
            // Rejects other schemes, whitespace, a query or a fragment; a path is allowed.
            if (!cleanOrigin.matches(HTTP_ORIGIN)) return null
            // A whitespace-only id or token counts as missing, since trimming leaves it empty.
            val cleanChild = childId?.trim().orEmpty()
            val cleanToken = deviceToken?.trim().orEmpty()
            if (cleanChild.isEmpty() || cleanToken.isEmpty()) return null

            // Anything other than exactly "en" becomes "ar", including null, "EN" and "en-US".
            val cleanLang = if (lang == "en") "en" else "ar"
            // Lengths are capped after trimming: activity to 32 chars, with blank becoming "game";
            // game to 80, with blank staying empty.
            return NearbyConfig(
                origin = cleanOrigin,
                childId = cleanChild,
                deviceToken = cleanToken,
                lang = cleanLang,
                ambient = ambient,
                activity = activity?.trim()?.take(32)?.ifEmpty { null } ?: "game",
                game = game?.trim()?.take(80).orEmpty(),
                // Fall-backs for when the caller supplies no notification strings.
                notificationTitle = notificationTitle?.trim()?.takeIf { it.isNotEmpty() } ?: "Buddi",
                notificationBody = notificationBody?.trim().orEmpty(),
                stopLabel = stopLabel?.trim()?.takeIf { it.isNotEmpty() } ?: (if (cleanLang == "en") "Stop" else "إيقاف"),
            )
        }
    }
}
