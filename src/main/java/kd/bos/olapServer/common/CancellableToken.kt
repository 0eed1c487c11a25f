/*
 * Builds cancellation tokens and the continue tokens that long loops poll, combining whatever
 * ICancellable and IContinueToken the current thread has pushed into OlapContext. withCancellable
 * scopes a call: it reuses the thread's cancellable or pushes a fresh one, records the first
 * failure into it, and pops only a token it pushed itself. Continue tokens check that cancellable
 * and throw its recorded exception once it is set, while TimeoutToken cancels it when its deadline
 * passes.
 */
package kd.bos.olapServer.common

import java.util.concurrent.CancellationException
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.format

/**
 *
 * 表示一个可以停止的令牌
 *
 * @description
 *
 * **可停止性**是指对服务器端的计算进行主动停止的能力。 **可停止性** 令牌对象( [ICancellable], [IContinueToken] )
 * 用于辅助实现可停止性对象的创建与注入。  程序员通过调用
 * [OlapContext.push] 注入当前线程的可停止性令牌实例，并在
 * 合适的位置调用 [OlapContext.pop] 方法，退出当前调用上下文。 同时，在循环类接口的
 * 内部，调用 [IContinueToken.canContinue] 检测是否允许继续执行循环调用。
 *
 */
object CancellableToken {

    /**
     * 创建一个[ICancellable]实例，必须在程序可以控制焦点的地方调用
     */
    fun createCancellable(): ICancellable {
        return Cancellable()
    }

    private class Cancellable : ICancellable {
        /**
         * Synchronization keeps only the first exception, so later cancels never replace the
         * original cause; the field is volatile so other threads polling isCancel see it.
         */
        override fun cancel(ex: Exception) {
            synchronized(this) {
                if (_ex == null) _ex = ex
            }
        }

        override val exception: Exception?
            get() = _ex

        override val isCancel: Boolean
            get() = _ex != null

        @Volatile
        private var _ex: Exception? = null
    }

    /**
     * 返回一个[IContinueToken]实例，如果当前线程中不存在任何令牌，返回一个总是允许继续的令牌
     */
    fun getContinueToken(): IContinueToken {
        // Four cases: neither token gives an always-true token, only a cancellable gives a proxy
        // over it, only a continue token returns it as is, and both give a LazyToken that checks
        // the cancellable on every call.
        val current = OlapContext.tryGetContext(IContinueToken::class.java)
        val currentCancelToken = OlapContext.tryGetContext(ICancellable::class.java)
        if (current == null) {
            if (currentCancelToken == null) return EmptyContinueToken
            return currentCancelToken.toContinueToken()
        }
        if (currentCancelToken == null) return current
        return LazyToken(current, currentCancelToken)
    }


    /**
     * 封装上下文方式
     */
    fun <R> withCancellable(body: () -> R, catchBody: ((Exception) -> R)? = null, finallyBody: (() -> Unit)? = null): R {
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        val cancelToken: ICancellable
        var myCt: ICancellable? = null
        if (ct == null) {
            cancelToken = createCancellable()
            myCt = cancelToken
            OlapContext.push(cancelToken)
        } else {
            cancelToken = ct
        }
        try {
            val result = body()
            // A cancel recorded elsewhere while body ran still fails the call, even if body itself
            // returned normally.
            cancelToken.exception?.also { throw it }
            return result
        } catch (ex: Exception) {
            // If the exception came from the line above, it is already the recorded one and cancel
            // leaves it unchanged.
            cancelToken.cancel(ex)
            catchBody?.invoke(ex)
            throw ex
        } finally {
            if (myCt != null) OlapContext.pop(myCt)
            finallyBody?.invoke()
        }
    }

    private object EmptyContinueToken : IContinueToken {
        override fun canContinue(): Boolean {
            return true
        }
    }

    /**
     * 获取一个超时的令牌
     * @receiver 当前对应的取消令牌实例
     * @param timeout 超时时间（单位：秒）
     */
    fun ICancellable.withTimeout(timeout: Long = computingTimeOut): IContinueToken {
        return TimeoutToken(timeout, this)
    }

    fun ICancellable.toContinueToken(): IContinueToken {
        return ContinueTokenProxy(this)
    }

    private class ContinueTokenProxy(private val parent: ICancellable) : IContinueToken {
        override fun canContinue(): Boolean {
            if (parent.isCancel) {
                parent.throwException()
            }
            return true
        }
    }

    private class TimeoutToken(private val timeOut: Long, private val cancellable: ICancellable) : IContinueToken {
        /**
         * Seconds become a nanoTime deadline, e.g. 20 gives now plus 20,000,000,000 ns; a timeout
         * of zero or less stores -1, which turns the check off.
         */
        private var _timeOutStamp: Long = if (timeOut > 0) System.nanoTime() + (timeOut * 1000 * 1000000) else -1L
        override fun canContinue(): Boolean {

            if (_timeOutStamp > 0 && System.nanoTime() > _timeOutStamp) {
                _timeOutStamp = -2
                val ex = CancellationException(Res.computingContextException_1.format(timeOut, ""))
                cancellable.cancel(ex)
                throw ex
            }
            return true
        }
    }

    private class LazyToken(private val parent: IContinueToken, private val cancellable: ICancellable) : IContinueToken {

        private var _checkCount = 0
        override fun canContinue(): Boolean {
            if (cancellable.isCancel) {
                cancellable.throwException()
            }
            // The post-increment compares the old count, so the parent is consulted once every
            // 100,002 calls, keeping its cost off most iterations.
            if (_checkCount++ > 100000) {
                _checkCount = 0
                return parent.canContinue()
            }

            return true
        }
    }

    private fun ICancellable.throwException(): Unit {
        var ex = this.exception
        var checkCount = 0
        // This spins until the exception value is visible; after Int.MAX_VALUE tries a generic
        // cancellation is thrown.
        while (ex == null) {
            ex = this.exception
            if (++checkCount == Int.MAX_VALUE) {
                ex = CancellationException(Res.cancelCommadException_1.format())
            }
        }
        throw ex
    }
}
