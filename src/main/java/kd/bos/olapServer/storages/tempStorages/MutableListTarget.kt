package kd.bos.olapServer.storages.tempStorages

/**
 * Declares an empty class with no members, state or behavior.
 */
class MutableListTarget
