/*
 * Read-only collection of select fields keyed by String, used as a reader's column set.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.IImmutableKeyedCollection

interface ISelectFieldCollection : IImmutableKeyedCollection<String, ISelectField>
