/*
 * Chooses the session for a query: a plain workspace session, or a DynamicCalcSession when the
 * expanded filter involves dynamically calculated members.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace

internal object DynamicCalcQuerySessionBuilder {

    fun createQuerySession(cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, query: Query,
                           isParallel: Boolean, isSimpleFilter: Boolean)
            : IQuerySession {
        // The helper is built only when dynamic calculation is enabled globally and the query does
        // not exclude dynamic results.
        val helper =
                if (!dynamicCalcEnabled || query.excludeDynamicCalcResult) null
                else ExpandedDimensionFilter(cubeWorkspace.metadata, query.filter, query.includeDynamicMemberWhenNullFilter)

        // Falls back to the ordinary session when there is no helper or the expanded filter
        // contains no dynamic calculation.
        return if (helper === null || !helper.containDynamicCalc) cubeWorkspace.createQuerySession(query, isParallel)
        else DynamicCalcSession(cubeWorkspace, resourcePool, query, helper, isParallel, isSimpleFilter)
    }
}
