/*
 * Declares a backup entry point that takes an OLAP workspace and a Long.
 */
package kd.bos.olapServer.backup

import kd.bos.olapServer.storages.OlapWorkspace

/// <summary> OLAP备份/归档 </summary>
class OlapBackup constructor(olap: OlapWorkspace) {
    fun backupByLSN(last: Long) {

    }
}
