/*
 * Sends function.v1 requests through a TestServer and compares each answer's exact JSON. A cube is
 * first built with metadata commands: dimensions, members, a measure, a partition, aggregation
 * factors, a shield rule and a valid-data rule. The server is reopened, and then functions are
 * called at workspace level (empty cube name) and at cube level. Answer values are strings, so
 * nested lists arrive as JSON text and are decoded by result and reports before comparison. Health
 * reports committed straight to the workspace and to the cube workspace are then read back, with
 * and without a tag filter. A second test checks the refusal messages.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.server.TestServer
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunctionTest {
    /**
     * Every metadata command goes to cube Sales; json supplies the action and the rest.
     */
    private fun TestServer.meta(json: String) = run("Sales", """{"type":"updateMetadata.v1",$json}""")

    /**
     * An empty cubeName addresses the workspace rather than a cube.
     */
    private fun TestServer.call(cubeName: String, name: String, parameters: String = "{}") =
        run(cubeName, """{"type":"function.v1","name":"$name","parameters":$parameters}""")

    /** Sales: Region[North, South, Total = North - South] x Year[Y1, Y2], measure Amount, partitioned on Year. */
    private fun createCube(s: TestServer) {
        // The owner property is read back by getProperties at workspace and cube level.
        s.meta(""""action":"create","metadataType":"Cube","name":"Sales","properties":{"owner":"ann"}""")
        s.meta(""""action":"create","metadataType":"Dimension","name":"Region","ownerUniqueName":"Sales"""")
        s.meta(""""action":"create","metadataType":"Member","ownerUniqueName":"Sales.Region","items":[{"type":"member.v1","name":"North"},{"type":"member.v1","name":"South"},{"type":"member.v1","name":"Total"}]""")
        s.meta(""""action":"create","metadataType":"Dimension","name":"Year","ownerUniqueName":"Sales"""")
        s.meta(""""action":"create","metadataType":"Member","ownerUniqueName":"Sales.Year","items":[{"type":"member.v1","name":"Y1"},{"type":"member.v1","name":"Y2"}]""")
        s.meta(""""action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}""")
        // Partition and valid-data rule are set with action repair, not create.
        s.meta(""""action":"repair","metadataType":"Partition","ownerUniqueName":"Sales","items":[{"type":"partition.v1","name":"Year"}]""")
        // The factor with aggOperator SUBTRACT is reported with operator "-", and the one without
        // an operator as "+".
        s.meta(""""action":"create","metadataType":"AggFactor","ownerUniqueName":"Sales.Region.Total","items":[{"type":"aggFactor.v1","name":"North"},{"type":"aggFactor.v1","name":"South","aggOperator":"SUBTRACT"}]""")
        s.meta(""""action":"create","metadataType":"AggShieldRule","ownerUniqueName":"Sales","items":[{"type":"aggShieldRuleBlackList.v1","name":"noYear","dimensions":["Year"]}]""")
        s.meta(""""action":"repair","metadataType":"ValidDataRule","ownerUniqueName":"Sales","items":[{"type":"validRule.v1","name":"v","validSets":[{"filters":[{"name":"Region","values":["North"]}]}]}]""")
    }

    @Test
    fun eachFunctionAnswers() {
        TestServer().use { s ->
            createCube(s)
            // All calls below come after the reopen.
            s.reopen()

            // workspace level (no cube)
            assertEquals("""{"cubeCount":"1"}""", s.call("", "getCubeCount"))
            // The cube list is a JSON array held inside a string value.
            assertEquals("""{"cubes":"[\"Sales\"]"}""", s.call("", "getDBStructure"))
            assertEquals("""{"isEnable":"true"}""", s.call("", "isEnableDynamic"))
            // Children are newline-separated. An existing path adds "exist", and an unknown path
            // answers an empty object.
            assertEquals("""{"children":"Sales"}""", s.call("", "getMetadataNames", """{"path":"","children":"true"}"""))
            assertEquals("""{"exist":"true","children":"Region\nYear\nAmount"}""", s.call("", "getMetadataNames", """{"path":"Sales","children":"true"}"""))
            assertEquals("{}", s.call("", "getMetadataNames", """{"path":"Nope","children":"true"}"""))
            assertEquals("""{"owner":"ann"}""", s.call("", "getProperties", """{"path":"Sales"}"""))
            val me = Thread.currentThread()
            // The trace holds the calling thread's name, id and state; newlines and tabs appear
            // escaped inside the JSON string.
            assertTrue(s.call("", "getThreadTraces").contains("${me.name} [${me.id}]: RUNNABLE\\n\\tjava.base"))

            // cube level
            assertEquals("""{"exist":"true","children":"North\nSouth\nTotal"}""", s.call("Sales", "getMetadataNames", """{"path":"Region","children":"true"}"""))
            assertEquals("""{"owner":"ann"}""", s.call("Sales", "getProperties", """{"path":""}"""))
            assertEquals("""{"partition":"Year"}""", s.call("Sales", "getPartition"))
            assertEquals(
                """[{"name":"Total","factors":[{"name":"North","operator":"+"},{"name":"South","operator":"-"}],"aggShieldRule":"all"}]""",
                result(s.call("Sales", "getFactors", """{"path":"Region.Total"}"""), "result"))
            assertEquals("""[{"type":"blackList.v1","items":["Year"],"name":"noYear"}]""", result(s.call("Sales", "getAggShieldRules"), "result"))
            assertEquals("""[{"name":"v","validSets":[{"filters":[{"name":"Region","values":["North"]}]}]}]""", result(s.call("Sales", "getValidDataRules"), "result"))
            assertEquals(
                """{"name":"Sales","dimensions":[{"name":"Region","members":[{"name":"North"},{"name":"South"},{"name":"Total"}]},""" +
                    """{"name":"Year","members":[{"name":"Y1"},{"name":"Y2"}]}],"measures":[{"name":"Amount"}]}""",
                result(s.call("Sales", "getCubeStructure"), "cubeStructure"))

            // health reports of the workspace and of loaded cubes, less those with the excluded tag
            s.server.olapWorkspace.healthReports.commit(HealthReport("disk", null, "disk low", HealthReportLevel.Warning, PrivilegeType.None.code))
            s.server.olapWorkspace.getCubeWorkspace("Sales").healthReports.commit(
                HealthReport("idx", "Sales", "index stale", HealthReportLevel.Error, setOf("index"), null, PrivilegeType.None.code, null))
            assertEquals(listOf("disk low", "index stale"), reports(s.call("", "getHealthReport")))
            assertEquals(listOf("disk low"), reports(s.call("", "getHealthReport", """{"excludeTag":"index"}""")))
        }
    }

    @Test
    fun refusals() {
        TestServer().use { s ->
            createCube(s)
            // Cube-level functions called with no cube fail with NullPointerException and this
            // message.
            for (name in listOf("getPartition", "getFactors", "getAggShieldRules", "getValidDataRules")) {
                val ex = assertThrows<NullPointerException>(name) { s.call("", name, """{"path":"Region"}""") }
                assertEquals("The function needs a cube.", ex.message)
            }
            // An unknown function name and an empty path each raise RuntimeException with their
            // own message.
            assertEquals("The function nope does not exist.", assertThrows<RuntimeException> { s.call("Sales", "nope") }.message)
            assertEquals("The path must name at least a dimension.", assertThrows<RuntimeException> { s.call("Sales", "getFactors", """{"path":""}""") }.message)
        }
    }

    /**
     * Reads one field of the response as text, so nested JSON stays a string to compare.
     */
    private fun result(response: String, key: String) = JsonHelper.mapper.readTree(response)[key].asText()

    /**
     * Parses the reports text as a JSON array and sorts the messages, so report order does not
     * matter.
     */
    private fun reports(response: String) = JsonHelper.mapper.readTree(result(response, "reports")).map { it["message"].asText() }.sorted()
}
