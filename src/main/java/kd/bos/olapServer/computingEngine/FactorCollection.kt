/*
 * Registers factors keyed by override data, numbering each new one from 1 upward, so id 0 is never
 * handed out here, and lets aliases name them.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.tools.Res

internal class FactorCollection : Iterable<Factor>, IFactorCollection {

    private val factors = HashMap<OverrideData, Factor>()
    private var _aliases: HashMap<String, Factor>? = null

    fun register(data: OverrideData) : Factor {
        // Registering equal data again returns the existing factor, and ids follow registration
        // order: the first is 1, the second 2.
        val factor = factors.getOrPut(data) { Factor(data, factors.size + 1) }
        return factor
    }

    fun registerAlias(name: String, data: OverrideData) : Factor {
        require(name.isNotEmpty())
        // The alias map is created on first use, and an existing alias keeps its first factor even
        // when different data is passed later.
        val factor = (_aliases ?: HashMap<String, Factor>().also { _aliases = it }).getOrPut(name) { register(data) }
        return factor
    }

    override fun getFactor(name: String): Factor {
        // An unknown name, or any lookup made before an alias exists, throws instead of returning
        // null.
        return _aliases?.get(name) ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, name)
    }

    override fun getFactor(data: OverrideData): Factor {
        return factors.get(data) ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, data)
    }

    override fun iterator(): Iterator<Factor> {
        return factors.values.iterator()
    }
}
