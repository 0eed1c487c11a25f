/*
 * A mutable description of one dimension member that keeps all its data in the wrapped XObject:
 * every property reads or writes one registered system field, and the builder has no other state.
 * It can start empty for JSON, from a name whose id is then derived, or as a copy of a runtime
 * Member. build or tempBuild turns it into a runtime member at a caller-given position in a
 * dimension. buildOriginalExpression and buildAggShieldRule then attach the calculation and shield
 * rule to an XMember that build has already produced.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.AggShieldRuleCollection
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.IAliasedItem
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.TMember
import kd.bos.olapServer.metadata.xBuilds.XMember
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class MemberBuilder : IXObjectView, INamedBuilder, IAliasedItem
{
    companion object
    {
        // The registered numbers identify the persisted fields, so changing one breaks reading
        // stored members; a missing id reads as Member.null_ID.
        val ID_FIELD = XSystemFieldContainer.registerUUIDField("id", 151, Member.null_ID)
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 152)
        val STORAGETYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("storageType", 153, "Stored")
        val CALCEXPRESSION_FIELD = XSystemFieldContainer.registerXObjectField("calcExpression", 154)
        val AGGSHIELDRULE_FIELD = XSystemFieldContainer.registerStringField("aggShieldRule", 155)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 156)
    }

    // Only the raw XObject is hidden from JSON; the public properties below carry the member's
    // data.
    @JsonIgnore
    override val x :XObject

    // Jackson starts from an empty XObject and fills the fields through the setters afterwards.
    @JsonCreator
    constructor():this(XObject())

    constructor(x:XObject)
    {
        this.x = x
    }

    @JsonIgnore
    constructor(name:String):this(XObject()){
        this.name = name
        // The id is set here only after the name, because the reserved Member.Null name always
        // gets Member.null_ID while any other name gets a fresh random UUID.
        repairId(name)
    }

    constructor(source: Member) : this()
    {
        // The copy runs inside XObject.loading for the source's xId, with the id taken over
        // unchanged instead of going through repairId.
        XObject.loading(x, source.xId) {

            this.id = source.ID
            this.name = source.name
            this.aliases = source.aliases
            this.storageType = source.storageType
            // The expression is rebuilt from the source's original expression, not from any
            // derived form.
            this.calcExpression = LambdaBuilder.from(source.tryGetOriginal())
            // Only the rule's name is kept; no masker or no masker source leaves null, which
            // buildAggShieldRule treats as AggShieldRule.All.
            this.aggShieldRule = source.aggShieldRuleMasker?.source?.name
        }
    }

    // Any name other than the reserved one gets a new UUID on every call, so calling this on an
    // existing member replaces its id.
    fun repairId(name:String)
    {
        if(Member.Null.equals(name))
            this.id = Member.null_ID
        else
            this.id = UUID.randomUUID()
    }

    var id: UUID
        get() {
            var value = x.getValue(MemberBuilder.ID_FIELD)
            return value as UUID
        }
        set(value) {
            x.setValue(MemberBuilder.ID_FIELD, value)
        }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    @get:JsonIgnore
    @set:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        set(value) {
            alias = IAliasedItem.Utils.joinAlias(value)
        }

    private var alias:String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) = x.setValue(ALIAS_FIELD,value)

    var storageType: MemberStorageTypes
        get() {
            var value = x.getValue(MemberBuilder.STORAGETYPE_FIELD)
            // valueOf throws if the stored text is not the exact name of a MemberStorageTypes
            // constant; the setter stores the name, so values it wrote read back.
            return MemberStorageTypes.valueOf(value as String)
        }
        set(value) {
            x.setValue(MemberBuilder.STORAGETYPE_FIELD, value.name)
        }

    var calcExpression: LambdaBuilder?
        get() = LambdaBuilder.select(x.getValueWithNull(MemberBuilder.CALCEXPRESSION_FIELD) as XObject?)
        set(value) {
            x.setValue(MemberBuilder.CALCEXPRESSION_FIELD, LambdaBuilder.select(value))
        }

    var aggShieldRule: String?
        get() = x.getValueWithNull(MemberBuilder.AGGSHIELDRULE_FIELD) as String?
        set(value) = x.setValue(MemberBuilder.AGGSHIELDRULE_FIELD, value)


    fun build(position: Int, dimension: Dimension): XMember {
        // x.id is the storage object's id and is passed alongside id, the member's UUID.
        return XMember(x.id, name,aliases, position, id, dimension, storageType )
    }

    fun buildOriginalExpression(runtimeMember:XMember, members: MemberCollection)
    {
        // A member with no expression returns here and leaves runtimeMember unchanged.
        var lambdaBuilder = calcExpression ?:return
        if(lambdaBuilder !is AggLambdaBuilder)
            // Only aggregation lambdas can become a MultiDimensionAggUnit, so any other builder
            // type throws.
            throw RuntimeException("Only support AggLambda")

        runtimeMember.resetOriginalExpression(MultiDimensionAggUnit.create(runtimeMember.name,lambdaBuilder,members))
    }

    fun buildAggShieldRule(runtimeMember: XMember, aggShieldRules: AggShieldRuleCollection, dimensions:DimensionCollection)
    {
        // A null or empty name means AggShieldRule.All; any other name is looked up in
        // aggShieldRules.
        var shieldRule =  if(aggShieldRule.isNullOrEmpty())
             AggShieldRule.All
        else
             aggShieldRules[aggShieldRule!!]


        // For All nothing is set on the runtime member; any other rule gets a masker built against
        // the dimensions.
        if(shieldRule!=AggShieldRule.All)
            runtimeMember.resetAggShieldRuleMasker(shieldRule.createAggShieldMemberRule(dimensions,runtimeMember))
    }

    fun tempBuild(position: Int, dimension:Dimension): Member
    {
        // Takes the same fields as build but returns a TMember whose last argument is null.
        return TMember(x.id, name,aliases, position, id, dimension,storageType , null)
    }

    override fun toString(): String
    {
        // For example "Sales:storageType=Stored", with ",calcExpression=…" appended only when an
        // expression is present.
        return "$name:storageType=$storageType"+if(calcExpression==null) "" else ",calcExpression=$calcExpression"
    }
}
