/*
 * Fixed-size, read-only metadata collection that is reachable both by position and by name. The
 * array gives position order and count, and a NamedMap filled once at construction answers the
 * name lookups. Subclasses can override parentName to add the owner's name to the missing-name
 * error.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.Res

open class ArrayMetadataCollection<E : IMetadataItem>(private val elements: Array<E>) : MetadataCollection<E>() {
    private val namedMap: NamedMap<E> = NamedMap(elements.size)

    override val count: Int
        get() = this.elements.size

    override operator fun get(index: Int): E {
        // Valid indexes are 0 to count-1; for example index 3 in a 3-item collection throws with
        // both the index and the count.
        return if (0 <= index && index < this.count) {
            this.elements[index]
        } else {
            throw Res.getIndexOutOfBoundsException(Res.MetadataCollectionException_2, *arrayOf(index, this.count))
        }
    }

    override fun tryGet(name: String): E? {
        return this.namedMap.tryGet(name)
    }

    override operator fun get(name: String): E {
        val item: IMetadataItem? = this.namedMap.tryGet(name)
        return if (item == null) {
            val parentName = this.parentName
            // Without a parent the error names only the missing item; with one it names the parent
            // and the item.
            if (parentName == null) throw Res.getRuntimeException(Res.metadataCollectionException_3, *arrayOf(name)) else throw Res.getRuntimeException(Res.MetadataCollectionException_4, *arrayOf<Any>(parentName, name))
        } else {
            item as E
        }
    }

    protected open val parentName: String?
        get() = null

    override operator fun contains(name: String): Boolean {
        return this.namedMap.contains(name)
    }

    /**
     * Built fresh on each read, in array order.
     */
    val names: Iterator<String>
        get() = this.elements.map { it.name }.iterator()

    override fun toString(): String {
        return "count=$count,[${itemsDesc}]"
    }

    /**
     * Joins names with commas and stops before a name that would push the text past 100
     * characters, adding "..." instead; 103 leaves room for that marker.
     */
    private val itemsDesc: String
        get() {
            val sb = StringBuilder(103)
            val names = names
            while (names.hasNext()) {
                val item = names.next()
                if (sb.length + item.length > 100) {
                    sb.append("...")
                    break
                }

                if (sb.isNotEmpty()) {
                    sb.append(",")
                }

                sb.append(item)
            }
            return sb.toString()
        }

    /**
     * Kotlin runs initializers in textual order, so namedMap already exists here; a duplicate name
     * is handled however NamedMap.addAll handles it.
     */
    init {
        namedMap.addAll(elements)
    }
}
