/*
 * Array-backed collection of measures whose parentName reads as "Cube[name]".
 */
package kd.bos.olapServer.metadata

class MeasureCollection(elements: Array<Measure>, parentName: String) : ArrayMetadataCollection<Measure>(elements) {

	private val cubeName: String = parentName

	override val parentName: String
		get() = "Cube[$cubeName]"
}
