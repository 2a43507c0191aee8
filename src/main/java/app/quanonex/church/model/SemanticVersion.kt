/*
 * Parses a dotted version string into major, minor and patch numbers at construction, then
 * compares, equates and hashes versions by those numbers, while toString returns the given text.
 */
package app.quanonex.church.model

/**
 * Expects versions like: `1.1.2`
 */
data class SemanticVersion(val versionString: String) : Comparable<SemanticVersion> {

    var major = 0
        private set
    var minor = 0
        private set
    var patch = 0
        private set

    /**
     * Missing parts become 0 and extra parts are ignored, so "2.5" gives 2.5.0; a non-numeric part
     * such as "1.2-rc" makes toInt throw.
     */
    init {
        versionString.split(".").let {
            major = it.getOrNull(0)?.toInt() ?: 0
            minor = it.getOrNull(1)?.toInt() ?: 0
            patch = it.getOrNull(2)?.toInt() ?: 0
        }
    }

    override operator fun compareTo(other: SemanticVersion): Int =
        if (major > other.major) 1
        else if (major < other.major) -1
        else if (minor > other.minor) 1
        else if (minor < other.minor) -1
        else if (patch > other.patch) 1
        else if (patch < other.patch) -1
        else 0

    /**
     * Matching numbers suffice, so "1.0" equals "1.0.0".
     */
    override fun equals(other: Any?): Boolean =
            when {
                this === other -> true
                other == null || SemanticVersion::class.java != other.javaClass -> false
                else -> compareTo(other as SemanticVersion) == 0
            }

    override fun hashCode(): Int = (major * 31 + minor) * 31 + patch

    override fun toString(): String = versionString
}
