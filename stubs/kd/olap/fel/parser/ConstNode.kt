// Stands in for kd.olap.fel.parser.ConstNode: the same class in the public Fel 0.8.
package kd.olap.fel.parser

typealias ConstNode = com.greenpineyu.fel.parser.ConstNode
