/*
 * Checks that writes are refused while the replication status is Slave or while a health report
 * forbids writing, and that reads and allowed changes still pass. rows reads the cube's row count,
 * which shows that a refused save stored nothing.
 */
package kd.bos.olapServer.security

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.server.SalesCube
import kd.bos.olapServer.server.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AccessTest {
    private val save = """{"type":"save.v3","dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]}"""
    private val addDimension = """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Region","ownerUniqueName":"Sales"}"""
    private val row = """[10,"0:2020","0:A"]"""
    private val slaveMessage = "The server is in the Slave state; this operation is not allowed."

    private fun rows(s: TestServer) = s.server.olapWorkspace.getCubeWorkspace("Sales").rowCount

    @Test
    fun slaveRefusesWrites() {
        TestServer().use { s ->
            SalesCube.create(s)
            // ReplicationManager holds its status for the whole JVM, so a status set here would
            // reach other tests; the finally block puts it back to None and closes the manager.
            ReplicationManager.init(s.server.olapWorkspace, s.root.path, ReplicationContext(0))
            try {
                ReplicationManager.status = ReplicationStatus.Slave
                assertEquals(slaveMessage, assertThrows<RuntimeException> { s.run("Sales", save, row) }.message)
                assertEquals(0L, rows(s))
                // In the Slave state a metadata change is refused just like a save.
                assertEquals(slaveMessage, assertThrows<RuntimeException> { s.run("Sales", addDimension) }.message)
                // reads stay allowed
                assertEquals("""{"cubeCount":"1"}""", s.run("", """{"type":"function.v1","name":"getCubeCount"}"""))

                ReplicationManager.status = ReplicationStatus.None
                s.run("Sales", save, row)
                assertEquals(1L, rows(s))
            } finally {
                ReplicationManager.status = ReplicationStatus.None
                ReplicationManager.close()
            }
        }
    }

    @Test
    fun healthReportForbidsUntilSolved() {
        TestServer().use { s ->
            SalesCube.create(s)
            val reports = s.server.olapWorkspace.healthReports
            // An Error report carrying the Write privilege code forbids saves, and the report's
            // text becomes the refusal message.
            reports.commit(HealthReport("disk", null, "disk full", HealthReportLevel.Error, PrivilegeType.Write.code))
            assertEquals("disk full", assertThrows<RuntimeException> { s.run("Sales", save, row) }.message)
            // only Write is forbidden: a metadata change passes
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Year","items":[{"type":"member.v1","name":"2022"}]}""")

            // every strategy forbidding the action gives its message
            val slave = StatusAccessStrategy(ReplicationStatus.Slave)
            // With a Slave strategy added, both refusals are reported, the health report's first,
            // joined by the line separator.
            s.server.olapWorkspace.accessStrategies.add(slave)
            assertEquals("disk full" + System.lineSeparator() + slaveMessage,
                assertThrows<RuntimeException> { s.run("Sales", save, row) }.message)

            // Saves pass again only once the strategy is removed and the report is solved by its
            // id.
            s.server.olapWorkspace.accessStrategies.remove(slave)
            reports.solveById("disk")
            s.run("Sales", save, row)
            assertEquals(1L, rows(s))
        }
    }
}
