/*
 * Base type for dimension members, each identified by a UUID. Equality and the hash code use only
 * that ID, so two members with the same ID are equal whatever their name or position. The all-zero
 * UUID marks a null member, and only such a member may carry the reserved name "null" without
 * validation. Subclasses supply the aggregation shield masker and the expression lookups, and
 * expandedExpression turns a missing expression into an error.
 */
package kd.bos.olapServer.metadata

import java.util.UUID
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

abstract class Member(
    xId: Int,
    Name: String,
    aliases: Collection<String>,
    Position: Int,
    ID: UUID,
    dimension: Dimension,
    storageType: MemberStorageTypes
) : AbstractMetadata(xId), IMetadataItem, IAliasedItem {
    private val Name: String
    override val aliases: Collection<String>
    val position: Int
    val ID: UUID
    val dimension: Dimension
    val storageType: MemberStorageTypes
    private val isNull: Boolean
    private val cachedHashcode: Int

    init {
        this.Name = Name
        this.aliases = aliases
        this.position = Position
        this.ID = ID
        this.dimension = dimension
        this.storageType = storageType
        // Both 64-bit halves must be zero, which matches null_ID.
        isNull = this.ID.leastSignificantBits == 0L && this.ID.mostSignificantBits == 0L
        if (isNull) {
            if (name.equals(Null, ignoreCase = true)) {
                // the reserved null member name needs no validation
            } else {
                StringValidator.validateMember(name)
            }
            // getHashCode would also yield zero for the zero UUID, so hashing stays consistent
            // with equals.
            cachedHashcode = 0
        } else {
            StringValidator.validateMember(name)
            // Computed once here because the ID is fixed after construction.
            cachedHashcode = getHashCode(this.ID)
        }
    }

    override val name: String
        get() = Name
    val caption: String
        get() {
            throw RuntimeException()
        }
    val description: String
        get() {
            throw RuntimeException()
        }
    abstract val aggShieldRuleMasker: IAggShieldRuleMasker?

    fun isNull(): Boolean {
        return isNull
    }

    abstract fun tryGetExpandedExpression(): MultiDimensionAggUnit?

    abstract fun tryGetOriginal(): MultiDimensionAggUnit?

    val expandedExpression: MultiDimensionAggUnit
        get() {
            // A null result from the subclass becomes a not-supported exception that names this
            // member.
            val expression: MultiDimensionAggUnit? =
                tryGetExpandedExpression()
            if (expression == null) {
                throw Res.getNotSupportedException(
                    Res.expressionMetadataContainerException_2,
                    name
                )
            }
            return expression
        }

    override fun hashCode(): Int {
        return cachedHashcode
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is Member) {
            false
        } else {
            other.ID == this.ID
        }
    }

    override fun toString(): String {
        return "Member[" + position + "]:" + name
    }

    companion object {
        val Null: String = "null"
        val null_ID: UUID = UUID(0L, 0L)

        private fun getHashCode(v: UUID): Int {
            // Folds the 128-bit ID into 32 bits: mostSignificantBits 1 and leastSignificantBits 0
            // give hilo 1, whose upper word 0 xor lower word 1 returns 1.
            val hilo = v.mostSignificantBits xor v.leastSignificantBits
            return (hilo shr 32).toInt() xor hilo.toInt()
        }
    }
}
