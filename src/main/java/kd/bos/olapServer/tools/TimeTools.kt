package kd.bos.olapServer.tools

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * One shared formatter is enough, because DateTimeFormatter is immutable and thread-safe.
 */
private val currentTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

/**
 * The current local time as text, for example "2024-03-05 14:07:09.123"; used for health report
 * ids and dates and in replication logs.
 */
fun getCurrentTime(): String = LocalDateTime.now().format(currentTimeFormatter)
