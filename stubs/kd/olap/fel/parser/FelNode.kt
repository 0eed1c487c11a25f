// Stands in for kd.olap.fel.parser.FelNode: the same interface in the public Fel 0.8.
package kd.olap.fel.parser

typealias FelNode = com.greenpineyu.fel.parser.FelNode
