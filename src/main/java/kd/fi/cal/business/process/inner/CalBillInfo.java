/*
 * Caches the entity metadata of a cost bill form, together with the name of the entry that holds
 * bizbillentryid.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 核算单据的元数据：实体类型及其分录（带业务单据分录id的分录）
 */
public class CalBillInfo {

    private final MainEntityType type;

    private final String entrykey;

    public CalBillInfo(String calBillFormNumber) {
        this.type = EntityMetadataCache.getDataEntityType(calBillFormNumber);
        // The entry key is the parent of the bizbillentryid property, so the form must declare
        // that property.
        this.entrykey = type.findProperty("bizbillentryid").getParent().getName();
    }

    public MainEntityType getType() {
        return type;
    }

    public String getEntrykey() {
        return entrykey;
    }
}
