/*
 * Writes rows parsed from a save command into the cube through a workspace writer. The constructor
 * either takes a ready value iterator or builds one from a reader, choosing the parser by the
 * command's class. The init blocks check that the fixed and listed dimensions together cover every
 * cube dimension exactly once, and they put the fixed dimension values into a single reused
 * InputRow. write() then fills that row with each value array, measures first and dimensions
 * after. It applies the stored and valid-data filters and passes the keys and values to the
 * writer, using either a replace or an increment strategy.
 */
package kd.bos.olapServer.storages

import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader
import java.util.HashSet

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.NumberToElementMap
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.dataSources.ArrayJsonReader
import kd.bos.olapServer.dataSources.IntStringPair
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV1
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

class SaveCommandExecutor(private val cubeWorkspace: CubeWorkspace, private val saveCommandInfo: SaveCommandInfo, private val dataValuesList: Iterator<Array<Any?>>) {

    companion object {
        /**
         * Returns one type per value column. Measure columns come first, typed by their measures,
         * and each listed dimension column is typed as string. For example, 2 measures and 3
         * dimensions give 5 types: indices 0–1 from the measures and 2–4 string.
         */
        private fun getDataTypes(cmd: SaveCommandInfo, cube: Cube): Array<OlapDataTypes> {
            val meas = cube.measures
            val measureSize = cmd.measures.size

            return Array(measureSize + cmd.dimensions.size) {
                if (it < measureSize) meas[cmd.measures[it]].dataType else OlapDataTypes.string
            }
        }

        /**
         * V1 and V2 commands get their own iterators, and any other SaveCommandInfo subtype falls
         * back to V3. The types array fixes how many values each row holds.
         */
        private fun createDataValuesIterator(cube: Cube, saveCommandInfo: SaveCommandInfo, reader: BufferedReader): Iterator<Array<Any?>> {
            val types = getDataTypes(saveCommandInfo, cube)

            //V1先读取整个字符串,再重新用StringReader进行解析;V2 & V3不需要缓存数据
            return when (saveCommandInfo) {
                is SaveCommandInfoV1 -> DataValuesIteratorV1(reader, types)
                is SaveCommandInfoV2 -> DataValuesIteratorV2(reader, types)
                else -> DataValuesIteratorV3(reader, types)
            }
        }
    }

    /**
     * Turns the buffered reader into the value iterator before delegating to the primary
     * constructor.
     */
    constructor(cubeWorkspace: CubeWorkspace, saveCommandInfo: SaveCommandInfo, reader: BufferedReader) : this(cubeWorkspace, saveCommandInfo, createDataValuesIterator(cubeWorkspace.metadata, saveCommandInfo, reader))

    /**
     * This statistics context is optional, and every use below is null-safe.
     */
    private var commandContext: CommandContext? = OlapContext.tryGetContext<CommandContext>(CommandContext::class.java)

    /**
     * A single row is reused for all input. The fixed dimension values set in init stay in it, and
     * each loop pass overwrites only the listed dimensions and the measures.
     */
    private val row = InputRow(cubeWorkspace.metadata)
    private val dimSize = saveCommandInfo.dimensions.size
    private val dims = cubeWorkspace.metadata.dimensions
    private val allDimSize = dims.count
    /**
     * Holds the listed dimensions in command order, so dimArray[i] matches value column
     * measureSize + i.
     */
    private val dimArray = Array<Dimension>(dimSize) { dims[saveCommandInfo.dimensions[it]] }

    private val measureSize = saveCommandInfo.measures.size

    init {
        // A command needs at least one measure column; without one it fails here, before the
        // dimension checks.
        if (measureSize <= 0) throw Res.getRuntimeException(Res.saveCommandExecutorException_1)
    }

    private val meas = cubeWorkspace.metadata.measures
    private val meaArray = Array<Measure>(measureSize) { meas[saveCommandInfo.measures[it]] }
    private val storedFilter: StoredFilter?
    private val validFilter: IDimensionKeysFilter

    /**
     * Each fixed dimension is scanned into the shield builder and set once in the row. Listed
     * dimensions must not repeat or overlap the fixed ones, and the total must equal the cube's
     * dimension count. For a cube with 5 dimensions, 2 fixed plus 3 listed passes, while 2 fixed
     * plus 2 listed fails the size check.
     */
    init {
        val dimSet = HashSet<Dimension>()
        val builder = AggShieldRuleFilterBuilder(this.cubeWorkspace.metadata)
        for (fixDim in saveCommandInfo.fixedDimensions) {
            val name = fixDim.name
            val dimension = dims[name]
            val member = dimension.members[fixDim.value]

            if (!dimSet.add(dimension))
                throw Res.getRuntimeException(Res.saveCommandExecutorException_2, name)

            builder.scanForSave(dimension, member)
            row.setDimensionValue(name, fixDim.value)
        }

        for (dim in saveCommandInfo.dimensions) {
            if (!dimSet.add(dims[dim]))
                throw Res.getRuntimeException(Res.saveCommandExecutorException_3, dim)
        }

        if (dimSet.size != allDimSize)
            throw Res.getRuntimeException(Res.saveCommandExecutorException_4, allDimSize)

        // When dynamic calculation is off, the stored filter is null, and the write loop then
        // treats every row as stored.
        this.storedFilter = if (dynamicCalcEnabled) builder.storedFilter else null
        this.validFilter = this.cubeWorkspace.metadata.validDataRules.validFilter
    }

    /**
     * These are per-column caches that map numeric member codes to members of that column's
     * dimension. They are built on first use, so commands that send only names or members never
     * create them.
     */
    private var numberToMemberMaps: Array<NumberToElementMap<Member>>? = null

    /**
     * dimIndex is the position among the listed dimensions (0 until dimSize), not the index of the
     * cube dimension.
     */
    private fun getNumberToMemberMap(dimIndex: Int): NumberToElementMap<Member> {
        if (numberToMemberMaps == null) {
            numberToMemberMaps = Array(dimSize) {
                val dim = dimArray[it]
                NumberToElementMap<Member> { num ->
                    dim.members[num];
                }
            }
        }

        return numberToMemberMaps!![dimIndex]
    }

    private var _resultCount = 0L

    /**
     * Reads rows until the iterator ends or the token stops, writes each qualifying row, and then
     * records timing and the written count.
     */
    fun write() {
        commandContext?.setState(CommandExecuteState.selectCount, 0)
        val exitQueryLockTime = System.nanoTime()
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock, exitQueryLockTime)

        //判断increment标识,切换不同策略
        val saveStrategy: IAddOrUpdateStrategy<IMeasureValues>
        // The increment strategy adds new values to existing ones. The plain strategy replaces
        // values and undefines measures that have not changed.
        saveStrategy = if(saveCommandInfo.isIncrement) IncrementStrategy(row,meaArray,meas.count) else SaveStrategy(row,meaArray)
        cubeWorkspace.createWriter(saveStrategy).use { writer ->
            try {
                val token: IContinueToken = CancellableToken.getContinueToken()
                while (dataValuesList.hasNext()) {
                    // 未取消执行之前，总是写入
                    val values = dataValuesList.next()
                    // The row is pulled before the token is checked, so the row read when
                    // cancellation is seen is dropped.
                    if (!token.canContinue()) break

                    // For example, 2 measures and 3 dimensions need exactly 5 values; any other
                    // length fails the whole command.
                    if (dimSize + measureSize != values.size)
                        throw Res.getRuntimeException(Res.saveCommandExecutorException_5, dimSize, measureSize, values.size)

                    repeat(measureSize) {
                        row.setMeasureValue(meaArray[it], values[it])
                    }

                    for (i in 0 until dimSize) {
                        val dim = dimArray[i]

                        // A dimension value may be a numeric code, a code paired with a name, a
                        // name, or a resolved member. Any other type, including null, is rejected.
                        when (val obj = values[i + measureSize]) {
                            is Int -> {
                                row.setDimensionValue(dim, getNumberToMemberMap(i).map(obj))
                            }
                            is IntStringPair -> {
                                row.setDimensionValue(dim, getNumberToMemberMap(i).map(obj.number, obj.value))
                            }
                            is String -> {
                                row.setDimensionValue(dim, dim.members[obj])
                            }
                            is Member -> {
                                row.setDimensionValue(dim, obj)
                            }
                            else -> {
                                throw NotSupportedException()
                            }
                        }
                    }


                    // 判断是否为动态保存数据 动态数据不存储 但是可能会经过过滤规则计算设计到聚合 因此 row.values赋值完成 才会去移除不需要存储的动态数据
                    val storedMatch: Boolean = this.storedFilter?.match(row.keys) ?: true
                    // The identity check against the always-true filter avoids calling match in
                    // that case.
                    val validFilterMatch: Boolean = this.validFilter === AlwaysTrueDimensionKeysFilter || this.validFilter.match(row.keys)
                    // Stored rows are written only if they pass the validity rules, and invalid
                    // ones are skipped unless the command disallows them. Rows that fail the
                    // stored filter are never written; they raise an error only when the command
                    // disallows dynamic or invalid data.
                    if (storedMatch) {
                        //此时不需要处理增量的问题
                        if (validFilterMatch) {
                            writer.addOrUpdate(row.keys, row.values)
                            // Counts every row passed to the writer, whatever the strategy then
                            // does with it.
                            ++_resultCount
                        } else {
                            if (saveCommandInfo.disallowInvalidData)
                                throw Res.getRuntimeException(Res.saveCommandExecutorException_9, row)
                        }
                    } else {
                        if (saveCommandInfo.disallowDynamicData)
                            throw Res.getRuntimeException(Res.saveCommandExecutorException_8, row)
                        if (!validFilterMatch && saveCommandInfo.disallowInvalidData)
                            throw Res.getRuntimeException(Res.saveCommandExecutorException_9, row)
                    }
                }
                // The enter-write-lock time is the start time plus the lock time the writer
                // accumulated.
                commandContext?.setTimeState(CommandExecuteState.enterWriteLock, exitQueryLockTime + writer.writeLockTime)
                commandContext?.setState(CommandExecuteState.resultCount, _resultCount)
                commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
            } finally {
                // force() runs in the finally block, so it is called even after a row throws or
                // the loop stops on cancellation. The transaction id is reported after it.
                ParallelTaskManager.begin().use {
                    writer.force()
                }
                commandContext?.updateTransactionVersion(writer.transactionId)
            }
        }
    }

    /**
     * Treats each line of the reader as one row. When the line contains {"dataValues":, the reader
     * skips past it before parsing the array.
     */
    private class DataValuesIteratorV1(private val br: BufferedReader, private val valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {
        /**
         * next() returns this same array every time, so a caller must consume one row before
         * asking for the next.
         */
        private val values = arrayOfNulls<Any>(valueTypes.size)

        private var line: String? = null

        /**
         * hasNext() reads ahead a line, so two calls to it without next() skip a line.
         */
        override fun hasNext(): Boolean {
            line = br.readLine()
            return line != null
        }

        override fun next(): Array<Any?> {
            val line = this.line
            try {
                val sr = StringReader(line!!)
                if (line != null) {
                    val p1 = line.indexOf("{\"dataValues\":", 0)//从json中读取dataValues节点
                    if (p1 >= 0) {
                        sr.skip((p1 + "{\"dataValues\":".length).toLong())
                    }
                }
                sr.use {
                    val reader = ArrayJsonReader(valueTypes, sr, skipFirstBracket = true)

                    // If the line yields no array, values keeps the previous row's content.
                    if (reader.next()) {
                        reader.read(values)
                    }

                    return values
                }
            } catch (e: Exception) {
                // Parse errors are rethrown with the text of the offending line.
                throw Res.getRuntimeException(Res.saveCommandExecutorException_6, e, line, e.message)
            }
        }
    }

    /**
     * Streams a single JSON array and skips its first bracket. hasNext() does the parsing, and
     * next() only returns the filled shared array.
     */
    private class DataValuesIteratorV2(br: Reader, valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {
        private val reader = ArrayJsonReader(valueTypes, br, skipFirstBracket = true)
        private val values = arrayOfNulls<Any>(valueTypes.size)

        private var lineCount = 0

        override fun hasNext(): Boolean {
            try {
                ++lineCount

                if (reader.next()) {
                    return reader.read(values)
                }

                return false
            } catch (e: Exception) {
                //跳过了{"dataValues":,因此需要打印当前处理的行数等信息
                throw RuntimeException(Res.format(Res.saveCommandExecutorException_6, lineCount - 1, e.message), e)
            }
        }

        override fun next(): Array<Any?> {
            return values
        }
    }

    /**
     * Works like V2 but parses the input without skipping the first bracket.
     */
    private class DataValuesIteratorV3(br: Reader, valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {
        private val reader = ArrayJsonReader(valueTypes, br)
        private val values = arrayOfNulls<Any>(valueTypes.size)

        private var lineCount = 0

        override fun hasNext(): Boolean {
            try {
                ++lineCount

                if (reader.next()) {
                    return reader.read(values)
                }

                return false//没有了
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.saveCommandExecutorException_6, e, lineCount - 1, e.message)
            }
        }

        override fun next(): Array<Any?> {
            return values
        }

    }

    /**
     * With this replace strategy, a new key is added only if at least one written measure is
     * neither undefined nor null.
     */
    private class SaveStrategy(private val row: InputRow, private val meaArray: Array<Measure>) : IAddOrUpdateStrategy<IMeasureValues> {
        override fun canAdd(): Boolean {
            // 检查是否有度量值!=undefined,且none不需要处理
            meaArray.forEach {
                val value = row.values[it.position]
                if (value !== undefined && value != null) return true
            }
            return false
        }


        override val supportModifiedValue: Boolean
            get() = true

        /**
         * Each written measure whose new value equals the current one is set to undefined in the
         * shared row. The method returns new.
         */
        override fun modifiedValue(current: IMeasureValues, new: IMeasureValues): IMeasureValues {
            //如果值相同，则不更新
            meaArray.forEach {
                val i = it.position
                val newMeasure = new.get(i)
                if (newMeasure !== undefined) {
                    val oldValue = current.get(i)
                    val isSame = OperateUtils.valueEquals(newMeasure, oldValue)
                    if (isSame) {
                        row.setMeasureValue(i, undefined)
                    }
                }

            }
            return new
        }
    }

    private class IncrementStrategy(private val row: InputRow,private val meaArray: Array<Measure>,measureCount:Int) : IAddOrUpdateStrategy<IMeasureValues> {
        /**
         * A new key is added only if at least one written measure holds a non-default value.
         */
        override fun canAdd(): Boolean {
            // 检查是否有度量值不是默认值
            meaArray.forEach {
                val value = row.values[it.position]
                if (!OperateUtils.isDefaultValue(value)) return true
            }
            return false
        }

        override val supportModifiedValue: Boolean
            get() = true

        /**
         * A non-default new value is added to the current one, so current 10 and new 5 give 15.
         * Undefined or default new values are set to undefined, and the merged row values are
         * returned.
         */
        override fun modifiedValue(current: IMeasureValues, new: IMeasureValues): IMeasureValues {
            this.meaArray.forEach {
                val i = it.position
                val value : Any? = if (new.get(i) !== undefined && !OperateUtils.isDefaultValue(new.get(i))) {
                    OperateUtils.add(current.get(i), new.get(i))
                } else {
                    undefined
                }
                row.setMeasureValue(i,value)
            }
            return row.values
        }
    }
}
