// Stands in for kd.olap.fel.context.Var: the same class in the public Fel 0.8.
package kd.olap.fel.context

typealias Var = com.greenpineyu.fel.context.Var
