package kd.bos.olapServer.common

/**
 * Node in the metric list holding initial and current values, where equality compares names only.
 */
class MetricNode(val name:String , val initValue: Any?) {
    var currentValue: Any? = initValue;
    var next: MetricNode? = null;
    override fun equals(other: Any?): Boolean {
        return name == (other as MetricNode).name;
    }

}
