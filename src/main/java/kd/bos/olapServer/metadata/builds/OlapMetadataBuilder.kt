/*
 * Catalog of cubes stored as index.json under a root path. Jackson picks the subclass from the
 * "type" property and injects the root path. readFrom returns V3 catalogs as read and upgrades old
 * and V2 ones. The upgrade rebuilds each cube's properties from that cube's own metadata database,
 * then saves. Without index.json, readFrom returns a new V3 builder for the path without reading
 * any file. Cube names are matched ignoring case.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues
import java.io.File
import java.util.HashMap
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper

/**
 * A file with no "type" property reads as OlapMetadataBuilderOld.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",defaultImpl = OlapMetadataBuilderOld::class)
@JsonSubTypes(
    JsonSubTypes.Type(value= OlapMetadataBuilderOld::class,name="olap_metadata_old"),
    JsonSubTypes.Type(value= OlapMetadataBuilderV2::class,name="olap_metadata.v2"),
    JsonSubTypes.Type(value= OlapMetadataBuilderV3::class,name="olap_metadata.v3")
)
abstract class OlapMetadataBuilder(@JacksonInject("path") private val path:String) {
    companion object {
        fun readFrom(rootPath:String):OlapMetadataBuilder
        {
            val directoryFileNames = Paths.get(rootPath,"index.json").toString()
            return if (FileTools.isExist(directoryFileNames))
                JsonHelper.mapper.reader(OlapMetadataBuilder::class.java)
                    .with(InjectableValues.Std().addValue("path", rootPath))
                    .readValue<OlapMetadataBuilder>(File(directoryFileNames))
                    .run { if(this is OlapMetadataBuilderOld || this is OlapMetadataBuilderV2) upgrade() else this }
            else
                OlapMetadataBuilderV3(rootPath)
        }
    }

    abstract val cubes: MutableList<CubeEntry>

    fun tryGetCubeEntry(name:String):CubeEntry?
    {
        val index = indexOf(name)
        // A negative index from indexOf means no match and gives null.
        return if(index<0) null else cubes[index]
    }
    fun remove(name: String): CubeEntry? {
        var index = indexOf(name)

        return if (index>=0) cubes.removeAt(index) else null
    }

    private fun indexOf(name: String): Int {
        // The first entry whose name equals the given one, ignoring case, is used; -1 if none.
        return cubes.indexOfFirst { name.equals(it.name, true) }
    }

    fun updateProperties(name:String, propertyMap:HashMap<String,String>){
        var index = indexOf(name)
        // The name must exist: otherwise indexOf gives -1 and this access throws.
        var cubeEntry = cubes[index]
        // Keeps the entry's id and name but replaces its whole property map rather than merging.
        cubes[index] = CubeEntry(cubeEntry.id, cubeEntry.name, propertyMap)
    }

    fun build():OlapMetadata{
        return OlapMetadata(cubes.toTypedArray())
    }

    abstract fun save()

    open fun upgrade():OlapMetadataBuilder{
        var upgradeData = OlapMetadataBuilderV3(path)

        cubes.forEach { entry ->
            var propertyMap = hashMapOf<String,String>()
            // A cube's database is in a folder named after the cube under the root path; if it is
            // missing, the entry gets an empty map.
            Paths.get(path, entry.name).toFile().run {
                if (this.exists()) {
                    try {
                        IMetadataDatabase.readFrom(this.absolutePath).createWriterContext().use { writerContext ->
                            writerContext.cubeBuilder.properties.forEach {
                                propertyMap[it.name] = it.value
                            }
                        }
                    }
                    catch(ex:Exception){
                        // A failing cube is only reported; it is still added below with whatever
                        // properties were read before the error.
                        println("${entry.name} upgrade failed：")
                        ex.printStackTrace()
                    }

                }
            }
            upgradeData.cubes.add(CubeEntry(entry.id, entry.name, propertyMap))
        }

        // Saved before returning, so the upgraded form is on disk when readFrom hands it back.
        upgradeData.save()

        return upgradeData
    }
}
