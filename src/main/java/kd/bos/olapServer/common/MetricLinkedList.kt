/*
 * Singly linked list of named metric values with the newest node at the head, and lookups walk
 * from first by name.
 */
package kd.bos.olapServer.common

class MetricLinkedList {
    var first: MetricNode? = null;

    fun getValue(metricName: String): Any? {
        var node: MetricNode? = first;
        while (node != null) {
            if (metricName == node.name) return node.currentValue;
            node = node.next;
        }
        return null;
    }

    fun add(metric: MetricNode) {
        // A node that is already linked would splice its old tail into this list.
        require(metric.next == null)
        metric.next = first;
        first = metric;
    }

    private fun remove(metric: MetricNode) {
        var current: MetricNode? = first;
        var pre: MetricNode? = null;
        while (null != current) {
            if (metric == current) {
                if (pre != null) {
                    pre.next = current.next;
                } else {
                    first = current.next;
                }
                break;
            }
            pre = current;
            current = current.next;
        }
    }

    fun update(metricName: String, metricValue: Any?, isFromQuery: Boolean) {
        var current: MetricNode? = first;
        while (null != current) {
            if (current.name == metricName) {
                // When a query clears a metric that had no initial value, its node is removed
                // instead of keeping a null entry.
                if (null == metricValue && null == current.initValue && isFromQuery) {
                    remove(current);
                } else {
                    current.currentValue = metricValue;
                }
                return;
            }
            current = current.next
        }
        // Unknown names are prepended with a null initial value, so a later null from a query
        // removes them.
        val newNode = MetricNode(metricName, null);
        newNode.currentValue = metricValue;
        add(newNode);
    }

}
