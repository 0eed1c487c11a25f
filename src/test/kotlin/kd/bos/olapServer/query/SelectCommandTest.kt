/*
 * Runs query commands against the Sales test cube from SalesCube.create and compares the answers,
 * mostly as the text rows given by SalesCube.rows. saveRows writes four Amount rows. The tests
 * cover select.v1, and select.v3 with filters and top, as well as export.v1 wrapped around a
 * select and distinctSelect.v1. They also cover a cube partitioned on Org, refused queries and
 * escaping in v1 answers. Or and And filters are built directly on the metadata and counted
 * through a query session.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.ContainerFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.server.SalesCube
import kd.bos.olapServer.server.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SelectCommandTest {
    /**
     * In the save.v3 payload the first cell is Amount. A member is written as index:name where it
     * first appears and by that index afterwards, so the four rows are 10 2020 A, 20 2020 B, 5
     * 2021 A and 7.5 2021 B.
     */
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
            // All four rows match A or B, and top 2 keeps only the first two.
            assertEquals(listOf("10 2020 A", "20 2020 B"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[{"name":"Org","values":["A","B"]}],"top":2}""")))
            assertEquals(listOf("5 A", "7.5 B"),
                SalesCube.rows(s.run("Sales", """{"type":"export.v1","queryCommand":{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[{"name":"Year","values":["2021"]}]}}""")))
            assertEquals(listOf("2020", "2021"), SalesCube.rows(s.run("Sales", """{"type":"distinctSelect.v1","dimensions":["Year"],"measures":[]}""")))
            // Org B has rows in both years; top 1 leaves only 2020.
            assertEquals(listOf("2020"), SalesCube.rows(s.run("Sales", """{"type":"distinctSelect.v1","dimensions":["Year"],"measures":[],"filter":[{"name":"Org","values":["B"]}],"top":1}""")))
        }
    }

    @Test
    fun partitionedCubeKeepsAndAnswersItsRows() {
        TestServer().use { s ->
            SalesCube.create(s)
            // This row is saved before partitioning, so it has to move into Org A's storage when
            // the partition is set up.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]}""", "[1,\"0:2020\",\"0:A\"]")
            // one storage per Org member; the row already saved moves into its partition
            s.run("Sales", """{"type":"updateMetadata.v1","action":"repair","metadataType":"Partition","ownerUniqueName":"Sales","items":[{"type":"partition.v1","name":"Org"}]}""")
            s.saveRows()
            // isIncrement adds to the stored value instead of replacing it. 2020 A goes from the
            // 10 written by saveRows to 11, which also shows that saveRows replaced the earlier 1
            // rather than adding to it.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[],"isIncrement":true}""", "[1,\"0:2020\",\"0:A\"]")
            // Reading only after a reopen shows the partitioned rows survive it.
            s.reopen()
            assertEquals(listOf("11 2020 A", "20 2020 B", "5 2021 A", "7.5 2021 B"), SalesCube.rows(s.run("Sales", SalesCube.select)))
            assertEquals(listOf("5 2021 A"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount"],"filter":[{"name":"Year","values":["2021"]}],"top":1}""")))
            assertEquals(listOf("A", "B"), SalesCube.rows(s.run("Sales", """{"type":"distinctSelect.v1","dimensions":["Org"],"measures":[]}""")))
            // AB answers the sum of A and B for each year: 5+7.5=12.5 in 2021 and 11+20=31 in
            // 2020.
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
            // Refusals arrive as exceptions whose messages are compared exactly: an unknown member
            // in a filter, an unknown measure, and a measure in a distinct query.
            assertEquals("Item Z does not exist in Dimension[Org].",
                refusal("""{"type":"select.v3","dimensions":["Year"],"measures":["Amount"],"filter":[{"name":"Org","values":["Z"]}]}"""))
            assertEquals("Cube Sales has no field named Price.", refusal("""{"type":"select.v3","dimensions":["Year"],"measures":["Price"]}"""))
            assertEquals("A distinct query can select only dimensions.",
                refusal("""{"type":"distinctSelect.v1","dimensions":["Year"],"measures":["Amount"]}"""))
        }
    }

    @Test
    fun v1AnswerEscapesBackslashesInStrings() {
        TestServer().use { s ->
            SalesCube.create(s)
            // The Kotlin escapes leave the JSON string "C:\\", that is the text C: and one
            // backslash, saved in Qty; the v1 row shows it in single quotes with the backslash
            // doubled again.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Qty"],"fixedDimensions":[]}""", "[\"C:\\\\\",\"0:2020\",\"0:A\"]")
            assertEquals("""['C:\\',0,0]""",
                s.run("Sales", """{"type":"select.v1","dimensions":["Year","Org"],"measures":["Qty"]}""").lines().last())
        }
    }

    @Test
    fun filterWithAnOrKeepsEveryRowItAllows() {
        TestServer().use { s ->
            SalesCube.create(s)
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Ver","ownerUniqueName":"Sales"}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Ver","items":[{"type":"member.v1","name":"V1"},{"type":"member.v1","name":"V2"}]}""")
            // Read as Amount, Year, Org, Ver, the five rows are 1 2020 A V1, 2 2020 B V1, 3 2021 A
            // V1, 4 2021 B V2 and 5 2020 A V2.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Org","Ver"],"measures":["Amount"],"fixedDimensions":[]}""",
                "[1,\"0:2020\",\"0:A\",\"0:V1\"]\n[2,0,\"1:B\",0]\n[3,\"1:2021\",0,0]\n[4,1,1,\"1:V2\"]\n[5,0,0,1]")
            val cube = s.server.olapWorkspace.getCubeWorkspace("Sales")
            val dims = cube.metadata.dimensions
            // f builds an In filter on one dimension from member names, each looked up in that
            // dimension's members.
            fun f(dim: String, vararg names: String): Filter = dims[dim].In(*names.map { dims[dim].members[it] }.toTypedArray())
            // of adds the children to any And or Or filter and returns that same filter, so filter
            // trees can be written nested.
            fun <T : ContainerFilter> T.of(vararg children: Filter): T = also { children.forEach(it::add) }
            // count selects Amount under the given filter and counts the rows the reader yields;
            // use closes both the reader and the session.
            fun count(filter: Filter): Int {
                val query = QueryBuilder(cube.metadata).also { it.addSelectField("Amount") }.query
                query.filter = filter
                var n = 0
                cube.createQuerySession(query, false).use { it.createReader().use { r -> while (r.next()) n++ } }
                return n
            }
            // Year in all its members is true, and so is an Or holding it, alone or in an And
            assertEquals(5, count(OrFilter().of(f("Year", "2020", "2021"), f("Org", "A"))))
            assertEquals(5, count(OrFilter().of(AndFilter().of(f("Year", "2020", "2021")), f("Org", "A"))))
            // the second And only narrows the first
            assertEquals(2, count(OrFilter().of(AndFilter().of(f("Org", "A"), f("Year", "2020")), AndFilter().of(f("Org", "A"), f("Year", "2020"), f("Ver", "V1")))))
            // two Ands sharing Org A, then a branch that matches neither
            assertEquals(4, count(OrFilter().of(AndFilter().of(f("Org", "A"), f("Year", "2020")), AndFilter().of(f("Org", "A"), f("Year", "2021")), f("Ver", "V2"))))
        }
    }
}
