/*
 * Turns a computing command's expression items into computing units on a ComputingLevel, then runs
 * them and writes the results back. The constructor resolves the main dimension and measure by
 * name, builds Fel and JS parsers and sorts each item: multi-dimension aggregates become their own
 * units, aggregates either join one shared axis on the main dimension or become AggComputingUnits,
 * and lambda expressions are parsed. Aggregate and lambda items are checked against the
 * data-selection filter. run opens a ComputingWorkspace, computes into a temporary cube and copies
 * that into the main cube. The workspace is closed through this builder's close.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer.computingEngine.AggComputingUnit
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.ComputingLevel
import kd.bos.olapServer.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer.computingEngine.FelLambdaExpressionParser
import kd.bos.olapServer.computingEngine.JsLambdaExpressionParser
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

/**
    Type:执行计算

 */
internal class ComputingTaskBuilder(private val command: ComputingCommandInfo, private val olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace, computingLevel: ComputingLevel) : Closeable {
    /**
     * 0 before run, 1 while computing, 2 while copying back, 3 when done; a failure leaves 1 or 2,
     * and run requires 0.
     */
    private var _state = 0
    private val _felParser: FelLambdaExpressionParser
    private val _jsParser: JsLambdaExpressionParser
    val computingLevel: ComputingLevel = computingLevel


    /**
     * Builds the level from the cube metadata and the command when the caller supplies none.
     */
    constructor(command: ComputingCommandInfo, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace) : this(command, olapWorkspace, cubeWorkspace, ComputingLevel(cubeWorkspace.metadata, command))

    private val cubeWorkspace: CubeWorkspace = cubeWorkspace
    private var _computingWorkspace: ComputingWorkspace? = null

    /**
     * 主维度
     */
    var mainDimension: Dimension?

    /**
     * 主度量
     */
    var mainMeasure: Measure?

    init {
        val cube = cubeWorkspace.metadata
        // An empty name yields null for the main dimension, and likewise for the measure below.
        val mainDim = getMainDim(cube, command.mainDimName)
        val mainMea = getMainMea(cube, command.mainMeaName)

        //创建分析器
        _felParser = FelLambdaExpressionParser(cube, mainDim)
        _jsParser = JsLambdaExpressionParser(cube, mainDim)

        mainDimension = mainDim
        mainMeasure = mainMea

        //创建多维聚合的坐标轴
        var axis : Axis? = null

        //公式服务端计算。转换成计算单元
        for (expressItem in command.expressionItems) {
            when (expressItem) {
                is MultiDimensionAggExpression -> {
                    // Gets the filter's dimension names as a set; a unit with no axes is not
                    // added.
                    val unit = MultiDimensionAggComputingUnit.getMultiAggComputingUnit(
                        cube,
                        expressItem,
                        mainDim,
                        computingLevel.filter.dimensionNames.toHashSet()
                            )
                    if (!unit.axes.isEmpty()){
                        computingLevel.add(unit)
                    }
                }
                is AggExpression -> {
                    // Aggregates run along the main dimension, so a command without one cannot use
                    // them.
                    if (mainDim == null) {
                        throw Res.getNotSupportedException(Res.computingTaskBuilderException_2)
                    }
                    // A filter on the main dimension would overlap the range the aggregate writes,
                    // so it throws with the expression and the dimension name.
                    if (computingLevel.filter.contains(mainDim)) {
                        //公式表达范围与数据选择范围冲突
                        val message = Res.getRuntimeException(
                            Res.checkScopeAndExpress_1,
                            expressItem.toString(),
                            mainDim.name
                            )
                        throw message
                    }
                    // Convertible aggregates share one Axis on the main dimension, created on the
                    // first one; when create returns null the item adds no unit at all.
                    if (expressItem.canChangeToMultiAgg()){
                        val multiDimensionAggUnit = MultiDimensionAggUnit.create(mainDim , expressItem)
                        if (multiDimensionAggUnit != null){
                            if (axis == null){
                                axis = Axis(mainDim)
                            }
                            axis.add(multiDimensionAggUnit)
                        }
                    }else{
                        computingLevel.add(AggComputingUnit(cube.dimensions, expressItem, mainDim, ComputeMode.Default))
                    }
                }
                is LambdaExpression -> {
                    computingLevel.add(getComputingUnit(expressItem))
                }
                else -> {
                    throw Res.getNotSupportedException(
                        Res.computingCommandExecutorException_1,
                        expressItem.javaClass
                        )
                }
            }

        }
        // After the loop the shared axis becomes one MultiDimensionAggComputingUnit, checked
        // before it joins the level; an axis with no units adds nothing.
        if (axis!= null && !axis.units.isEmpty()){
            val unit = MultiDimensionAggComputingUnit(cube)
            unit.add(axis)
            unit.check()
            computingLevel.add(unit)
        }
    }

    /**
     * Fel and JS lambdas go to their own parser; any other subtype throws.
     */
    private fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val result = when(item){
            is FelLambdaExpression -> _felParser.parse(item)
            is JsLambdaExpression -> _jsParser.parse(item)
            else ->throw Res.getNotSupportedException(Res.computingCommandExecutorException_2, item.javaClass.simpleName)
        }
        // 公式范围不能和选择范围相交
        checkScopeAndExpress(result.target, item)
        return result
    }

    /**
     * A target slot above -1 means the formula fixes that dimension; if the filter also holds it,
     * this throws. E.g. target [-1, 3] with the second dimension filtered fails, naming the
     * formula as left = expression.
     */
    private fun checkScopeAndExpress(target: OverrideData, item: LambdaExpression) {
        val dims = cubeWorkspace.metadata.dimensions
        val filters = computingLevel.filter
        val count = target.count
        for (i in 0 until  count){
            if (target[i] > -1 && filters.contains(dims[i])){
                throw Res.getRuntimeException(
                    Res.checkScopeAndExpress_1 , item.expressLeft + " = " + item.expression, dims[i].name
                )
            }
        }
    }

    private fun getMainDim(cube: Cube, mainDimName: String): Dimension? {
        var mainDimension: Dimension? = null
        if (mainDimName.isNotEmpty()) {
            mainDimension = cube.dimensions[mainDimName]
        }
        return mainDimension
    }

    private fun getMainMea(cube: Cube, mainMeaName: String): Measure? {
        var mainMeasure: Measure? = null
        if (mainMeaName.isNotEmpty()) {
            mainMeasure = cube.measures[mainMeaName]
        }
        return mainMeasure
    }

    /**
     * 进入计算工作空间，执行计算批任务，回写计算结果到主立方
     */
    fun run() {
        require(_state == 0)
        // With neither units nor multi-aggregate units it returns without checking, and _state
        // stays 0.
        if (computingLevel.count == 0 && computingLevel.multiAggUnits.isEmpty()) {
            return
        } else {
            // check runs before the workspace is built, so mainMeasure!! below never meets null.
            check()
            //1 计算
            val computingWorkspace = ComputingWorkspace(
                mainDimension,
                mainMeasure!!,
                cubeWorkspace,
                computingLevel,
                olapWorkspace.tempPool
                )
            _computingWorkspace = computingWorkspace
            // use calls this builder's close, which closes the workspace whether compute or the
            // copy-back succeeds or throws.
            use {
                _state = 1
                computingWorkspace.compute()

                //2 将临时立方数据回写到主立方
                _state = 2
                computingWorkspace.copyTempCubeDataToMainCube()
            }
            _state = 3
        }
    }

    private fun check() {
        if (mainMeasure == null) {
            throw Res.getNullPointerException(Res.computingTaskBuilderException_1)
        }
        computingLevel.check()
    }

    /**
     * Does nothing when run never created a workspace.
     */
    override fun close() {
        if (_computingWorkspace != null) {
            _computingWorkspace!!.close()
        }
    }
}
