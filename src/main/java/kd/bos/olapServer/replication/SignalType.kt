/*
 * Maps one-byte replication signal codes to enum constants and back. Each constant carries its
 * code, and byteToSignalType turns a received byte back into its constant through an explicit
 * table. Control signals use codes 1 to 6 and data signals use 63 and 65 to 68.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.tools.Res

enum class SignalType constructor(val code : Byte) {
    //control
    CONTROL_CONNECT(1),  //主结点控制连接
    START_STREAM(2),
    END_STREAM(3),
    REDO_ACK(4),            //Slave结点缓存后确认
    SWITCH_TO_MASTER(5),
    MASTER_CLOSE_ACK(6),   //从结点收到关闭通知，主动关闭

    //data
    DATA_CONNECT(63),
    AGREE(65),
    DISAGREE(66),
    MASTER_CLOSE(67),       //主结点主动关闭
    KEEP_ALIVE(68)
    ;

    companion object {
        /**
         * The signed byte is widened to Int; for example, 4 gives REDO_ACK, while 64 or any
         * negative byte throws.
         */
        fun byteToSignalType(value : Byte) : SignalType {
            return byteToSignalType(value.toInt())
        }

        private fun byteToSignalType(value : Int) : SignalType {
            return when(value) {
                1 -> CONTROL_CONNECT
                2 -> START_STREAM
                3 -> END_STREAM
                4 -> REDO_ACK
                5 -> SWITCH_TO_MASTER
                6 -> MASTER_CLOSE_ACK
                63 -> DATA_CONNECT
                65 -> AGREE
                66 -> DISAGREE
                67 -> MASTER_CLOSE
                68 -> KEEP_ALIVE
                else -> throw Res.getNotSupportedException(Res.SignalTypeException_1, value)
            }
        }
    }
}
