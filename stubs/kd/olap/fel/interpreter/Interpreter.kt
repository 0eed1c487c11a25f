// Stands in for kd.olap.fel.interpreter.Interpreter: the same interface in the public Fel 0.8.
package kd.olap.fel.interpreter

typealias Interpreter = com.greenpineyu.fel.interpreter.Interpreter
