package app.fetch

/**
 * Stream formatting and display — quality normalization, size parsing,
 * and stream object enrichment.
 */
object StreamFormatter {
    /**
     * Matches the first number with a GB, MB or KB unit in the text, with any case and optional
     * spacing. Later matches are ignored.
     */
    private val SIZE_PATTERN = Regex("(\\d+(?:\\.\\d+)?)\\s*(GB|MB|KB)", RegexOption.IGNORE_CASE)

    /** Normalize text to a quality key. Delegates to QualityDefs. */
    fun normalizeText(text: String): String = QualityDefs.resolveQualityKey(text)

    /**
     * Enrich a raw stream map with normalized fields.
     * Returns a copy of the raw map with additional keys:
     * - addonId, addonName
     * - quality (normalized key)
     * - sizeBytes, sizeStr
     * - displayTitle
     * - isSeasonPack
     * - languages
     * - isExternal
     * - videoTags, audioTags (only when not empty)
     */
    fun formatStream(
        raw: Map<String, Any?>,
        addonId: String,
        addonName: String,
        season: Int?,
        episode: Int?
    ): Map<String, Any?> {
        // Missing or non-string values count as empty, so they drop out of the combined text.
        val title = (raw["title"] as? String) ?: ""
        val name = (raw["name"] as? String) ?: ""
        val description = (raw["description"] as? String) ?: ""

        // Combined text for parsing (title + name + description)
        val combinedText = listOf(title, name, description).filter { it.isNotEmpty() }.joinToString(" ")

        // Size
        @Suppress("UNCHECKED_CAST")
        val behaviorHints = raw["behaviorHints"] as? Map<String, Any?>
        // A numeric videoSize in behaviorHints wins. Text parsing only runs when it is absent or
        // not a Number.
        val videoSize = (behaviorHints?.get("videoSize") as? Number)?.toLong()
            ?: parseSizeBytes(combinedText)

        // First line of the title
        val displayTitleLine = title.split("\n").firstOrNull() ?: ""

        // Season pack detection on the first title line
        val isSeasonPack = season != null && season > 0 &&
            SeasonEpisodeMatcher.matchesSeason(displayTitleLine, season, null, episode)

        // Normalize quality from combined text
        val quality = normalizeText(combinedText)

        // Languages
        val languages = LanguageDetector.detectLanguages(combinedText)

        // External detection (no url, but has externalUrl)
        val streamUrl = raw["url"] as? String
        val externalUrl = raw["externalUrl"] as? String
        // External only when url is null or empty and externalUrl is non-empty. A stream with both
        // counts as not external.
        val isExternal = (streamUrl.isNullOrEmpty()) && !externalUrl.isNullOrEmpty()

        // Video/audio tags from combined text
        val releaseTags = ReleaseInfoParser.parseTags(combinedText)
        @Suppress("UNCHECKED_CAST")
        val videoHdrTags = (releaseTags["hdr"] as? List<String>) ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        val audioTags = (releaseTags["audio"] as? List<String>) ?: emptyList()
        val videoCodec = releaseTags["codec"] as? String
        val videoType = releaseTags["videoType"] as? String

        // Combine video quality tags: HDR tags + codec + videoType
        val videoTags = mutableListOf<String>().apply {
            // Order is HDR tags, then codec, then videoType.
            addAll(videoHdrTags)
            if (videoCodec != null) add(videoCodec)
            if (videoType != null) add(videoType)
        }

        // Works on a copy, so raw is left unchanged. The added keys overwrite any raw keys with
        // the same name.
        return raw.toMutableMap().apply {
            put("addonId", addonId)
            put("addonName", addonName)
            put("quality", quality)
            put("sizeBytes", videoSize)
            put("sizeStr", formatSize(videoSize))
            // displayTitle gets the full combined text. Only the first title line is used for
            // season-pack detection.
            put("displayTitle", combinedText)
            put("isSeasonPack", isSeasonPack)
            put("languages", languages)
            put("isExternal", isExternal)
            // These keys are left out rather than stored empty, so readers must treat a missing
            // key as no tags.
            if (videoTags.isNotEmpty()) put("videoTags", videoTags)
            if (audioTags.isNotEmpty()) put("audioTags", audioTags)
        }
    }

    /**
     * Format bytes to human-readable string.
     * Examples: formatSize(1073741824) = "1.0 GB", formatSize(1048576) = "1 MB"
     */
    fun formatSize(bytes: Long?): String? {
        // Zero, negative and null sizes all give a null sizeStr.
        if (bytes == null || bytes <= 0) return null
        return when {
            // Binary units with String.format in the default locale. 1610612736 gives "1.5 GB". MB
            // and KB are truncated, so 1572863 bytes gives "1 MB" and 1023 bytes gives "0 KB".
            bytes >= 1073741824L -> String.format("%.1f GB", bytes.toDouble() / 1073741824.0)
            bytes >= 1048576L -> String.format("%d MB", bytes / 1048576L)
            else -> String.format("%d KB", bytes / 1024L)
        }
    }

    /**
     * Parse file size from text.
     * Examples: parseSizeBytes("1.5 GB") = 1610612736
     *           parseSizeBytes("500MB") = 524288000
     *           parseSizeBytes("abc") = null
     */
    fun parseSizeBytes(str: String): Long? {
        val match = SIZE_PATTERN.find(str) ?: return null
        val value = match.groupValues[1].toDoubleOrNull() ?: return null
        // The pattern ignores case, so the unit is uppercased before matching the branches.
        val unit = match.groupValues[2].uppercase()
        return when (unit) {
            "GB" -> (value * 1024.0 * 1024.0 * 1024.0).toLong()
            "MB" -> (value * 1024.0 * 1024.0).toLong()
            "KB" -> (value * 1024.0).toLong()
            else -> null
        }
    }
}
