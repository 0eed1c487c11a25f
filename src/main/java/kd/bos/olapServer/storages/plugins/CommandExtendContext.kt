/*
 * Holds a read-only string-to-string map of extended properties for a command.
 */
package kd.bos.olapServer.storages.plugins

class CommandExtendContext (val extProperties:Map<String,String> )
