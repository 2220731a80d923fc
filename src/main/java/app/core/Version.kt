/*
 * Represents a three-part version whose components are packed into one Int, so ordering, equality
 * and hashing all work on that single value. The companion exposes a default built by
 * VersionDefaults.
 */
package app.core

class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {

    private val packed: Int = pack(major, minor, patch)

    // Packs the three components into one Int, eight bits each, so versions compare by value.
    private fun pack(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..0xFF && minor in 0..0xFF && patch in 0..0xFF) {
            "Version components are out of range: $major.$minor.$patch"
        }
        return major shl 16 or (minor shl 8) or patch
    }

    /**
     * Subtraction cannot overflow because packed values lie in 0..0xFFFFFF; for example, 1.5.10
     * packs to 66826.
     */
    override fun compareTo(other: Version) = this.packed - other.packed

    override fun equals(other: Any?): Boolean = this === other || other is Version && this.packed == other.packed

    override fun hashCode() = packed

    override fun toString() = "$major.$minor.$patch"

    companion object {
        @JvmField
        val DEFAULT = VersionDefaults.create()

    }
}
