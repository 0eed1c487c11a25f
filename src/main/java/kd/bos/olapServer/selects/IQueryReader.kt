/*
 * Closeable row iterator over query results, together with the fields read per row.
 */
package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.collections.IIterator

interface IQueryReader:IIterator,Closeable{
    val selectFields: ISelectFieldCollection
}
