/*
 * Turns a lambda expression item into a FelExpressionComputingUnit. It parses the text with the
 * shared Fel engine, resolves the left side to target override data, and builds the factor
 * collection. The factors come either from the item's explicit right-side names or from a walk of
 * the syntax tree. During that walk, variable nodes and v/value calls get a FactorInterpreter, so
 * evaluation reads factor values from the binding. The walk also sets FULL mode for a nonzero
 * numeric constant expression, or for a "+" or "-" node that has constant operands.
 * checkScopeAndExpress runs before the unit is built.
 */
package kd.bos.olapServer.computingEngine

import java.util.Stack

import kd.bos.olapServer.computingEngine.scriptBindings.FelObjectBinding
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.Null
import kd.olap.fel.context.FelContext
import kd.olap.fel.interpreter.Interpreter
import kd.olap.fel.parser.ConstNode
import kd.olap.fel.parser.FelNode
import kd.olap.fel.parser.FunNode
import kd.olap.fel.parser.VarAstNode

import org.decimal4j.immutable.Decimal6f

class FelLambdaExpressionParser(cube: Cube, mainDimension: Dimension?) : LambdaExpressionParser<FelLambdaExpression, FelExpressionComputingUnit>(cube, mainDimension) {
   /**
    * Only ever "DEFAULT" or "FULL"; computeMode maps "FULL" to Full and anything else to Default.
    */
   private var _computeMode = "DEFAULT"
   val computeMode: ComputeMode
      get() = if ("FULL" == this._computeMode) ComputeMode.Full else ComputeMode.Default

   override fun parse(item: FelLambdaExpression): FelExpressionComputingUnit {
      val expression = item.expression
      // The mode is reset for each expression, so the mode set by one does not carry into the next.
      this._computeMode = "DEFAULT"
      var node: FelNode?
      try {
         node = ComputingCommandExecutor.felScriptEngine.parse(expression)
      } catch (e: Exception) {
         // Any parse failure is reported as ExpressionParserException_3 carrying the expression
         // text.
         throw Res.getRuntimeException(Res.ExpressionParserException_3, *arrayOf(expression))
      }

      if (node == null) {
         throw Res.getRuntimeException(Res.ExpressionParserException_5)
      } else {
         val target = this.getOrCreateOverrideData(item.expressLeft)
         val factor: FactorCollection
         // Explicit right-side names skip the tree walk, so compute mode stays DEFAULT and no node
         // gets a FactorInterpreter.
         if (item.expressRight.isNotEmpty()) {
            val factor2 = FactorCollection()

            for(name in item.expressRight) {
               val c = this.getOrCreateOverrideData(name)
               factor2.registerAlias(name, c)
            }

            factor = factor2
         } else {
            factor = this.getRightMember(expression, node)
         }

         this.checkScopeAndExpress(target, factor, item)
         return FelExpressionComputingUnit(expression, node, target, factor, ComputingCommandExecutor.felScriptEngine, this.computeMode)
      }
   }

   private fun getRightMember(expression: String, node: FelNode): FactorCollection {
      val factor = FactorCollection()
      if (node is ConstNode) {
         // A constant expression has no factors. For example "5" gives FULL, while "0",
         // non-numeric text and Null-typed constants stay DEFAULT.
         if (node.valueType != Null::class.java && this.isNeedFullCompute(node)) {
            this._computeMode = "FULL"
         }

         return factor
      } else {
         // Iterative depth-first walk over the syntax tree using an explicit stack.
         val stack: Stack<FelNode> = Stack()
         stack.push(node)
         val dimensions = this.cube.dimensions

         while(stack.isNotEmpty()) {
            val n = stack.pop()
            if (n is VarAstNode) {
               // A bare variable names a member of the main dimension; a missing main dimension or
               // an unknown member name throws.
               val mainDimension = this.mainDimension ?: throw Res.getRuntimeException(Res.ExpressionParserException_1, *arrayOf(n.text))
               val members = mainDimension.members

               val m = members.tryGet(n.text) ?: throw Res.getRuntimeException(Res.expressionParserException_2, *arrayOf(mainDimension.name, n.text))

               // The factor overrides only the main-dimension position, set to the member's
               // position.
               val data = OverrideSingleData(dimensions, mainDimension.position, m.position)
               val c = factor.register(data)
               // Evaluating this node now fetches the registered factor's value instead of
               // resolving the variable.
               n.interpreter = FactorInterpreter(c)
            } else if (n is FunNode) {
               // v(...) and value(...) must have exactly one string-constant argument; their
               // children are not pushed, so the argument is never walked.
               if (n.`fun`.name == "v" || n.`fun`.name == "value") {
                  if (n.children != null && n.children.size == 1) {
                     val tempNode = n.children[0] as FelNode
                     if (tempNode is ConstNode && tempNode.valueType === String::class.java) {
                        // Drops the first and last characters of the literal text, e.g. "Sales" in
                        // quotes becomes Sales.
                        val factorStr = tempNode.text.substring(1, tempNode.text.length - 1)
                        val c = factor.register(this.getOrCreateOverrideData(factorStr))
                        n.interpreter = FactorInterpreter(c)
                     } else {
                        throw Res.getRuntimeException(Res.ExpressionParserException_4, *arrayOf(expression, n.text))
                     }
                  } else {
                     throw Res.getRuntimeException(Res.ExpressionParserException_4, *arrayOf(expression, n.text))
                  }
               } else {
                  // Any other function pushes all of its children and counts how many are
                  // constants.
                  val length = n.children.size
                  var constCount = 0

                  for(item in n.children as List<FelNode>) {
                     stack.push(item)
                     if (item is ConstNode) {
                        ++constCount
                     }
                  }

                  if (constCount > 0) {
                     var operator = n.toString()
                     // With a single child, the parent's text is used as the operator when a
                     // parent exists.
                     if (length == 1) {
                        operator = if (n.parent != null) n.parent.toString() else operator
                     }

                     // For example, a+1 or a-1 switches the whole expression to FULL mode.
                     if ("+" == operator || "-" == operator) {
                        this._computeMode = "FULL"
                     }
                  }
               }
            }
         }

         return factor
      }
   }

   private fun isNeedFullCompute(node: ConstNode): Boolean {
      var isNeed = false

      try {
         // Example: "0.5" parses to a nonzero value and returns true; "0" returns false; "abc"
         // throws and stays false.
         val x = Decimal6f.valueOf(node.text)
         if (x != Decimal6f.ZERO) {
            isNeed = true
         }
      } catch (e: Exception) {
         // non-numeric constants do not require a full compute
      }

      return isNeed
   }

   private class FactorInterpreter(private val factor: Factor) : Interpreter {
      override fun interpret(context: FelContext?, node: FelNode?): Any? {
         // The node argument is ignored; the context must be a FelObjectBinding or the cast
         // throws.
         return (context as FelObjectBinding).get(this.factor)
      }
   }
}
