/*
 * Checks calculated Org members end to end against a test server. Each test builds the Sales cube
 * and saves a few Amount cells. It then either reads results through select queries or feeds a
 * calculated member into a computing request. Calculated values are not saved, so every expected
 * number comes from the saved cells: AB in 2020, for example, is A 10 + B 20 = 30.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.server.SalesCube
import kd.bos.olapServer.server.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DynamicCalcTest {
    /**
     * Builds a select.v3 query over Year and Org for Amount; filter objects go inside the filter
     * array, and extra is pasted raw after it, so a non-empty extra has to start with a comma.
     */
    private fun select(filter: String, extra: String = "") =
        """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[$filter]$extra}"""

    @Test
    fun calculatedMemberAppearsInSelect() {
        TestServer().use { s ->
            SalesCube.create(s)
            // AB = A + B comes with the cube; A-B = A - B is added here
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Org","items":[{"type":"member.v1","name":"A-B",
                "properties":{"storageType":"dynamicCalc"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B","aggOperator":"SUBTRACT"}]}]}""")
            // Each row is amount, year, org; "i:name" defines index i in that dimension and a bare
            // number reuses it, so the cells are 2020 A=10, B=20 and 2021 A=5, B=7.5.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]}""",
                "[10,\"0:2020\",\"0:A\"]\n[20,0,\"1:B\"]\n[5,\"1:2021\",0]\n[7.5,1,1]")
            // A-B gives 10-20=-10 and 5-7.5=-2.5, while AB gives 30 and 12.5.
            assertEquals(listOf("-10 2020 A-B", "-2.5 2021 A-B", "12.5 2021 AB", "30 2020 AB"),
                SalesCube.rows(s.run("Sales", select("""{"name":"Org","values":["AB","A-B"]}"""))))
            // select.v1 answers with member indexes into its member lists (Org: A, B, AB, A-B)
            assertEquals(listOf("[12.5,1,2]", "[30,0,2]"), s.run("Sales", """{"type":"select.v1","dimensions":["Year","Org"],"measures":["Amount"],
                "filter":[{"name":"Org","values":["AB"]}]}""").lines().filter { it.startsWith("[") }.sorted())
            // stored and calculated members together
            assertEquals(listOf("10 2020 A", "30 2020 AB"),
                SalesCube.rows(s.run("Sales", select("""{"name":"Org","values":["A","AB"]},{"name":"Year","values":["2020"]}"""))))
            // The flag keeps only stored members, so AB drops out even though the filter names it.
            assertEquals(listOf("10 2020 A"),
                SalesCube.rows(s.run("Sales", select("""{"name":"Org","values":["A","AB"]},{"name":"Year","values":["2020"]}""", ""","excludeDynamicCalcResult":true"""))))
            // without a filter the calculated members come only when asked for
            assertEquals(4, SalesCube.rows(s.run("Sales", SalesCube.select)).size)
            // These are the four stored cells plus AB and A-B for each year.
            assertEquals(listOf("-10 2020 A-B", "-2.5 2021 A-B", "10 2020 A", "12.5 2021 AB", "20 2020 B", "30 2020 AB", "5 2021 A", "7.5 2021 B"),
                SalesCube.rows(s.run("Sales", SalesCube.select.replace("}", ""","includeDynamicMemberWhenNullFilter":true}"""))))
        }
    }

    @Test
    fun calculatedMemberOnTheQueriedMeasure() {
        TestServer().use { s ->
            SalesCube.create(s)
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Units","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}}""")
            // Units is 1 for A and 2 for B, both in 2020 only, so AB over Units is 1+2=3 and no
            // 2021 row appears.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount","Units"],"fixedDimensions":[]}""", "[10,1,\"0:2020\",\"0:A\"]\n[20,2,0,\"1:B\"]")
            assertEquals(listOf("3 2020 AB"), SalesCube.rows(s.run("Sales",
                """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Units"],"filter":[{"name":"Org","values":["AB"]}]}""")))
        }
    }

    @Test
    fun calculatedMemberFeedsAComputation() {
        TestServer().use { s ->
            SalesCube.create(s)
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Org","items":[{"type":"member.v1","name":"C"}]}""")
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]}""", "[10,\"0:2020\",\"0:A\"]\n[20,0,\"1:B\"]\n[5,\"1:2021\",0]")
            // C = AB * 2 for each year: 2020 is (10+20)*2=60, and 2021 has only A=5, giving 10.
            s.run("Sales", """{"type":"computing.v1","mainDimName":"Org","mainMeaName":"Amount","filter":[],"expressionItems":[{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"AB * 2"}]}""")
            assertEquals(listOf("10 2021 C", "60 2020 C"), SalesCube.rows(s.run("Sales", select("""{"name":"Org","values":["C"]}"""))))
            // in an aggregation, subtracting AB subtracts both its factors
            s.run("Sales", """{"type":"computing.v1","mainDimName":"Org","mainMeaName":"Amount","filter":[],"expressionItems":[{"type":"aggOprt","expressLeft":"C",
                "expressRight":[{"name":"A","aggOprt":"+"},{"name":"AB","aggOprt":"-"}]}]}""")
            // C = A - (A + B): 2020 is 10-30=-20, and 2021 is 5-5=0.
            assertEquals(listOf("-20 2020 C", "0 2021 C"), SalesCube.rows(s.run("Sales", select("""{"name":"Org","values":["C"]}"""))))
        }
    }
}
