// Stand-in of the Cosmic host: kd.bos.dataentity.metadata.ISimpleProperty, a field stored in one column.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
