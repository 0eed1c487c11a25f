// Stands in for kd.olap.fel.FelEngine: the same interface in the public Fel 0.8.
package kd.olap.fel

typealias FelEngine = com.greenpineyu.fel.FelEngine
