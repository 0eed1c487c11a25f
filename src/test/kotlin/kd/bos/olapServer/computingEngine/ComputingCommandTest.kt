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
    /**
     * The stored cells, written as "Account,Period" to value.
     */
    private val base = mapOf("A,P1" to "10", "B,P1" to "3", "A,P2" to "7", "B,P2" to "5")

    /**
     * Cube Sales: Account [A, B, C, D, E, T, R, Z, Rev] x Period [P1, P2, Q], decimal measure Amount,
     * holding the rows of base. Wide adds dimensions X, Y and W of 41 members each (X0 and Y0 in
     * every row, W0 in the rows of base), so that aggregation targets cross more than 65535 cells,
     * and one more row A,P1,W3 = 1.
     */
    private fun salesServer(wide: Boolean = false): TestServer {
        val s = TestServer()
        fun meta(json: String) = s.run("Sales", """{"type":"updateMetadata.v1","action":"create",$json}""")
        fun dimension(name: String, vararg members: String) {
            meta(""""metadataType":"Dimension","name":"$name","ownerUniqueName":"Sales"""")
            meta(""""metadataType":"Member","ownerUniqueName":"Sales.$name","items":[${members.joinToString(",") { """{"type":"member.v1","name":"$it"}""" }}]""")
        }
        meta(""""metadataType":"Cube","name":"Sales"""")
        dimension("Account", "A", "B", "C", "D", "E", "T", "R", "Z", "Rev")
        dimension("Period", "P1", "P2", "Q")
        // 41 members per dimension gives 41 * 41 * 41 = 68921 combinations, already more than
        // 65535 before Account and Period are counted.
        if (wide) listOf("X", "Y", "W").forEach { d -> dimension(d, *Array(41) { "$d$it" }) }
        meta(""""metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}""")
        // save.v3 rows: measure first, then each dimension string as "index:text" once, its index after
        if (wide) s.run("Sales", """{"type":"save.v3","dimensions":["Account","Period","W"],"measures":["Amount"],"fixedDimensions":[{"name":"X","value":"X0"},{"name":"Y","value":"Y0"}]}""",
            "[10,\"0:A\",\"1:P1\",\"2:W0\"]\n[3,\"3:B\",1,2]\n[7,0,\"4:P2\",2]\n[5,3,4,2]\n[1,0,1,\"5:W3\"]")
        else s.run("Sales", """{"type":"save.v3","dimensions":["Account","Period"],"measures":["Amount"],"fixedDimensions":[]}""",
            "[10,\"0:A\",\"1:P1\"]\n[3,\"2:B\",1]\n[7,0,\"3:P2\"]\n[5,2,3]")
        return s
    }

    /**
     * The filter text is placed inside the JSON array, so the default empty string means no
     * filter.
     */
    private fun compute(s: TestServer, vararg items: String, filter: String = "") = s.run("Sales",
        """{"type":"computing.v1","mainDimName":"Account","mainMeaName":"Amount","filter":[$filter],"expressionItems":[${items.joinToString(",")}]}""")

    /**
     * Every cell as "Account,Period[,W]" to its value (trailing zeros stripped); select.v3 writes
     * each dimension string once as "index:text" and refers to it by index afterwards.
     */
    private fun cells(s: TestServer, vararg dimensions: String = arrayOf("Account", "Period")): Map<String, String> {
        val text = s.run("Sales", """{"type":"select.v3","dimensions":[${dimensions.joinToString(",") { "\"$it\"" }}],"measures":["Amount"],"filter":[]}""")
        // Each dimension has its own index-to-text dictionary, because indexes are numbered per
        // column.
        val dictionaries = dimensions.map { HashMap<Int, String>() }
        return text.substringAfter("\"dataValues\":").lines().filter { it.isNotBlank() }.associate { line ->
            val row = JsonHelper.mapper.readTree(line)
            val key = dictionaries.indices.joinToString(",") { d ->
                val v = row[d + 1]
                // An int refers to a string given earlier as "index:text" in the same column.
                if (v.isInt) dictionaries[d].getValue(v.intValue())
                else v.textValue().split(":", limit = 2).let { (i, name) -> dictionaries[d][i.toInt()] = name; name }
            }
            // Trailing zeros are stripped so "16.000000" compares as "16". The value 3.333333
            // keeps its digits.
            key to BigDecimal(row[0].asText()).stripTrailingZeros().toPlainString()
        }
    }

    @Test
    fun felAndJavaScriptFormulasWriteTheirTargets() {
        salesServer().use { s ->
            compute(s,
                """{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A + B * 2"}""",
                // a zero result adds no row
                """{"type":"felExpress","leftMember":"Z","rightMembers":[],"expression":"A - A"}""",
                // a factor fixed on another dimension too: every period reads A of P1
                """{"type":"felExpress","leftMember":"R","rightMembers":[],"expression":"B * v('A,Period.P1')"}""",
                """{"type":"express","leftMember":"D","rightMembers":["A","B"],"expression":"v('A').subtract(v('B'))"}""",
                // three arguments: no rounding
                """{"type":"express","leftMember":"E","rightMembers":["A","B"],"expression":"div(A, B, 0)"}""")
            // C = A + 2B gives 10+6=16 and 7+10=17. R = B * (A,P1) gives 3*10=30 and 5*10=50. D =
            // A - B gives 7 and 2. E = 10/3 and 7/5. Z = 0 adds no row.
            val computed = base + mapOf("C,P1" to "16", "C,P2" to "17", "R,P1" to "30", "R,P2" to "50", "D,P1" to "7", "D,P2" to "2", "E,P1" to "3.333333", "E,P2" to "1.4")
            assertEquals(computed, cells(s))

            // within the filter only: an existing cell is overwritten, and a constant term makes
            // the formula fill every cell of the scope (T,Q too), not only where A has a value
            compute(s,
                """{"type":"felExpress","leftMember":"B","rightMembers":[],"expression":"A * 2"}""",
                """{"type":"felExpress","leftMember":"T","rightMembers":[],"expression":"A + 1"}""",
                filter = """{"name":"Period","values":["P1","Q"]}""")
            // Only P1 and Q are written. B,P1 becomes 10*2=20 while B,P2 keeps 5. T,P1 = 10+1 = 11
            // and T,Q = 0+1 = 1. T,P2 is left empty.
            assertEquals(computed + mapOf("B,P1" to "20", "T,P1" to "11", "T,Q" to "1"), cells(s))
        }
    }

    @Test
    fun aJavaScriptFormulaEndingInANameThatEndsInV() {
        salesServer().use { s ->
            s.run("Sales", """{"type":"save.v3","dimensions":["Account","Period"],"measures":["Amount"],"fixedDimensions":[]}""", "[4,\"0:Rev\",\"1:P1\"]")
            // R takes Rev where it has a value and A otherwise: 4 for P1 and 7 for P2.
            compute(s, """{"type":"express","leftMember":"R","rightMembers":["A","Rev"],"expression":"isEmpty(Rev) ? A : Rev"}""")
            assertEquals(base + mapOf("Rev,P1" to "4", "R,P1" to "4", "R,P2" to "7"), cells(s))
        }
    }

    @Test
    fun aFormulaWithItsFactorsGivenDoesNotTakeTheFullModeOfTheOneBefore() {
        salesServer().use { s ->
            // C = A + 5 fills every cell (C,Q too); D = A + 5 over the factor A only where A has a value
            compute(s,
                """{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A + 5"}""",
                """{"type":"felExpress","leftMember":"D","rightMembers":["A"],"expression":"A + 5"}""")
            // C,Q = 0 + 5 = 5. D has no Q cell because its factor A has no value at Q.
            assertEquals(base + mapOf("C,P1" to "15", "C,P2" to "12", "C,Q" to "5", "D,P1" to "15", "D,P2" to "12"), cells(s))
        }
    }

    @Test
    fun aggregationsWriteParentAndCrossDimensionTotals() {
        salesServer(wide = true).use { s ->
            // within X0, Y0, W0 (a few target cells): "+ -" only is computed on a multi-dimension
            // axis of the main dimension, with "*" folded left to right
            compute(s,
                """{"type":"aggOprt","expressLeft":"T","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"-"}]}""",
                """{"type":"aggOprt","expressLeft":"R","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"+"},{"name":"B","aggOprt":"*"}]}""",
                filter = """{"name":"X","values":["X0"]},{"name":"Y","values":["Y0"]},{"name":"W","values":["W0"]}""")
            // T = A - B gives 10-3=7 and 7-5=2. R = (A + B) * B gives (10+3)*3=39 and (7+5)*5=60.
            // The W3 row lies outside the filter and is only read back.
            val afterAgg = mapOf("A,P1,W0" to "10", "B,P1,W0" to "3", "A,P2,W0" to "7", "B,P2,W0" to "5", "A,P1,W3" to "1",
                "T,P1,W0" to "7", "T,P2,W0" to "2", "R,P1,W0" to "39", "R,P2,W0" to "60")
            assertEquals(afterAgg, cells(s, "Account", "Period", "W"))

            // unfiltered (target cells beyond 65535): the cross of the axes' targets (C and the
            // fixed A, B) x Q, each summed over the factors of both axes
            compute(s, """{"type":"multiAgg.v1","axes":[
                {"mainDimName":"Account","fixedMembers":["A","B"],"expressionItems":[{"type":"aggOprt","expressLeft":"C","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"+"}]}]},
                {"mainDimName":"Period","expressionItems":[{"type":"aggOprt","expressLeft":"Q","expressRight":[{"name":"P1","aggOprt":"+"},{"name":"P2","aggOprt":"+"}]}]}]}""")
            // Q = P1 + P2 gives A 10+7=17 and B 3+5=8. C = A + B over Q gives 25. On W3 only A,P1
            // holds 1, so A,Q and C,Q are 1 there and B,Q has no row.
            assertEquals(afterAgg + mapOf("A,Q,W0" to "17", "B,Q,W0" to "8", "C,Q,W0" to "25", "A,Q,W3" to "1", "C,Q,W3" to "1"),
                cells(s, "Account", "Period", "W"))
        }
    }

    @Test
    fun aFailingOrConflictingFormulaIsRefusedWithItsMessageAndWritesNothing() {
        salesServer().use { s ->
            fun refusal(item: String, filter: String = "") =
                assertThrows(RuntimeException::class.java) { compute(s, item, filter = filter) }.message

            // Z has no value, so A / Z divides by zero. The message quotes the expression as
            // written.
            assertEquals("Computing A / Z failed: division by zero.",
                refusal("""{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A / Z"}"""))
            assertEquals("Computing v('A').noSuchMethod() failed: TypeError: v(\"A\").noSuchMethod is not a function in <eval> at line number 1",
                refusal("""{"type":"express","leftMember":"C","rightMembers":["A"],"expression":"v('A').noSuchMethod()"}"""))
            // the formula's target member lies on a dimension the filter selects
            assertEquals("The expression C = A * 2 conflicts with the filter on dimension Account.",
                refusal("""{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A * 2"}""", """{"name":"Account","values":["A"]}"""))
            // The cube still holds exactly the stored cells, so none of the refused computations
            // wrote anything.
            assertEquals(base, cells(s))
        }
    }
}
