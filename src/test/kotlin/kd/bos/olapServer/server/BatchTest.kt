/*
 * Runs batch.v1 commands through TestServer to check how levels are ordered. A level starts only
 * after every level named in its dependencies, whatever order the levels are listed in. Levels
 * that can never start because they wait on each other are refused with IllegalArgumentException.
 */
package kd.bos.olapServer.server

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BatchTest {
    @Test
    fun levelRunsAfterTheLevelItDependsOn() {
        TestServer().use { s ->
            // listed in reverse: each level needs what the one it depends on creates
            val response = s.run("Sales", """{"type":"batch.v1","levels":[
                {"name":"check","dependencies":["members"],"commands":[
                    {"type":"function.v1","name":"getMetadataNames","parameters":{"path":"Region","children":"true"}}]},
                {"name":"members","dependencies":["dims"],"commands":[
                    {"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Region","items":[{"type":"member.v1","name":"North"},{"type":"member.v1","name":"South"}]}]},
                {"name":"dims","dependencies":["cube"],"commands":[
                    {"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Region","ownerUniqueName":"Sales"}]},
                {"name":"cube","commands":[
                    {"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}]}]}""")
            // The answer holds only the check level's function result: Region exists, and its
            // children North and South are listed one per line. That can only hold if the cube,
            // dimension and member levels ran first.
            assertEquals("""{"exist":"true","children":"North\nSouth"}""", response)
        }
    }

    @Test
    fun levelsWhoseDependenciesNeverRunAreRefused() {
        TestServer().use { s ->
            val ex = assertThrows<IllegalArgumentException> {
                s.run("", """{"type":"batch.v1","levels":[
                    {"name":"a","dependencies":["b"],"commands":[{"type":"function.v1","name":"getCubeCount"}]},
                    {"name":"b","dependencies":["a"],"commands":[{"type":"function.v1","name":"getCubeCount"}]}]}""")
            }
            // Neither a nor b can start, since each waits for the other, so both are named in the
            // order they were listed.
            assertEquals("batch levels depend on levels that never run: [a, b]", ex.message)
        }
    }
}
