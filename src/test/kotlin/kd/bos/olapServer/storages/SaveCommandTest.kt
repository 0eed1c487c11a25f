package kd.bos.olapServer.storages

import kd.bos.olapServer.server.SalesCube
import kd.bos.olapServer.server.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SaveCommandTest {
    /**
     * isIncrement is added only when requested. extra is spliced inside the object as it is, so it
     * must start with a comma.
     */
    private fun save(type: String, dims: String, fixed: String = "", increment: Boolean = false, extra: String = "") =
        """{"type":"$type","dimensions":[$dims],"measures":["Amount"],"fixedDimensions":[$fixed]${if (increment) ""","isIncrement":true""" else ""}$extra}"""

    @Test
    fun eachPayloadFormReachesTheCube() {
        TestServer().use { s ->
            SalesCube.create(s)
            // v3: a stream of rows; "n:name" names a member once, later rows give the number alone
            s.run("Sales", save("save.v3", """"Year","Org""""), "[10,\"0:2020\",\"0:A\"]\n[20,0,\"1:B\"]")
            // v2: one array of rows, here with Year fixed for every row
            s.run("Sales", save("save.v2", """"Org"""", """{"name":"Year","value":"2021"}"""), "[[5,\"0:A\"],\n[7,\"1:B\"]]")
            // v1: one row per line, with or without the dataValues wrapper
            s.run("Sales", save("save.v1", """"Year","Org""""), "{\"dataValues\":[[1.5,\"0:2020\",\"0:B\"]]}\n[[\"2.25\",\"1:2021\",0]]")
            // import.v1 carries a save command
            s.run("Sales", """{"type":"import.v1","saveCommand":${save("save.v3", """"Org"""", """{"name":"Year","value":"2020"}""")}}""", "[3,\"0:A\"]")
            // Later saves replace earlier ones in the same cell. v1 replaces 2020 B (20 → 1.5) and
            // 2021 B (7 → 2.25), and import replaces 2020 A (10 → 3).
            assertEquals(listOf("1.5 2020 B", "2.25 2021 B", "3 2020 A", "5 2021 A"), SalesCube.rows(s.run("Sales", SalesCube.select)))
        }
    }

    @Test
    fun incrementAddsToStoredValues() {
        TestServer().use { s ->
            SalesCube.create(s)
            val dims = """"Year","Org""""
            s.run("Sales", save("save.v3", dims), "[10,\"0:2020\",\"0:A\"]")
            // numbers from 256 up are kept apart from the small ones
            s.run("Sales", save("save.v3", dims, increment = true), "[3,\"0:2020\",\"300:A\"]\n[1.5,0,300]\n[0,0,300]\n[4,0,\"1:B\"]")
            assertEquals(listOf("14.5 2020 A", "4 2020 B"), SalesCube.rows(s.run("Sales", SalesCube.select)))
            // without the flag a saved value replaces the stored one; a measure not named keeps its value
            s.run("Sales", """{"type":"save.v3","dimensions":[$dims],"measures":["Qty","Amount"],"fixedDimensions":[]}""", "[1,2,\"0:2020\",\"0:A\"]")
            s.run("Sales", """{"type":"save.v3","dimensions":[$dims],"measures":["Qty"],"fixedDimensions":[]}""", "[\"x\",\"0:2020\",\"0:A\"]")
            // Amount keeps 2 after the Qty-only save. Qty for 2020 B was never written, so it
            // reads back as null.
            assertEquals(listOf("2 x 2020 A", "4 null 2020 B"),
                SalesCube.rows(s.run("Sales", """{"type":"select.v3","dimensions":["Year","Org"],"measures":["Amount","Qty"]}""")))
        }
    }

    @Test
    fun refusedSaves() {
        TestServer().use { s ->
            SalesCube.create(s)
            fun refusal(command: String, rows: String) = assertThrows<RuntimeException> { s.run("Sales", command, rows) }.message
            assertEquals("Item Z does not exist in Dimension[Org].",
                refusal(save("save.v3", """"Year","Org""""), "[10,\"0:2020\",\"0:Z\"]"))
            // Rows and values are counted from 0. Value 2 is the third one, the Org key.
            assertEquals("Failed to read data row 0: Each row must hold 3 values; value 2 is missing or not a single value.",
                refusal(save("save.v3", """"Year","Org""""), "[10,\"0:2020\"]"))
            // Year is refused here because it appears both among the row dimensions and among the
            // fixed dimensions.
            assertEquals("The dimension Year is given more than once.",
                refusal(save("save.v3", """"Year","Org"""", """{"name":"Year","value":"2020"}"""), "[10,\"0:2020\",\"0:A\"]"))
            // Every dimension of the cube must be given, either per row or as a fixed dimension.
            assertEquals("The save command must give all 2 dimensions of the cube.",
                refusal(save("save.v3", """"Org""""), "[10,\"0:A\"]"))
            // a calculated member is never stored; with disallowDynamicData its row is refused
            s.run("Sales", save("save.v3", """"Year","Org""""), "[10,\"0:2020\",\"0:AB\"]")
            // The refusal shows decimals with six places, and a measure not being saved as
            // Undefined.
            assertEquals("Row Year=2020, Org=AB, Amount=10.000000, Qty=Undefined writes to a dynamically calculated member.",
                refusal(save("save.v3", """"Year","Org"""", extra = ""","disallowDynamicData":true"""), "[10,\"0:2020\",\"0:AB\"]"))
            // a valid-data rule admitting 2020 only: other rows are skipped, or refused with disallowInvalidData
            s.run("Sales", """{"type":"updateMetadata.v1","action":"repair","metadataType":"ValidDataRule","ownerUniqueName":"Sales",
                "items":[{"type":"validRule.v1","name":"r1","validSets":[{"filters":[{"name":"Year","values":["2020"]}]}]}]}""")
            // The 2021 row is skipped without an error. "[6,\"1:2020\",0]" writes 2020 A = 6, with
            // 0 being Org A from the row before.
            s.run("Sales", save("save.v3", """"Year","Org""""), "[5,\"0:2021\",\"0:A\"]\n[6,\"1:2020\",0]")
            assertEquals("Row Year=2021, Org=A, Amount=5.000000, Qty=Undefined is not allowed by the valid data rules.",
                refusal(save("save.v3", """"Year","Org"""", extra = ""","disallowInvalidData":true"""), "[5,\"0:2021\",\"0:A\"]"))
            // Neither the AB row nor the 2021 row was stored, and the 2020 A row is the one
            // written.
            assertEquals(listOf("6 2020 A"), SalesCube.rows(s.run("Sales", SalesCube.select)))
        }
    }
}
