// Stands in for the platform's entity property: the type (entity or entry) that holds it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    DynamicObjectType getParent();
}
