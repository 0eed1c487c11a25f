/*
 * Rebuilds a cube's workspace by building a new one in a temporary directory and swapping it in.
 * Construction copies the source metadata storage to a temp path and opens a workspace there.
 * rebuild() then runs these steps in order: it lets subclasses edit the metadata through a
 * CubeBuilder. It reads every source row and remaps its member positions and measure values onto
 * the new metadata. It writes the rows to the target, swaps directories and reloads, all while
 * holding the source's metadata write lock. Open hooks let subclasses filter rows, change
 * mappings, choose the write strategy and change the post-swap work.
 */
package kd.bos.olapServer.metadata

import java.io.Closeable
import java.io.File

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res

/**
 * 一个Cube的Workspace的重新构建器
 * * 生成一个临时的Workspace<br></br>
 * * 通过调用[.getTarget]获取之<br></br>
 * * 调用[.rebuild]重建，重建完毕后使用临时Workspace的文件取代原来的
 * * 最后调用[.endRebuild]
 *
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
open class CubeWorkspaceRebuilder(val olapWorkspace: OlapWorkspace, val source: CubeWorkspace) : Closeable {
  /**
   * Holds the temp workspace directory until moveFiles, then the "##" backup directory; close()
   * deletes whatever it names when not empty.
   */
  private var _tempPath = ""

  /**
   * Must stay declared after _tempPath: createTempWorkspace sets _tempPath, and an initializer
   * running later would reset it to "".
   */
  val target: CubeWorkspace = createTempWorkspace()

  /**
   * Assigned only inside rebuild(); reading it earlier throws.
   */
  protected lateinit var newMetadata: Cube

  private val sourceMetadata get() = source.metadata

  private val sourceCubeName: String
    get() = source.metadata.name

  /**
   * 执行重建
   */
  fun rebuild() {
    //1. 重建元数据
    target.metadataStorage.createWriterContext().use { context ->
      reBuildMetadata(context.cubeBuilder)
      // Saving first lets onMetadataUpdated below reload the edited metadata, which newMetadata
      // then captures.
      context.save()
    }

    //2. 将与新的元数据对齐后的原Workspace数据写入临时Workspace中
    this.target.onMetadataUpdated()
    this.newMetadata = this.target.metadata
    // The write lock keeps source metadata fixed while rows are copied and the directories are
    // swapped.
    source.metadataLock.enterWrite {
      writeToTarget(newMetadata)
      // The target is closed before its files are moved into the live directory.
      target.close()

      //3. 最新的元数据在对Workspace的文件进行swap前立刻更新提交
      olapWorkspace.updateMetadata(CommandTypes.alter, sourceCubeName)

      //4. 备份原有的Workspace目录
      moveFiles()

      //5. 重新读取元数据
      olapWorkspace.updateMetadata(CommandTypes.alter, sourceCubeName)

      // Runs after the second reload, so it works on the swapped-in workspace.
      endRebuild()
    }
  }

  private fun moveFiles() {
    // For cube "Sales" these are rootPath/Sales and rootPath/##Sales.
    val sourcePath  = Paths.get(olapWorkspace.rootPath, sourceCubeName).toFile()
    val sourcePath2 = Paths.get(olapWorkspace.rootPath, "##$sourceCubeName").toFile()


    // The same name set goes to both moves; it starts with two fixed names and gains any
    // commands*.log(z), transaction_*.log.zip or cube.json.old* file found in the live directory.
    val doNotMoveFile = mutableSetOf("transaction.log", "cube.json")
    // listFiles() returns null for a missing directory; the safe call then adds nothing.
    sourcePath.listFiles()?.forEach {
      val fileName = it.name
      if(it.isFile)
      {
        if(isTransactionFile(fileName) || isOldTransactionFile(fileName) || isOldCubeJson(fileName))
        {
          doNotMoveFile.add(fileName)
        }
      }
    }

    FileTools.moveDir(sourcePath, sourcePath2, doNotMoveFile, true)

    val tempPath = File(_tempPath)
    FileTools.moveDir(tempPath, sourcePath, doNotMoveFile, true)

    // After the swap, close() deletes the backup rather than the live directory.
    _tempPath = sourcePath2.toString()
  }

  private fun isOldTransactionFile(fileName: String): Boolean {
    // "transaction_3.log.zip" matches; "transaction_3.log" does not.
    return fileName.startsWith("transaction_") && fileName.endsWith(".log.zip")
  }

  private fun isTransactionFile(fileName: String): Boolean {
    return fileName.startsWith("commands") && (fileName.endsWith(".log") || fileName.endsWith(".logz"))
  }

  private fun isOldCubeJson(fileName: String): Boolean {
    return fileName.startsWith("cube.json.old")
  }

  /**
   * 将原Workspace的数据放到目标Workspace中
   * @param cube 目标Cube
   */
  protected open fun writeToTarget(cube: Cube) {
    // One map per target dimension in target order; creation throws if the source has no dimension
    // of the same name.
    val dimensionMaps = Array(cube.dimensions.count) {
      createDimensionValueMap(cube.dimensions[it])
    }

    val measureMaps = Array(cube.measures.count) {
      createMeasureValueMap(cube.measures[it])
    }

    // Fields are added as target dimensions then target measures, so reader field i is dimension i
    // and field dimensionCount+j is measure j; the casts below rely on this order.
    val builder = QueryBuilder(sourceMetadata)
    cube.dimensions.forEach { builder.addSelectField(it.name) }
    cube.measures.forEach { builder.addSelectField(it.name) }

    val query = builder.query
    source.createQuerySession(query, false).use { session ->
      session.createReader().use { sourceReader ->

        val targetRow = InputRow(cube)

        val dimSelectFields = sourceReader.selectFields
        val dimField = Array(cube.dimensions.count) { dimSelectFields[it] as IDimensionSelectField }

        val meaSelectFields = sourceReader.selectFields
        val firstMeaIndex = cube.dimensions.count
        val meaField = Array(cube.measures.count) { meaSelectFields[it + firstMeaIndex] as IMeasureSelectField }

        target.createWriter(createAddOrUpdateStrategy()).use { targetWriter ->

          try {
            // The label lets a single unmapped member skip the whole source row.
            l1@ while (sourceReader.next()) {
              for (dimIndex in dimensionMaps.indices) {
                val dimMap = dimensionMaps[dimIndex]
                val value  = dimMap.map(dimField[dimIndex].current)

                // A -1 means the source member's name is absent from the target dimension.
                if (value < 0) {
                  continue@l1
                }
                val member = dimMap.targetDimension.members[value]
                targetRow.setDimensionValue(dimMap.targetDimension, member)
              }

              if (ignoreKey(targetRow.keys)) {
                continue
              }

              //如果度量都是null,则不addOrUpdate
              var deleteIt = true
              for (meaIndex in measureMaps.indices) {
                val meaMap = measureMaps[meaIndex]
                val value  = meaMap.map(meaField[meaIndex].current)
                deleteIt   = deleteIt && ignoreValue(value)
                // targetRow is reused; every dimension and measure is overwritten before each
                // write.
                targetRow.setMeasureValue(meaMap.targetMeasure, value)
              }

              if (deleteIt)
                continue

              targetWriter.addFunc(targetRow)
            }
          } finally {
            // Pending rows are forced even if reading or writing throws.
            ParallelTaskManager.begin().use {
              targetWriter.force()
            }
          }
        }
      }
    }
  }

  /**
   * Returns null by default; this value is passed straight to createWriter.
   */
  protected open fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? {
    return null
  }

  /**
   * A hook through which subclasses can change how each mapped row is written.
   */
  protected open fun IInputRowWriter.addFunc(row: IInputRow) {
    addOrUpdate(row)
  }

  private fun createTempWorkspace(): CubeWorkspace {
    val path = FileTools.getTempPath(olapWorkspace.rootPath)
    _tempPath = path
    // The target starts with the source's metadata, which reBuildMetadata then edits.
    source.metadataStorage.copyTo(path)
    return CubeWorkspace(path)
  }

  protected open fun reBuildMetadata(builder: CubeBuilder) {
  }

  /**
   * A hook that runs once all dimensions of a row are set; true drops the row.
   */
  protected open fun ignoreKey(key: IDimensionKeys): Boolean {
    return false
  }

  /**
   * True drops a measure value from the row-keeping test; a row is kept if any measure is not
   * ignored.
   */
  protected open fun ignoreValue(value: Any?): Boolean {
    return value == null
  }

  protected open fun endRebuild() {
    rebuildInvalidDataMinBitmap()
  }

  protected open fun rebuildInvalidDataMinBitmap() {
    // The lookup by name returns the reloaded, swapped-in workspace, not the closed target; this
    // local shadows the property.
    val olapWorkspace = olapWorkspace.getCubeWorkspace(source.metadata.name)
    val rowCount = olapWorkspace.rowCount
    // Nothing is built when the cube has no rows or no valid data rules.
    if (rowCount <= 0 || olapWorkspace.metadata.validDataRules.count <= 0) {
      return
    }

    InvalidDataMinBitmapBuilder(olapWorkspace).build()
  }

  // region dimension converter


  /**
   * source 不变，target 变化校验
   * @param targetDimension 目标维度
   * @return 维度映射
   */
  protected open fun createDimensionValueMap(targetDimension: Dimension): DimensionValueMap {
    // Dimensions are matched by name, so a renamed or added dimension makes this throw.
    val sourceDimension = sourceMetadata.dimensions.tryGet(targetDimension.name)
    if (sourceDimension != null) {
      return createCopyDimensionValueMap(targetDimension, sourceDimension)
    }
    throw Res.getRuntimeException(Res.cubeWorkspaceRebuilderException_1, targetDimension.name)
  }

  abstract class DimensionValueMap(val targetDimension: Dimension) {
    abstract fun map(sourceMemberPosition: Int): Int
  }

  private class DirectCopyDimensionValueMap(targetDimension: Dimension) : DimensionValueMap(targetDimension) {
    override fun map(sourceMemberPosition: Int): Int {
      return sourceMemberPosition
    }
  }

  private class CopyDimensionValueMap(targetDimension: Dimension, val sourceMapToTarget: IntArray) : DimensionValueMap(targetDimension) {
    override fun map(sourceMemberPosition: Int): Int {
      // The array index is the source position; the stored value is the target position or -1.
      return sourceMapToTarget[sourceMemberPosition]
    }
  }

  // endregion

  // region measure converter

  /**
   * source 不变，target 变化校验
   * @param targetMeasure 目标度量
   * @return 度量映射
   */
  protected open fun createMeasureValueMap(targetMeasure: Measure): MeasureValueMap {
    // Only the name is checked; values pass through unchanged.
    val sourceMeasure = sourceMetadata.measures.tryGet(targetMeasure.name)
    if (sourceMeasure != null) {
      return DirectCopyMeasureValueMap(targetMeasure)
    }
    throw Res.getRuntimeException(Res.cubeWorkspaceRebuilderException_1, targetMeasure.name)
  }

  abstract class MeasureValueMap(val targetMeasure: Measure) {
    abstract fun map(meaValue: Any?): Any?
  }

  private class DirectCopyMeasureValueMap(targetMeasure: Measure) : MeasureValueMap(targetMeasure) {
    override fun map(meaValue: Any?): Any? {
      return meaValue
    }
  }

  // endregion

  /**
   * 创建原序列的迭代
   * <br></br>
   * 默认按原顺序
   * @return 默认序列
   */
  protected open fun createSourceIndexSequence(): LongIterator {
    // Yields positions 0 to rowCount-1 in source order.
    return (0 until source.rowCount).iterator()
  }

  /**
   * 创建维度映射
   * @param targetDimension 目标维度
   * @param sourceDimension 源维度
   * @return 成员位置一致时直接复制，否则按成员名映射
   */
  private fun createCopyDimensionValueMap(targetDimension: Dimension, sourceDimension: Dimension): DimensionValueMap {
    val sourceMembers = sourceDimension.members
    val targetMembers = targetDimension.members
    // Source [A,B,C] and target [A,C] give [0,-1,1].
    val sourceMapToTarget = IntArray(sourceMembers.count) { targetMembers.tryGet(sourceMembers[it].name)?.position ?: -1 }

    // Direct copy needs every source position to map to itself: [0,-1,1] fails at index 1. Source
    // [A,B] against target [A,B,X] gives [0,1], which still qualifies.
    var directCopy = true
    for (i in sourceMapToTarget.indices) {
      if (i == sourceMapToTarget[i]) {
        continue
      }
      directCopy = false
      break
    }

    if (directCopy) {
      return DirectCopyDimensionValueMap(targetDimension)
    }

    return CopyDimensionValueMap(targetDimension, sourceMapToTarget)
  }

  override fun close() {
    // After a rebuild the target has already been closed once inside rebuild().
    this.target.close()

    if (_tempPath.isNotEmpty()) {
      // require throws IllegalArgumentException if the directory cannot be fully deleted.
      require(File(_tempPath).deleteRecursively())
    }
  }
}
