package kd.bos.olapServer.common

class DefaultEqualityComparer<T : Any> : IEqualityComparer<T> {
    companion object {
        private val _default = DefaultEqualityComparer<Any>()
        @Suppress("UNCHECKED_CAST")
        fun <T> getDefault(): IEqualityComparer<T> {
            // One shared instance serves every T; the cast is sound because comparison only uses
            // equals and hashCode from Any.
            return _default as IEqualityComparer<T>;
        }

        /**
         * The same shared instance, typed to fit a comparer parameter of any key type.
         */
        @get:JvmName("getDefaultComparer")
        val default: IEqualityComparer<Any?> = getDefault()

    }
    override fun equals(x: T, y: T): Boolean {
        return x == y;
    }

    override fun getHashCode(obj: T): Int {
        return obj.hashCode();
    }
}
