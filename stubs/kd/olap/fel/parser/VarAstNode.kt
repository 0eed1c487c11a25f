// Stands in for kd.olap.fel.parser.VarAstNode: the same class in the public Fel 0.8.
package kd.olap.fel.parser

typealias VarAstNode = com.greenpineyu.fel.parser.VarAstNode
