/*
 * Drives updateMetadata.v1 commands through TestServer.run and checks their effect by reading the
 * cube back through cube(). md builds each command and members builds its item list. createSales
 * lays down the starting cube each test begins from: Region holds North, South, East and a
 * dynamicCalc Total, Product holds A and B, and Amount is a decimal measure. The tests cover
 * create, alter, drop and repair for each metadata type. They then cover refused commands, whose
 * messages are compared exactly; after a refusal the cube must read back as it was and still
 * accept changes.
 */
package kd.bos.olapServer.metadata

import java.io.File

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.server.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * updateMetadata.v1 through the server's dispatch; every change is read back from the cube's
 * metadata after the workspace is reopened.
 */
class MetadataCommandTest {
    /**
     * Builds one updateMetadata.v1 command. rest is pasted in raw just before the closing brace,
     * so it must begin with a comma and complete the JSON: md("drop", "Measure", "Qty", "Sales")
     * ends in ,"name":"Qty","ownerUniqueName":"Sales"}. An empty name is passed where the command
     * names its targets in items instead.
     */
    private fun md(action: String, type: String, name: String, owner: String, rest: String = "") =
        """{"type":"updateMetadata.v1","action":"$action","metadataType":"$type","name":"$name","ownerUniqueName":"$owner"$rest}"""

    /** The items of a member command, without the closing bracket. */
    private fun members(vararg names: String) =
        ""","items":[${names.joinToString(",") { """{"type":"member.v1","name":"$it"}""" }}"""

    /**
     * Every call reopens and so returns a fresh Cube; a test that runs more commands fetches it
     * again rather than reusing an earlier one.
     */
    private fun TestServer.cube(): Cube {
        reopen()
        return server.olapWorkspace.getCubeWorkspace("Sales").metadata
    }

    /**
     * Order matters here: the cube must exist before its dimensions and measure, and each
     * dimension before the members whose owner is given as cube.dimension.
     */
    private fun TestServer.createSales() {
        run("Sales", md("create", "Cube", "Sales", ""))
        run("Sales", md("create", "Dimension", "Region", "Sales"))
        run("Sales", md("create", "Dimension", "Product", "Sales"))
        // members leaves the array open, so Total, the only member here with properties, is
        // appended together with the closing bracket.
        run("Sales", md("create", "Member", "", "Sales.Region", members("North", "South", "East") +
                """,{"type":"member.v1","name":"Total","properties":{"storageType":"dynamicCalc"}}]"""))
        run("Sales", md("create", "Member", "", "Sales.Product", members("A", "B") + "]"))
        run("Sales", md("create", "Measure", "Amount", "Sales", ""","properties":{"dataType":"decimal"}"""))
    }

    @Test
    fun cubeDimensionsMembersAndMeasuresAreCreatedAlteredAndDropped() {
        // use closes the server when the block ends, whether the assertions pass or throw.
        TestServer().use { s ->
            s.createSales()
            s.run("Sales", md("create", "Dimension", "Extra", "Sales"))
            s.run("Sales", md("create", "Measure", "Qty", "Sales", ""","properties":{"dataType":"decimal"}"""))
            var cube = s.cube()
            // Dimensions and members read back in the order they were created.
            assertEquals(listOf("Region", "Product", "Extra"), cube.dimensions.map { it.name })
            assertEquals(listOf("North", "South", "East", "Total"), cube.dimensions["Region"].members.map { it.name })
            assertEquals(MemberStorageTypes.DynamicCalc, cube.dimensions["Region"].members["Total"].storageType)
            assertEquals(listOf("Amount:decimal", "Qty:decimal"), cube.measures.map { "${it.name}:${it.dataType}" })

            s.run("Sales", md("alter", "Cube", "Sales", "", ""","properties":{"caption":"Sales cube"}"""))
            s.run("Sales", md("alter", "Dimension", "Product", "Sales", ""","properties":{"alias":"Goods"}"""))
            // Renaming through newName keeps the member's place, so after South is dropped the
            // list reads North, West, Total.
            s.run("Sales", md("alter", "Member", "East", "Sales.Region", ""","properties":{"newName":"West"}"""))
            // With an empty name the command alters the members listed in items, here only B's
            // storage type.
            s.run("Sales", md("alter", "Member", "", "Sales.Product",
                    ""","items":[{"type":"member.v1","name":"B","properties":{"storageType":"dynamicCalc"}}]"""))
            // A measure's data type can still change after creation, here from decimal to object.
            s.run("Sales", md("alter", "Measure", "Amount", "Sales", ""","properties":{"dataType":"object"}"""))
            s.run("Sales", md("drop", "Member", "South", "Sales.Region"))
            s.run("Sales", md("drop", "Measure", "Qty", "Sales"))
            s.run("Sales", md("drop", "Dimension", "Extra", "Sales"))

            cube = s.cube()
            assertEquals("Sales cube", cube.caption)
            assertEquals(listOf("Region", "Product"), cube.dimensions.map { it.name })
            assertEquals(listOf("Goods"), cube.dimensions["Product"].aliases.toList())
            assertEquals(listOf("North", "West", "Total"), cube.dimensions["Region"].members.map { it.name })
            assertEquals(MemberStorageTypes.DynamicCalc, cube.dimensions["Product"].members["B"].storageType)
            assertEquals(listOf("Amount:object"), cube.measures.map { "${it.name}:${it.dataType}" })

            // Dropping the cube removes its folder under the server root, and after a reopen the
            // workspace no longer holds it.
            s.run("Sales", md("drop", "Cube", "Sales", ""))
            assertEquals(false, File(s.root, "Sales").exists())
            s.reopen()
            assertEquals(false, s.server.olapWorkspace.contains("Sales"))
        }
    }

    @Test
    fun partitionAggFactorsShieldRuleAndValidDataRule() {
        TestServer().use { s ->
            s.createSales()
            // The owner of an AggFactor is the aggregating member, written cube.dimension.member;
            // factors created without aggOperator read back as PLUS.
            s.run("Sales", md("create", "AggFactor", "", "Sales.Region.Total",
                    ""","items":[{"type":"aggFactor.v1","name":"North"},{"type":"aggFactor.v1","name":"South"},{"type":"aggFactor.v1","name":"East"}]"""))
            // Alter changes only the operator of the factor named, so North stays PLUS.
            s.run("Sales", md("alter", "AggFactor", "", "Sales.Region.Total",
                    ""","items":[{"type":"aggFactor.v1","name":"South","aggOperator":"SUBTRACT"}]"""))
            // Dropping East leaves North and South in their original order.
            s.run("Sales", md("drop", "AggFactor", "", "Sales.Region.Total", ""","items":[{"type":"aggFactor.v1","name":"East"}]"""))
            s.run("Sales", md("create", "AggShieldRule", "", "Sales",
                    ""","items":[{"type":"aggShieldRuleBlackList.v1","name":"NoProduct","dimensions":["Product"]}]"""))
            // The shield rule is attached to Total through a member property; the isDefinedRule
            // check below is made at Total's position after this step.
            s.run("Sales", md("alter", "Member", "Total", "Sales.Region", ""","properties":{"aggShieldRule":"NoProduct"}"""))
            // Valid data rules and partitions are both set with repair; each valid set lists one
            // filter per dimension with the members it allows.
            s.run("Sales", md("repair", "ValidDataRule", "", "Sales",
                    ""","items":[{"type":"validRule.v1","name":"NorthA","validSets":[{"filters":[{"name":"Region","values":["North"]},{"name":"Product","values":["A","B"]}]}]}]"""))
            s.run("Sales", md("repair", "Partition", "", "Sales", ""","items":[{"type":"partition.v1","name":"Region"}]"""))

            val cube = s.cube()
            assertEquals(listOf("Region"), cube.partition.partitionDimensions.map { it.name })
            val total = cube.dimensions["Region"].members["Total"]
            assertEquals(listOf("North" to AggOperators.PLUS, "South" to AggOperators.SUBTRACT),
                    total.tryGetOriginal()!!.factors.map { it.factor.name to it.operator })
            val rule = cube.aggRules["NoProduct"] as BlackList
            assertEquals(listOf("Product"), rule.shieldDimensions.map { it.name })
            assertEquals(true, cube.dimensions["Region"].isDefinedRule(total.position))
            val validSets = (cube.validDataRules["NorthA"] as DefaultValidDataRule).validSets
            // Filter items keep the order of the command's filters, Region first.
            assertEquals(listOf("Region=[North]", "Product=[A, B]"),
                    validSets.single().filterItems.map { "${it.dimension.name}=${it.members.map { m -> m.name }}" })
        }
    }

    @Test
    fun refusedChangesLeaveTheCubeAsItWas() {
        TestServer().use { s ->
            assertEquals("cubeName in initialcatalog is different from cubeName in commandInfo",
                    assertThrows<IllegalArgumentException> { s.run("Other", md("create", "Cube", "Sales", "")) }.message)
            s.createSales()
            // A second create of an existing cube fails, and the message gives the cube name in
            // upper case.
            assertEquals("Cube SALES is already open.",
                    assertThrows<RuntimeException> { s.run("Sales", md("create", "Cube", "Sales", "")) }.message)
            // These references are what the later drops must respect: Total aggregates North,
            // Total uses the rule NoProduct, and the rule R filters on Region.
            s.run("Sales", md("create", "AggFactor", "", "Sales.Region.Total", ""","items":[{"type":"aggFactor.v1","name":"North"}]"""))
            s.run("Sales", md("create", "AggShieldRule", "", "Sales",
                    ""","items":[{"type":"aggShieldRuleBlackList.v1","name":"NoProduct","dimensions":["Product"]}]"""))
            s.run("Sales", md("alter", "Member", "Total", "Sales.Region", ""","properties":{"aggShieldRule":"NoProduct"}"""))
            s.run("Sales", md("repair", "ValidDataRule", "", "Sales",
                    ""","items":[{"type":"validRule.v1","name":"R","validSets":[{"filters":[{"name":"Region","values":["North"]}]}]}]"""))

            fun refused(command: String) = assertThrows<RuntimeException> { s.run("Sales", command) }.message
            // Names are compared without regard to case, so region clashes with the dimension
            // Region.
            assertEquals("The name region is already used by a dimension or measure of cube Sales.",
                    refused(md("create", "Dimension", "region", "Sales")))
            assertEquals("Member North already exists in dimension Region, or its name is not allowed.",
                    refused(md("create", "Member", "", "Sales.Region", members("North") + "]")))
            // Making Total a factor of North would close the loop North>Total>North, since Total
            // already aggregates North.
            assertEquals("Circular aggregation in dimension Region: North>Total>North refers to North.",
                    refused(md("create", "AggFactor", "", "Sales.Region.North", ""","items":[{"type":"aggFactor.v1","name":"Total"}]""")))
            assertEquals("Cube Sales: member Total of dimension Region uses the aggregation shield rule NoProduct, so the rule cannot be dropped.",
                    refused(md("drop", "AggShieldRule", "", "Sales", ""","items":[{"type":"aggShieldRuleBlackList.v1","name":"NoProduct"}]""")))
            assertEquals("Dimension Region of cube Sales is used by a valid data rule and cannot be dropped.",
                    refused(md("drop", "Dimension", "Region", "Sales")))
            val all = ""","items":[{"type":"partition.v1","name":"Region"},{"type":"partition.v1","name":"Product"}]"""
            // Partitioning on every dimension, here Region and Product, is refused; only the start
            // of the message is compared.
            assertTrue(refused(md("repair", "Partition", "", "Sales", all))!!
                    .startsWith("Not every dimension of a cube can be a partition dimension: "))

            // Each refusal above must leave no trace. There is no dimension named region and no
            // duplicate North, and North has no factors. Total still aggregates only North, the
            // rule is still there, and partitioning is still off.
            val cube = s.cube()
            assertEquals(listOf("Region", "Product"), cube.dimensions.map { it.name })
            assertEquals(listOf("North", "South", "East", "Total"), cube.dimensions["Region"].members.map { it.name })
            assertEquals(null, cube.dimensions["Region"].members["North"].tryGetOriginal())
            assertEquals(listOf("North"), cube.dimensions["Region"].members["Total"].tryGetOriginal()!!.factors.map { it.factor.name })
            assertEquals(true, cube.aggRules.contains("NoProduct"))
            assertEquals(false, cube.enabledPartition)
        }
    }

    @Test
    fun refusedMeasureLeavesTheCubeUsable() {
        TestServer().use { s ->
            s.createSales()
            assertEquals("Unsupported data format: int32.", assertThrows<RuntimeException> {
                s.run("Sales", md("create", "Measure", "N", "Sales", ""","properties":{"dataType":"int32"}"""))
            }.message)
            s.run("Sales", md("create", "Measure", "Qty", "Sales", ""","properties":{"dataType":"decimal"}"""))
            assertEquals(listOf("Amount", "Qty"), s.cube().measures.map { it.name })
        }
    }
}
