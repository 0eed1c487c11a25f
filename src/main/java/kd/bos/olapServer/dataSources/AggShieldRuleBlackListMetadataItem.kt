/*
 * Shield-rule metadata that names a blacklist of dimensions and, in createBuilder, checks them
 * against a cube builder before turning them into an AggShieldRuleBlackListBuilder.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.tools.Res

class AggShieldRuleBlackListMetadataItem(name: String) : AggShieldRuleMetadataItem(name) {

    /**
     * Uses an empty name.
     */
    constructor() : this("")

    /** 维度集 */
    @get:JsonIgnore
    @set:JsonIgnore
    var dimensionList: List<String>
        get() = this._dimensionList ?: ArrayList<String>().also { this._dimensionList = it }
        set(value) { this._dimensionList = value }

    /**
     * Backing list serialized as "dimensions"; it stays null until the getter creates it.
     */
    @JsonProperty("dimensions")
    private var _dimensionList: List<String>? = null

    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {

        val dimensionNames = this.dimensionList
        // Rejects an empty list, and rejects duplicates regardless of case; for example,
        // ["Org","ORG"] becomes a set of size 1, not 2.
        if (dimensionNames.isEmpty() || dimensionNames.map { it.toUpperCase() }.toSet().size != dimensionNames.size)
            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_2, cmd)

        val dimensions = cubeBuilder.dimensions
        for (dimName in dimensionNames) {
            // Each name must be one of the cube builder's dimensions, or the command fails with
            // the cube name and the missing dimension.
            if (!dimensions.contains(dimName))
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_3, cubeBuilder.name, dimName, cmd)
        }

        val builder = AggShieldRuleBlackListBuilder()
        builder.name = this.name
        // The builder gets the names in the order they were given.
        builder.items = dimensionNames.toTypedArray()

        return builder
    }
}
