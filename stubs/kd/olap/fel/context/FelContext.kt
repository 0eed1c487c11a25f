// Stands in for kd.olap.fel.context.FelContext: the same interface in the public Fel 0.8.
package kd.olap.fel.context

typealias FelContext = com.greenpineyu.fel.context.FelContext
