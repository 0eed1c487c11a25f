/*
 * Dimension field extension that also exposes the dimension's members as an array.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Member

@Deprecated("V1版本查询需要,待删除")
internal interface IDimensionSelectFieldV1:IDimensionSelectField{
    @Deprecated("V1版本查询需要,待删除")
    val outMembers:Array<Member>
}
