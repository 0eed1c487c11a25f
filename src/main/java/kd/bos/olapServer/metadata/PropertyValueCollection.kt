/*
 * Wraps a list of name/value items as a read-only collection, and adds a lookup by name that
 * ignores case and a copy into a PropertyBag.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.PropertyBag

class PropertyValueCollection(private val elements: List<PropertyValueItem>) : Collection<PropertyValueItem> {

	override val size: Int
		get() = elements.size

	override fun contains(element: PropertyValueItem): Boolean {
		return elements.contains(element)
	}

	override fun containsAll(elements: Collection<PropertyValueItem>): Boolean {
		return this.elements.containsAll(elements)
	}

	override fun isEmpty(): Boolean {
		return elements.isEmpty()
	}

	override fun iterator(): Iterator<PropertyValueItem> {
		return elements.iterator()
	}

	override fun toString(): String {
		return "size = $size"
	}

	/**
	 * Returns the value of the first item whose name matches ignoring case, or an empty string
	 * when no item matches.
	 */
	fun get(name: String): String {
		val index = getIndex(name)
		return if (index < 0) {
			""
		} else elements[index].value
	}

	private fun getIndex(name: String): Int {
		val count = elements.size
		for (i in 0 until count) {
			if (elements[i].name.equals(name, true)) {
				return i
			}
		}
		return -1
	}

	/**
	 * Writes every item under its exact name, in list order.
	 */
	fun copyTo(properties: PropertyBag) {
		elements.forEach {
			properties[it.name] = it.value
		}
	}

}
