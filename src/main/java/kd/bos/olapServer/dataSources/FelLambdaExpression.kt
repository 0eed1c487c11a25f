/*
 * Lambda expression tagged "felExpress" in JSON. Its no-arg constructor supplies an empty left
 * side, right list and expression.
 */
package kd.bos.olapServer.dataSources

class FelLambdaExpression(
    expressLeft: String,
    expressRight: List<String>,
    expression: String
) : LambdaExpression(expressLeft, expressRight, expression) {

    constructor() : this("", ArrayList<String>(), "") {

    }
}
