/*
 * Runs a select command against a cube and returns its rows as JSON on an output stream or one by
 * one to a callback. The query is parsed once in the constructor. Each build method then opens a
 * query session and a reader, both closed by use blocks, and binds the command's dimension and
 * measure names to the reader's select fields. It then reads rows until the reader ends or the
 * cancel token stops it.
 */
package kd.bos.olapServer.query

import java.io.OutputStream

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer.dataSources.DistinctSelectCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfoV1
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.selects.distinct
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IDimensionSelectFieldV1
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.shrek.dataSources.DimensionItem
import kd.bos.olapServer.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer.shrek.dataSources.MeasureItem
import kd.bos.olapServer.shrek.dataSources.SelectMetaData
import kd.bos.olapServer.shrek.dataSources.SelectMetaDataV1
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kotlin.math.min

class SelectCommandExecutor(private val command: SelectCommandInfo,
                            private val olapWorkspace: OlapWorkspace,
                            private val cubeWorkspace: CubeWorkspace ){
    /**
     * Checked before each further row; when it stops, the loops end early and the JSON end is
     * still written.
     */
    private val cancelToken = CancellableToken.getContinueToken()
    val query: Query
    /**
     * A malformed command therefore fails at construction, before any session opens.
     */
    init {
        val queryBuilder = QueryBuilder(cubeWorkspace.metadata)
        queryBuilder.parseCommand(command)
        query = queryBuilder.query
    }

    /**
     * 执行Select命令，并向给出的Stream返回执行结果
     * @param outputStream 执行结果要输出的流对象
     */
    fun buildResult(outputStream: OutputStream) {
        // The command's runtime type picks the output format; any other type is rejected.
        when(command) {
            is SelectCommandInfoV1 -> {
                buildResultV1(outputStream)
            }
            is DistinctSelectCommandInfo -> {
                //去重
                buildDistinctResult(outputStream)
            }
            is SelectCommandInfo -> {
                //正常
                buildResultV3(outputStream)
            }
            else -> throw Res.getNotSupportedException(Res.UnsupportedCommandInfoException, command.toString())
        }
    }

    /**
     * 执行Select命令，通过回调接口访问查询执行结果.
     * @param consumer 回调方法，方法的参数是查询返回的一行记录
     */
    fun buildResult(consumer: (Array<Any?>) -> Unit) {
        buildResult(consumer, true)
    }

    /**
     * One array is refilled for every row, so a consumer that keeps rows must copy them. Fields
     * are expected to list dimensions first, then measures, and the array reverses that order:
     * fields d0, d1, m0 become values m0, d0, d1.
     */
    fun buildResult(consumer: (Array<Any?>) -> Unit, outputMemberName: Boolean) {
        createQuerySession().use{ dynamicCalcSession ->
        dynamicCalcSession.createReader().use { dynamicCalcReader ->
            val cube = cubeWorkspace.metadata
            val dimSize = query.dimensions.count
            val measureSize = query.measures.count
            val fields = dynamicCalcReader.selectFields

            // Member lists for the leading dimension fields, used to turn a field's current index
            // into a member.
            val dims = Array(dimSize) { cube.dimensions[fields[it].name].members}
            val values = arrayOfNulls<Any>(fields.count)
            while (dynamicCalcReader.next() && cancelToken.canContinue()) {

                for (i in values.indices) {
                    val `val` = fields[i]
                    when (`val`) {
                        is IDimensionSelectField -> {
                            val v = dims[i][`val`.current]
                            values[i + measureSize] = if (outputMemberName) v.name else v
                        }
                        is IMeasureSelectField -> values[i - dimSize] = `val`.current

                        else -> throw NotSupportedException()
                    }
                }
                consumer(values)
            }
        }
        }
    }

    private fun buildResultV1(outputStream: OutputStream) {
        createQuerySession().use { dynamicCalcSession->
        dynamicCalcSession.createReader().use { dynamicCalcReader ->

            if (!dynamicCalcReader.next())
                // An empty result writes nothing, not even the head or the end, since the V1
                // metadata is built only after a first row is read.
                return

            val json = QueryJsonWriterV1(buildSelectMetadataV1(dynamicCalcReader), outputStream).also {
                buildJsonWriter(it, dynamicCalcReader)
            }
            json.writeHead()
            // The do-while writes the row already read by the first next() before advancing.
            do {
                json.writeRow()
            } while (dynamicCalcReader.next() && cancelToken.canContinue())
            json.writeEnd()
        }
        }
    }

    /**
     * A query top of 0 means no limit and a positive one caps the rows; the head and end are
     * written even when no rows come back.
     */
    private fun buildResultV3(outputStream: OutputStream) {
        createQuerySession().use { dynamicCalcSession ->
        dynamicCalcSession.createReader().top(query.top, false).use { dynamicCalcReader ->

            val json = QueryJsonWriter(buildSelectMetadataV3(), outputStream).also {
                buildJsonWriter(it, dynamicCalcReader)
            }
            json.writeHead()
            while (dynamicCalcReader.next() && cancelToken.canContinue()) {
                json.writeRow()
            }
            json.writeEnd()
        }
        }
    }

    private fun createQuerySession(): IQuerySession {
        // Sessions here are never parallel, which the top() wrapper requires.
        return DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, olapWorkspace.tempPool, query, isParallel = false, isSimpleFilter = false)
    }

    private fun buildDistinctResult(outputStream: OutputStream) {
        val distinctLimit = 1000000L
        // A top of 0 or less becomes 1,000,000, a top of 50 stays 50, and a top of 2,000,000 is
        // cut to 1,000,000.
        var top = if (query.top <= 0) distinctLimit else min(query.top, distinctLimit)
        // Clears the query's own top so the limit applies only after duplicates are removed; this
        // also changes the executor's query for any later use.
        query.top = 0;
        cubeWorkspace.createQuerySession(query, false).use { querySession ->
            querySession.createReader().distinct(olapWorkspace.tempPool, cubeWorkspace.metadata, query).top(top, false).use { queryReader ->
                val jsonWriter = QueryJsonWriter(buildSelectMetadataV3(), outputStream).also{
                    // Only dimension fields go to the writer, though the metadata still lists the
                    // command's measures.
                    for (dimension in command.dimensions) {
                        it.addDimensionField(queryReader.selectFields[dimension] as IDimensionSelectField)
                    }
                }

                jsonWriter.writeHead()
                while (queryReader.next() && cancelToken.canContinue()) {
                    jsonWriter.writeRow()
                }
                jsonWriter.writeEnd()
            }
        }
    }

    /**
     * Each command name must resolve to a select field of the matching kind, or the cast fails;
     * dimensions are added first, then measures, each in command order.
     */
    private fun buildJsonWriter(jsonWriter: IQueryJsonWriter, queryReader: IQueryReader) {
        for (dimension in command.dimensions) {
            jsonWriter.addDimensionField(queryReader.selectFields[dimension] as IDimensionSelectField)
        }
        for (measure in command.measures) {
            jsonWriter.addMeasureField(queryReader.selectFields[measure] as IMeasureSelectField)
        }
    }

    private fun buildSelectMetadataV1(queryReader: IQueryReader): SelectMetaDataV1 {
        val selectMetadata = SelectMetaDataV1()
        for (dimension in this.command!!.dimensions) {
            // The dimension's output member names become its column member list.
            val ss = (queryReader.selectFields[dimension] as IDimensionSelectFieldV1).outMembers.map{it.name}.toTypedArray().toCollection(ArrayList())

            selectMetadata.addDimensionItem(DimensionItemV1(dimension, ss))
        }
        for (measure in this.command!!.measures) {
            selectMetadata.addMeasure(measure)
        }
        return selectMetadata
    }

    private fun buildSelectMetadataV3(): SelectMetaData {
        val cube = this.cubeWorkspace!!.metadata
        val selectMetadata = SelectMetaData()
        for (dimension in this.command!!.dimensions) {
            // Dimension columns are always typed as strings.
            selectMetadata.addDimensionItem(DimensionItem(dimension, OlapDataTypes.string))
        }

        val mes = cube.measures

        for (measure in this.command!!.measures) {
            // Types come from the cube's measures; an unknown measure name throws at the non-null
            // assertion.
            selectMetadata.addMeasure(MeasureItem(measure, mes[measure]!!.dataType))
        }
        return selectMetadata
    }

}
