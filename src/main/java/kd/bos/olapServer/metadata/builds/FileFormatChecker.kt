/*
 * Fills in missing storage-format tags on a cube's dimension and measure builders by probing the
 * files under the cube directory given as path. repair walks every dimension and measure of
 * cubeBuilder. It only touches builders whose format string is empty, and each probe sets the
 * format to the companion constant for the first file it finds. When no matching file exists, the
 * format stays empty. Dimension index probing throws for some file extensions it does not accept.
 */
package kd.bos.olapServer.metadata.builds

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.storages.selectors.ExtensionTypes
import kd.bos.olapServer.tools.Res

class FileFormatChecker(private val path: String, private val cubeBuilder: CubeBuilder) {
    /**
     * Mutates the builders in place, so it must run before anything reads their formats; formats
     * that are already set are left as they are.
     */
    fun repair() {
        for (dimBuilder in cubeBuilder.dimensions) {
            if (dimBuilder.dataFormat.isEmpty()) {
                repairDimensionDataFormat(dimBuilder)
            }
            if (dimBuilder.indexFormat.isEmpty()) {
                repairDimensionIndexFormat(dimBuilder)
            }
        }
        for (measureBuilder in cubeBuilder.measures) {
            if (measureBuilder.dataFormat.isEmpty()) {
                repairMeasureFormat(measureBuilder)
            }
        }
    }

    /**
     * Checks <path>/<name>/<name>.rk2, then .rk, then .dk, and the first file found wins, so a
     * dimension directory holding both foo.rk2 and foo.rk is tagged rk2.
     */
    private fun repairDimensionDataFormat(dimBuilder: DimensionBuilder) {
        val dimPath = Paths.get(path, dimBuilder.name)
        if (Files.exists(dimPath)) {
            val rk2DataPath = Paths.get(dimPath.toString(), dimBuilder.name + ".rk2");
            if (Files.exists(rk2DataPath)) {
                dimBuilder.dataFormat = DimensionDataFormat_RK2
                return
            }
            val rkDataPath = Paths.get(dimPath.toString(), dimBuilder.name + ".rk");
            if (Files.exists(rkDataPath)) {
                dimBuilder.dataFormat = DimensionDataFormat_RK
                return
            }
            val dkDataPath = Paths.get(dimPath.toString(), dimBuilder.name + ".dk");
            if (Files.exists(dkDataPath)) {
                dimBuilder.dataFormat = DimensionDataFormat_DK
                return
            }
        }
    }

    private fun repairDimensionIndexFormat(dimBuilder: DimensionBuilder) {
        // A dimension with no members gets no index format probed, even if files exist.
        if (dimBuilder.members.isEmpty()) {
            return
        }
        val dimPath = Paths.get(path, dimBuilder.name)
        if (Files.exists(dimPath)) {
            val mv3Path = Paths.get(dimPath.toString(), "main.mv3dat");
            if (Files.exists(mv3Path)) {
                dimBuilder.indexFormat = DimensionIndexFormat_MV3
                return
            }
            // older index file formats cannot be repaired and are rejected
            File(dimPath.toString()).listFiles()?.forEach { file ->
                when (file.extension) {
                    // The return exits repairDimensionIndexFormat itself because forEach is
                    // inline. java.io.File does not specify the listFiles order, so when a
                    // directory mixes an MV2 file with a rejected one, whether this returns or
                    // throws depends on which file is listed first; a null listing from listFiles
                    // is skipped.
                    ExtensionTypes.minV2DataType -> {
                        dimBuilder.indexFormat = DimensionIndexFormat_MV2
                        return
                    }
                    ExtensionTypes.minDataType -> throw Res.getNotSupportedException(Res.fileFormatCheckerException_1, file)
                    ExtensionTypes.roaringDataType -> throw Res.getNotSupportedException(Res.fileFormatCheckerException_1, file)
                    ExtensionTypes.basicDataType -> throw Res.getNotSupportedException(Res.fileFormatCheckerException_1, file)
                }
            }
        }
    }

    /**
     * Looks for index.yxw before main.dat under <path>/<name>, so a measure directory containing
     * both is tagged object.
     */
    private fun repairMeasureFormat(measureBuilder: MeasureBuilder) {
        val measurePath = Paths.get(path, measureBuilder.name)
        if (Files.exists(measurePath)) {
            val objectPath = Paths.get(measurePath.toString(), "index.yxw");
            if (Files.exists(objectPath)) {
                measureBuilder.dataFormat = MeasureFormat_Object
                return
            }
            val decimalPath = Paths.get(measurePath.toString(), "main.dat");
            if (Files.exists(decimalPath)) {
                measureBuilder.dataFormat = MeasureFormat_Decimal
                return
            }
        }
    }

    companion object {
        const val DimensionDataFormat_RK2 = "rk2"
        const val DimensionDataFormat_RK = "rk"
        const val DimensionDataFormat_DK = "dk"
        const val DimensionIndexFormat_MV2 = "mv2"
        const val DimensionIndexFormat_MV3 = "mv3"
        /**
         * Holds the same string as DimensionIndexFormat_MV3.
         */
        const val Current_DimensionIndexFormat = "mv3"
        const val MeasureFormat_Decimal = "decimal"
        const val MeasureFormat_Object = "object"
    }
}
