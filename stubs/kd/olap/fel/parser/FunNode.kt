// Stands in for kd.olap.fel.parser.FunNode: the same class in the public Fel 0.8.
package kd.olap.fel.parser

typealias FunNode = com.greenpineyu.fel.parser.FunNode
