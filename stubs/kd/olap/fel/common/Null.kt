// Stands in for kd.olap.fel.common.Null: the same class in the public Fel 0.8 (the value type of a null constant).
package kd.olap.fel.common

typealias Null = com.greenpineyu.fel.common.Null
