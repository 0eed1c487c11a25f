/*
 * Checks a data-partition shield rule against a cube and turns it into a rule builder. Jackson
 * creates the item from "name" and "pastPeriods". createBuilder requires both Year and Period
 * dimensions, a non-empty and case-insensitively unique period list, and periods that exist and
 * are not dynamically calculated. It throws a not-supported exception at the first failed check.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.tools.Res

/**
 * Represents an aggregate shield rule data partition.
 *
 *
 * @property pastPeriods Gets past periods
 */
class AggShieldRuleDataPartitionMetadataItem @JsonCreator constructor(
        @JsonProperty("name") name: String,
        @JsonProperty("pastPeriods") pastPeriods: List<String>) : AggShieldRuleMetadataItem(name) {

    var pastPeriods: List<String> = pastPeriods


    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        if (!(cubeBuilder.dimensions.contains("Year") && cubeBuilder.dimensions.contains("Period"))) {
            throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_1, cmd)
        }

        val pastPeriods = this.pastPeriods
        // past periods must be present and unique regardless of case
        val pastPeriodsSet = pastPeriods.map { it.toUpperCase() }.toSet()
        // Comparing the upper-cased set size with the list size catches duplicates, so ["Jan",
        // "JAN"] gives a set of 1 against a list of 2 and is rejected.
        if (pastPeriods.isEmpty() || pastPeriodsSet.size != pastPeriods.size) {
            throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_2, cmd)
        }

        // The Year and Period check above ensures this lookup is present.
        val members = cubeBuilder.dimensions["Period"]!!.members
        for (periodName in pastPeriods) {
            if (!members.contains(periodName)) {
                throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_3, cmd, periodName)
            }
            // A period that exists but whose storage type is dynamic calc also fails.
            if (members[periodName].storageType.isDynamicCalc) {
                throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_4, cmd, periodName)
            }
        }

        // toTypedArray hands the builder its own array of the checked periods.
        return AggShieldRuleDataPartitionBuilder(this.name).also { it.pastPeriods = pastPeriods.toTypedArray() }
    }
}
