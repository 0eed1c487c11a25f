/*
 * Keeps a process-wide registry that maps system field ids to XField descriptors, filled by the
 * builder objects' own static initialisers rather than by a list kept here. The register helpers
 * fix a type, nullability and default, and all of them go through register(XField). tryGet is the
 * read path: on first use it runs initSystem, which reads one static field of each builder so the
 * JVM runs their initialisers, and only then looks the id up.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.metadata.builds.LambdaBuilder
import kd.bos.olapServer.metadata.builds.MeasureBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.builds.PartitionBuilder
import kd.bos.olapServer.metadata.builds.PropertyValueBuilder
import kd.bos.olapServer.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer.metadata.builds.XValidSetBuilder
import kd.bos.olapServer.metadata.xObjectStorages.xFiles.XFileStorage

object XSystemFieldContainer{
    /**
     * Written under this object's monitor by register; tryGet reads it without locking once
     * initState is 2.
     */
    private val _idObjects = HashMap<Int, XField>()

    
    /**
     * 0 before initialisation, 1 while initSystem is touching the builders, 2 once done; volatile
     * so tryGet can skip the lock after a completed run.
     */
    @Volatile
    private var initState = 0

    private fun initSystem() {
        synchronized(this){
            // The monitor is reentrant, so only the initialising thread can see state 1 here, for
            // example if a builder initialiser calls tryGet; that throws IllegalArgumentException
            // instead of reading a half-filled map. Other threads wait on the lock and then find
            // state 2.
            require(initState != 1)
            if(initState != 2) {
                initState = 1
                // touch static field in builder objects. this method will called only once.
                CubeBuilder.NAME_FIELD
                DimensionBuilder.NAME_FIELD
                MeasureBuilder.NAME_FIELD
                MemberBuilder.NAME_FIELD
                LambdaBuilder.TYPE_FIELD
                PartitionBuilder.TYPE_FIELD
                DimensionPartitionBuilder.DIMENSIONS_FIELD
                AggShieldRuleBuilder.NAME_FIELD
                AggShieldRuleBlackListBuilder.ITEMS_FIELD
                AggLambdaBuilder.FACTORS_FIELD
                AggFactorMetadataItemBuilder.NAME_FIELD
                PropertyValueBuilder.NAME_FIELD
                AggShieldRuleDataPartitionBuilder.PAST_PERIODS_FIELD
                XFileStorage.XMeta_XRootObjects_Field
                ValidDataRuleBuilder.NAME_FIELD
                XDimensionFilterBuilder.DIMENSION_FIELD
                DefaultValidDataRuleBuilder.VALIDSETS_FIELD
                XValidSetBuilder.FILTERITEMS_FIELD
                initState = 2
            }
        }
    }
    
    fun tryGet(id: Int): XField? {
        // initSystem re-tests the state under the lock, so concurrent first callers run the
        // touches only once.
        if(initState != 2){
            initSystem()
        }
        return _idObjects[id]
    }

    @Synchronized
    fun register(field: XField): XField {
        val id = field.id;
        require(id >= 0)
        if(_idObjects.containsKey(id)){
            throw NotSupportedException("replace id $id")
        }

        _idObjects[id] = field
        return field
    }

    fun register(name: String, id: Int, type: XFieldType, allowNull: Boolean, defaultValue :Any?): XField {
        return register(XField(name, id, type, allowNull, defaultValue))
    }

    fun registerIntField(name: String, id: Int): XField{
        return register(XField(name, id, XFieldType.Int32, false, 0))
    }

    fun registerStringField(name: String, id: Int): XField{
        return register(XField(name, id, XFieldType.String, true, null))
    }

    fun registerUUIDField(name: String, id: Int, defaultValue:UUID): XField{
        return register(XField(name, id, XFieldType.UUID, false, defaultValue))
    }

    fun registerNotNullStringField(name: String, id: Int, defaultValue:String=""): XField{
        return register(XField(name, id, XFieldType.String, false, defaultValue))
    }

    fun registerBooleanField(name: String, id: Int): XField{
        return register(XField(name, id, XFieldType.Boolean, false, false))
    }

    fun registerXObjectField(name: String, id: Int): XField{
        return register(XField(name, id, XFieldType.XObject, true, null))
    }

    fun registerXObjectListField(name: String, id: Int): XField{
        return register(XField(name, id, XFieldType.List, false, null))
    }
}
