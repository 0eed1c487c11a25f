/*
 * Describes a named, typed field with an id, a nullability flag and a default value. It converts
 * raw inputs to the field's type and validates values before they are set on an XObject. Ids at or
 * below MaxSystemFieldId count as system fields. A negative id marks an unassigned field, and only
 * __resetId can replace it with a non-negative one. Conversion covers Int32, Boolean, String and
 * UUID; any other type throws NotSupportedException.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

open class XField(
    val name: String,
    id: Int,
    val type: XFieldType,
    allowNull: Boolean,
    defaultValue: Any?
) {
    /**
     * This reads the mutable _id, so it changes after __resetId.
     */
    val id: Int
        get() = _id

    private var _id : Int = id

    /**
     * For example, id 10000 is a system field and 10001 is not; negative ids also count as system
     * fields.
     */
    val isSystem : Boolean
        get() = _id <= MaxSystemFieldId

    val allowNull : Boolean = allowNull

    val defaultValue: Any? = defaultValue

    init {
        // A nullable field cannot have a default, so a non-null default requires allowNull to be
        // false.
        require(!(allowNull && defaultValue != null))
    }

    open fun convertFrom(value: Any) = when(type){
        XFieldType.Int32 -> toInt(value)
        // Int 1 or String "1" gives true; any other Int or String, such as 2 or "true", gives
        // false.
        XFieldType.Boolean -> toBoolean(value)
        XFieldType.String -> toStringX(value)
        XFieldType.UUID -> toUUID(value)
        else -> throw NotSupportedException()
    }

    /**
     * 检查字段设值是否合法
     */
    open fun checkValue(xObj: XObject, value:Any?){
        if(value == null){
            if(!allowNull){
                throw NotSupportedException("$name can't set null.")
            }
        }
        else{
            when(type){
                // This checks the exact runtime type without converting, so a Long passed to an
                // Int32 field throws.
                XFieldType.Int32 -> if(value is Int) Unit else throw NotSupportedException("$name need set int.")
                XFieldType.Boolean -> if(value is Boolean) Unit else throw NotSupportedException("$name need set bool.")
                XFieldType.String -> if (value is String) Unit else throw NotSupportedException("$name need set string.")
                XFieldType.UUID -> if(value is UUID) Unit else throw NotSupportedException("$name need set UUID.")
                XFieldType.XObject -> if(value is XObject) Unit else throw NotSupportedException("$name need set XObject.")
                // List fields reject every non-null value; null passes only when allowNull is
                // true.
                XFieldType.List -> throw NotSupportedException("$name is readonly.")
                else -> throw NotSupportedException()
            }
        }
    }

    override fun toString() : String = "$name[$type]:$id"

    companion object{
        const val MaxSystemFieldId = 10000

        fun __resetId(field: XField, newId: Int){
            // Only a field with a negative id can be renumbered, and only to a non-negative id.
            require(field.id < 0)
            require(newId >= 0)

            field._id = newId
        }

        fun toInt(value: Any) : Int = when(value){
            is Int -> value
            is Long-> value.toInt()
            is String-> value.toInt()
            else -> throw Res.getRuntimeException(Res.XObjectException_1, value)
        }

        private fun toBoolean(value: Any?) : Boolean = when(value){
            is Int -> value == 1
            is Boolean -> value
            is String-> value == "1"
            else -> throw NotSupportedException()
        }

        private fun toStringX(value: Any): String = when(value){
            is String -> value
            else -> throw NotSupportedException()
        }

        private fun toUUID(value: Any): UUID = when(value) {
            is UUID -> value
            is String -> UUID.fromString(value)
            else -> throw NotSupportedException()
        }
    }
}
