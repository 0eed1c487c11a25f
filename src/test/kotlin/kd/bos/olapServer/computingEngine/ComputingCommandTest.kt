package kd.bos.olapServer.computingEngine

import java.math.BigDecimal

import kd.bos.olapServer.server.TestServer
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * computing.v1 through the server: formulas and aggregations write their targets, read back with
 * select.v3.
 */
class ComputingCommandTest {
    private val base = mapOf("A,P1" to "10", "B,P1" to "3", "A,P2" to "7", "B,P2" to "5")

    /**
     * Cube Sales: Account [A, B, C, D, E, T, R, Z] x Period [P1, P2, Q], decimal measure Amount,
     * holding the rows of base.
     */
    private fun salesServer(): TestServer {
        val s = TestServer()
        fun meta(json: String) = s.run("Sales", """{"type":"updateMetadata.v1","action":"create",$json}""")
        fun members(vararg names: String) = names.joinToString(",") { """{"type":"member.v1","name":"$it"}""" }
        meta(""""metadataType":"Cube","name":"Sales"""")
        meta(""""metadataType":"Dimension","name":"Account","ownerUniqueName":"Sales"""")
        meta(""""metadataType":"Member","ownerUniqueName":"Sales.Account","items":[${members("A", "B", "C", "D", "E", "T", "R", "Z")}]""")
        meta(""""metadataType":"Dimension","name":"Period","ownerUniqueName":"Sales"""")
        meta(""""metadataType":"Member","ownerUniqueName":"Sales.Period","items":[${members("P1", "P2", "Q")}]""")
        meta(""""metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}""")
        s.run("Sales", """{"type":"save.v3","dimensions":["Account","Period"],"measures":["Amount"],"fixedDimensions":[]}""",
            "[10,\"0:A\",\"1:P1\"]\n[3,\"2:B\",1]\n[7,0,\"3:P2\"]\n[5,2,3]")
        return s
    }

    private fun compute(s: TestServer, vararg items: String, filter: String = "") = s.run("Sales",
        """{"type":"computing.v1","mainDimName":"Account","mainMeaName":"Amount","filter":[$filter],"expressionItems":[${items.joinToString(",")}]}""")

    /**
     * Every cell as "Account,Period" to its value (trailing zeros stripped); select.v3 writes each
     * dimension string once as "index:text" and refers to it by index afterwards.
     */
    private fun cells(s: TestServer): Map<String, String> {
        val text = s.run("Sales", """{"type":"select.v3","dimensions":["Account","Period"],"measures":["Amount"],"filter":[]}""")
        val dictionaries = listOf(HashMap<Int, String>(), HashMap<Int, String>())
        return text.substringAfter("\"dataValues\":").lines().filter { it.isNotBlank() }.associate { line ->
            val row = JsonHelper.mapper.readTree(line)
            val key = (0..1).joinToString(",") { d ->
                val v = row[d + 1]
                if (v.isInt) dictionaries[d].getValue(v.intValue())
                else v.textValue().split(":", limit = 2).let { (i, name) -> dictionaries[d][i.toInt()] = name; name }
            }
            key to BigDecimal(row[0].asText()).stripTrailingZeros().toPlainString()
        }
    }

    @Test
    fun felAndJavaScriptFormulasWriteTheirTargets() {
        salesServer().use { s ->
            compute(s,
                """{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A + B * 2"}""",
                """{"type":"express","leftMember":"D","rightMembers":["A","B"],"expression":"v('A').subtract(v('B'))"}""",
                // three arguments: no rounding
                """{"type":"express","leftMember":"E","rightMembers":["A","B"],"expression":"div(A, B, 0)"}""")
            val computed = base + mapOf("C,P1" to "16", "C,P2" to "17", "D,P1" to "7", "D,P2" to "2", "E,P1" to "3.333333", "E,P2" to "1.4")
            assertEquals(computed, cells(s))

            // within the filter only: an existing cell is overwritten, and a constant term makes
            // the formula fill every cell of the scope (T,Q too), not only where A has a value
            compute(s,
                """{"type":"felExpress","leftMember":"B","rightMembers":[],"expression":"A * 2"}""",
                """{"type":"felExpress","leftMember":"T","rightMembers":[],"expression":"A + 1"}""",
                filter = """{"name":"Period","values":["P1","Q"]}""")
            assertEquals(computed + mapOf("B,P1" to "20", "T,P1" to "11", "T,Q" to "1"), cells(s))
        }
    }

    @Test
    fun aggregationsWriteParentAndCrossDimensionTotals() {
        salesServer().use { s ->
            // "+ -" only: computed on a multi-dimension axis of the main dimension; with "*": folded left to right
            compute(s,
                """{"type":"aggOprt","expressLeft":"T","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"-"}]}""",
                """{"type":"aggOprt","expressLeft":"R","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"+"},{"name":"B","aggOprt":"*"}]}""")
            val afterAgg = base + mapOf("T,P1" to "7", "T,P2" to "2", "R,P1" to "39", "R,P2" to "60")
            assertEquals(afterAgg, cells(s))

            // the cross of the axes' targets (C and the fixed A, B) x Q, each summed over the factors of both axes
            compute(s, """{"type":"multiAgg.v1","axes":[
                {"mainDimName":"Account","fixedMembers":["A","B"],"expressionItems":[{"type":"aggOprt","expressLeft":"C","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"+"}]}]},
                {"mainDimName":"Period","expressionItems":[{"type":"aggOprt","expressLeft":"Q","expressRight":[{"name":"P1","aggOprt":"+"},{"name":"P2","aggOprt":"+"}]}]}]}""")
            assertEquals(afterAgg + mapOf("A,Q" to "17", "B,Q" to "8", "C,Q" to "25"), cells(s))
        }
    }

    @Test
    fun aFailingOrConflictingFormulaIsRefusedWithItsMessageAndWritesNothing() {
        salesServer().use { s ->
            fun refusal(item: String, filter: String = "") =
                assertThrows(RuntimeException::class.java) { compute(s, item, filter = filter) }.message

            assertEquals("Computing A / Z failed: division by zero.",
                refusal("""{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A / Z"}"""))
            assertEquals("Computing v('A').noSuchMethod() failed: TypeError: v(\"A\").noSuchMethod is not a function in <eval> at line number 1",
                refusal("""{"type":"express","leftMember":"C","rightMembers":["A"],"expression":"v('A').noSuchMethod()"}"""))
            // the formula's target member lies on a dimension the filter selects
            assertEquals("The expression C = A * 2 conflicts with the filter on dimension Account.",
                refusal("""{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A * 2"}""", """{"name":"Account","values":["A"]}"""))
            assertEquals(base, cells(s))
        }
    }
}
