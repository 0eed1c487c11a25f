/*
 * Base class for the select-field proxies. It holds a replaceable realField and forwards the name
 * to it, so the proxy's name always matches whichever field it currently wraps.
 */
package kd.bos.olapServer.selects

/**
 * ISelectField代理类
 * @param realField ISelectField实现类
 *
 **/
abstract class SelectFieldProxy<T : ISelectField>(var realField: T) : ISelectField {

    override val name: String get() {
        return realField.name
    }
}
