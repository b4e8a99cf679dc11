// Stands in for the platform's data entity type interface (an entity, entry or sub-entry type).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
