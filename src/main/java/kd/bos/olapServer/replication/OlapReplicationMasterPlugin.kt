/*
 * Captures cube writes for replication on the master. The workspace plugin creates one
 * CubeReplicationMasterPlugin per cube through createCubePlugin. Each of these, when constructed,
 * subscribes to inputRowWriterCreating and attaches a redo observer to every new input row writer.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.RedoCubeDataObserver
import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kotlin.reflect.KFunction

class OlapReplicationMasterPlugin(context: OlapWorkspacePluginContext) :
        OlapWorkspaceBasicPlugin<OlapReplicationMasterPlugin.CubeReplicationMasterPlugin>(context, true) {

    companion object {
        /**
         * Keys are the Java classes of constructor references, fixed once in the companion, so
         * each plugin kind has one identity object.
         */
        val olapReplicationPluginKey: Class<KFunction<OlapReplicationMasterPlugin>> =
                (::OlapReplicationMasterPlugin as KFunction<OlapReplicationMasterPlugin>).javaClass
        private val CubeReplicationMasterPluginKey: Class<KFunction<CubeReplicationMasterPlugin>> =
                (::CubeReplicationMasterPlugin as KFunction<CubeReplicationMasterPlugin>).javaClass
    }

    override val key: Any? get() = olapReplicationPluginKey

    override fun getCubePluginKey() = CubeReplicationMasterPluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeReplicationMasterPlugin {
        return CubeReplicationMasterPlugin(context)
    }

    class CubeReplicationMasterPlugin(context: CubeWorkspacePluginContext) : CubeWorkspacePlugin(context) {
        override val key: Any? get() = CubeReplicationMasterPluginKey

        init {
            context.inputRowWriterCreating += { sender, e ->
                if (ReplicationManager.enableMaster && !ReplicationManager.isDisable(sender.cubeId)) {
                    e.registerObserver(RedoCubeDataObserver(LocalRedo(ReplicationManager.master), e.dataObserverContext))
                }
            }
        }
    }
}
