/*
 * Builds one Query against one cube's metadata. Filters are checked to have at least one member
 * and are ANDed onto whatever filter the query already holds. Select fields are resolved by name
 * into the query's dimension or measure lists, skipping duplicates. parseCommand drives both paths
 * from a SelectCommandInfo and also copies its top and dynamic-calculation flags. Every method
 * changes the same query object, so repeated calls add to it rather than replace it.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.tools.Res

/**
 * The query passed in is changed in place by every builder method.
 */
class QueryBuilder(private val cubeMetadata: Cube, _query: Query) {
    val query: Query = _query

    /**
     * Starts from a new, empty Query.
     */
    constructor(cubeMetadata: Cube) : this(cubeMetadata, Query()) {
    }

    /**
     * The filter is checked before the query is touched. The first filter is stored as it is, and
     * each later one is joined with and(), so repeated calls narrow the filter.
     */
    private fun addFilterCore(filter: DimensionFilter) {
        this.check(filter)
        val currentFilter = this.query.filter
        this.query.filter = if (currentFilter == null) filter else currentFilter.and(filter)
    }

    private fun check(filter: DimensionFilter) {
        // A filter with no members is refused, and the exception message names its dimension.
        if (filter.members.count() == 0) {
            throw Res.getRuntimeException(Res.queryTaskBuilderException_1, *arrayOf(filter.dimension))
        }
    }

    fun addFilter(dimension: Dimension, members: Array<Member>) {
        val newFilter = dimension.In(*members)
        this.addFilterCore(newFilter)
    }

    /**
     * Both names are resolved through the cube metadata indexers. The check runs only after all
     * members are added, so a failure leaves the query unchanged.
     */
    fun addFilter(dimensionName: String, memberNames: List<String>) {
        val dimension = this.cubeMetadata.dimensions[dimensionName]
        val newFilter = DimensionFilter(dimension)
        for (memberName in memberNames) {
            newFilter.members.add(dimension.members[memberName])
        }
        this.addFilterCore(newFilter)
    }

    /**
     * Each filter is checked and cloned before anything is stored. A failing check therefore
     * leaves the query as it was, and the query holds clones rather than the caller's objects.
     */
    fun addFilter(filters: Iterable<DimensionFilter>) {
        val andFilter = AndFilter()
        for (filter in filters) {
            this.check(filter)
            andFilter.add(filter.clone())
        }
        // An empty iterable leaves the query filter unchanged.
        if (andFilter.hasChildren) {
            this.query.filter = this.query.filter?.let {
                when (it) {
                    is DimensionFilter -> {
                        andFilter.add(it)
                        andFilter
                    }
                    else -> {
                        it.and(andFilter)
                    }
                }
            } ?: andFilter
        }

    }

    /**
     * Dimensions are tried before measures, so a name found in both is selected as a dimension. A
     * name found in neither throws, and a name that is already selected is skipped.
     */
    fun addSelectField(fieldName: String) {
        val dimension = this.cubeMetadata.dimensions.tryGet(fieldName)
        if (dimension != null) {
            val dimensions = this.query.dimensions
            if (!dimensions.containsKey(fieldName)) {
                dimensions.add(dimension)
            }
        } else {
            val measure = this.cubeMetadata.measures.tryGet(fieldName)
            if (measure == null) {
                throw Res.getIndexOutOfBoundsException(Res.queryTaskBuilderException_2, *arrayOf(fieldName, this.cubeMetadata.name))
            }
            val measures = this.query.measures
            if (!measures.containsKey(fieldName)) {
                measures.add(measure)
            }
        }

    }

    /**
     * Filters are added first. Then top and the two dynamic-calculation flags overwrite the
     * query's values, and then dimensions and measures are selected in command order. An unknown
     * field throws after the earlier steps have already been applied.
     */
    fun parseCommand(command: SelectCommandInfo) {
        val dimensionNames = command.dimensions
        val measureNames = command.measures
        // The command filter is split into dimension filters against this cube's dimensions, and
        // each one passes the same empty-member check.
        val ite = DimensionFilterCollection.from(this.cubeMetadata.dimensions, command.filter).iterator()
        while (ite.hasNext()) {
            this.addFilterCore(ite.next())
        }
        this.query.top = command.top
        this.query.excludeDynamicCalcResult = command.excludeDynamicCalcResult
        this.query.includeDynamicMemberWhenNullFilter = command.includeDynamicMemberWhenNullFilter
        for (dimName in dimensionNames) {
            this.addSelectField(dimName)
        }

        for (measureName in measureNames) {
            this.addSelectField(measureName)
        }

    }
}
