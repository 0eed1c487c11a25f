package kd.bos.olapServer.server

import kd.bos.olapServer.tools.JsonHelper

/**
 * A small cube for the save and select tests: dimensions Year (2020, 2021) and Org (A, B and the
 * calculated member AB = A + B), measures Amount (decimal) and Qty (object).
 */
object SalesCube {
    /**
     * The query over Year × Org for Amount, read back with rows().
     */
    const val select = """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"]}"""

    fun create(s: TestServer) {
        fun meta(json: String) = s.run("Sales", """{"type":"updateMetadata.v1",$json}""")
        meta(""""action":"create","metadataType":"Cube","name":"Sales"""")
        meta(""""action":"create","metadataType":"Dimension","name":"Year","ownerUniqueName":"Sales"""")
        meta(""""action":"create","metadataType":"Member","ownerUniqueName":"Sales.Year","items":[{"type":"member.v1","name":"2020"},{"type":"member.v1","name":"2021"}]""")
        meta(""""action":"create","metadataType":"Dimension","name":"Org","ownerUniqueName":"Sales"""")
        // AB is dynamicCalc, aggregating A and B. It is computed at read time and never stored.
        meta(""""action":"create","metadataType":"Member","ownerUniqueName":"Sales.Org","items":[{"type":"member.v1","name":"A"},{"type":"member.v1","name":"B"},
            {"type":"member.v1","name":"AB","properties":{"storageType":"dynamicCalc"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B"}]}]""")
        meta(""""action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal","allowNull":"true"}""")
        meta(""""action":"create","metadataType":"Measure","name":"Qty","ownerUniqueName":"Sales","properties":{"dataType":"object"}""")
    }

    /**
     * The rows of a select.v3 answer (its metadata line, `"dataValues":`, then one JSON array per
     * row, measures first), each as text with the dimension numbers resolved to member names, e.g.
     * "14 2020 A"; sorted.
     */
    fun rows(answer: String): List<String> {
        val lines = answer.lines().filter { it.isNotBlank() }
        // The second non-blank line must be the "dataValues": marker. If it is not, the whole
        // answer becomes the failure message.
        require(lines[1] == "\"dataValues\":") { answer }
        val head = JsonHelper.mapper.readTree(lines[0])
        // Each row holds the measures first, then one value per dimension.
        val measureCount = head["measures"].size()
        // Numbers are keyed by (column, number) because each dimension numbers its members on its
        // own: 0 in the Year column and 0 in the Org column are different members.
        val names = HashMap<Pair<Int, Int>, String>()
        return lines.drop(2).map { line ->
            JsonHelper.mapper.readTree(line).mapIndexed { i, v ->
                when {
                    i < measureCount -> v.asText()
                    // A "n:name" value both gives the name and registers the number. Example:
                    // "0:2020" in column 1 records (1, 0) → 2020, and later rows give only 0.
                    v.isTextual -> v.asText().substringAfter(':').also { names[i to v.asText().substringBefore(':').toInt()] = it }
                    else -> names.getValue(i to v.asInt())
                }
            }.joinToString(" ")
        }.sorted()
    }
}
