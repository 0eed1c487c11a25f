package kd.bos.olapServer.storages.pools

/**
 * 标记不放回资源池的值类型,释放时直接关闭
 */

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class NotSupportPool
