package kd.bos.olapServer.query

import kd.bos.olapServer.server.SalesCube
import kd.bos.olapServer.server.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SelectCommandTest {
    private fun TestServer.saveRows() = run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]}""",
        "[10,\"0:2020\",\"0:A\"]\n[20,0,\"1:B\"]\n[5,\"1:2021\",0]\n[7.5,1,1]")

    @Test
    fun answersHoldTheSavedValues() {
        TestServer().use { s ->
            SalesCube.create(s)
            s.saveRows()
            // v1 lists each dimension's members and gives rows as indexes into those lists
            assertEquals("""{"dimensions":[{"name":"Org","members":["A","B","AB"]},{"name":"Year","members":["2021"]}],"measures":["Amount"]}
                |"dataValues":
                |[5,0,0]
                |[7.5,1,0]""".trimMargin(),
                s.run("Sales", """{"type":"select.v1","dimensions":["Org","Year"],"measures":["Amount"],"filter":[{"name":"Year","values":["2021"]}]}""").lines().joinToString("\n"))
            assertEquals(listOf("10 2020 A", "5 2021 A"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[{"name":"Org","values":["A"]}]}""")))
            assertEquals(listOf("10 2020 A", "20 2020 B"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[{"name":"Org","values":["A","B"]}],"top":2}""")))
            assertEquals(listOf("5 A", "7.5 B"),
                SalesCube.rows(s.run("Sales", """{"type":"export.v1","queryCommand":{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[{"name":"Year","values":["2021"]}]}}""")))
            assertEquals(listOf("2020", "2021"), SalesCube.rows(s.run("Sales", """{"type":"distinctSelect.v1","dimensions":["Year"],"measures":[]}""")))
            assertEquals(listOf("2020"), SalesCube.rows(s.run("Sales", """{"type":"distinctSelect.v1","dimensions":["Year"],"measures":[],"filter":[{"name":"Org","values":["B"]}],"top":1}""")))
        }
    }

    @Test
    fun partitionedCubeKeepsAndAnswersItsRows() {
        TestServer().use { s ->
            SalesCube.create(s)
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]}""", "[1,\"0:2020\",\"0:A\"]")
            // one storage per Org member; the row already saved moves into its partition
            s.run("Sales", """{"type":"updateMetadata.v1","action":"repair","metadataType":"Partition","ownerUniqueName":"Sales","items":[{"type":"partition.v1","name":"Org"}]}""")
            s.saveRows()
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[],"isIncrement":true}""", "[1,\"0:2020\",\"0:A\"]")
            s.reopen()
            assertEquals(listOf("11 2020 A", "20 2020 B", "5 2021 A", "7.5 2021 B"), SalesCube.rows(s.run("Sales", SalesCube.select)))
            assertEquals(listOf("5 2021 A"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[{"name":"Year","values":["2021"]}],"top":1}""")))
            assertEquals(listOf("A", "B"), SalesCube.rows(s.run("Sales", """{"type":"distinctSelect.v1","dimensions":["Org"],"measures":[]}""")))
            assertEquals(listOf("12.5 2021 AB", "31 2020 AB"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[{"name":"Org","values":["AB"]}]}""")))
        }
    }

    @Test
    fun refusedAndEmptySelects() {
        TestServer().use { s ->
            SalesCube.create(s)
            // a v1 select without rows answers nothing at all
            assertEquals("", s.run("Sales", """{"type":"select.v1","dimensions":["Year"],"measures":["Amount"]}"""))
            s.saveRows()
            fun refusal(command: String) = assertThrows<RuntimeException> { s.run("Sales", command) }.message
            assertEquals("Item Z does not exist in Dimension[Org].",
                refusal("""{"type":"select.v3","dimensions":["Year"],"measures":["Amount"],"filter":[{"name":"Org","values":["Z"]}]}"""))
            assertEquals("Cube Sales has no field named Price.", refusal("""{"type":"select.v3","dimensions":["Year"],"measures":["Price"]}"""))
            assertEquals("A distinct query can select only dimensions.",
                refusal("""{"type":"distinctSelect.v1","dimensions":["Year"],"measures":["Amount"]}"""))
        }
    }
}
