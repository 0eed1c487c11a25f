/*
 * Iterator over row indexes; Empty never advances and reports -1 as current.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIntIterator

interface IRowIndexIterator : IIntIterator {
    /**
     * ParallelRowIndexIterator compares against this object by identity to detect the end of its
     * ranges.
     */
    object Empty : IRowIndexIterator{
        override val current: Int
            get() = -1

        override fun next(): Boolean {
            return false
        }

    }
}
