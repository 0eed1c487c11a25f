/*
 * Row-index proxy that turns the wrapped field's local row into a Long. It does this through
 * RowIndexUtil.getRowIndex, using the partition position that updateProxyField assigns.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.storages.RowIndexUtil

/**
 * 行号代理类
 **/
class RowIndexSelectFieldProxy(var partitionPosition: Int, realField: RowIndexSelectField) : SelectFieldProxy<RowIndexSelectField>(realField), IRowIndexSelectField {

    override val current: Long
        get() = RowIndexUtil.getRowIndex(partitionPosition, realField.current)
}
