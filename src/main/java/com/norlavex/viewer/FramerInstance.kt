/*
 * Describes a viewer instance with its project list, ordered by type in enum order, then by name,
 * then by id. Equality compares all three fields.
 */
package com.norlavex.viewer

open class FramerInstance(val type: Type, val id: String, val name: String) : Comparable<FramerInstance> {
    val projects = ArrayList<FramerProject>()

    override fun compareTo(other: FramerInstance): Int {
        val typeCompare = type.compareTo(other.type)
        if (typeCompare != 0) {
            return typeCompare
        }
        val nameCompare = name.compareTo(other.name)
        if (nameCompare != 0) {
            return nameCompare
        }
        return id.compareTo(other.id)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is FramerInstance) {
            return false
        }
        return type == other.type && id == other.id && name == other.name
    }

    override fun hashCode(): Int {
        // Hashing by id alone stays consistent with equals, because equal instances always share
        // an id.
        return id.hashCode()
    }

    /**
     * Declaration order sets the sort order in compareTo, so All sorts first and Downloaded last.
     */
    enum class Type {
        All,
        Usb,
        Network,
        Dummy,
        Downloaded
    }
}
