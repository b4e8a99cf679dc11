/*
 * Builds trimmed copies of bill data packages that keep only a fixed set of header fields, plus
 * either the main organization or the source-bill id of each entry, so messages carry little data.
 * Each public method maps the input array, position by position, to a new array of the same
 * length. The private helpers create an object of the same type and copy only the fields the
 * source type contains, so fields it lacks are skipped without error.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 精简单据数据包：发送核算消息前只保留核算处理所需的字段，核算时按 id 重新加载单据
 */
public class SyncSimpleDycHelper {

    /**
     * Header fields kept for audit, submit and resync; the main-org field is added to each bill
     * separately from metadata.
     */
    private static final String[] SYNC_FIELDS = {"id", "billno", "billstatus", "auditor", "modifytime", "auditdate",
            "biztime", "bookdate"};

    private static final String[] ESTIMATE_FIELDS = {"id", "org", "isadjust", "billno", "bookdate", "bizdate"};

    private static final String[] ESTIMATE_ENTRY_FIELDS = {"id", "e_srcbillid"};

    /**
     * 审核、反审核、提交、撤销提交、重新同步：单据头字段及主组织
     */
    public DynamicObject[] parse(DynamicObject[] bills) {
        DynamicObject[] simples = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // The main-org field name is read from each bill's own entity metadata, so an array
            // that mixes bill types gives each bill its own org field.
            MainEntityType type = MetadataServiceHelper.getDataEntityType(bills[i].getDynamicObjectType().getName());
            simples[i] = copy(bills[i], SYNC_FIELDS);
            // copyField ignores a null field name, so a bill type without a main org simply lacks
            // that field in the copy.
            copyField(bills[i], simples[i], type.getMainOrg());
        }
        return simples;
    }

    /**
     * 重估、反重估：单据头字段及分录的源单 id
     */
    public DynamicObject[] parseParseEstimate(DynamicObject[] bills) {
        DynamicObject[] simples = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            simples[i] = copy(bills[i], ESTIMATE_FIELDS);
            // Each source entry appends one row to the copy's own entry collection, and that row
            // holds only id and e_srcbillid.
            DynamicObjectCollection entries = simples[i].getDynamicObjectCollection("entry");
            for (DynamicObject entry : bills[i].getDynamicObjectCollection("entry")) {
                copyTo(entry, entries.addNew(), ESTIMATE_ENTRY_FIELDS);
            }
        }
        return simples;
    }

    /**
     * 核销记录按核销字段转成键值对发送，数据包不变
     */
    public DynamicObject[] parseWriteOffDyc(DynamicObject[] bills) {
        // Returns the same array, not a copy, so the caller and the message share these objects.
        return bills;
    }

    private static DynamicObject copy(DynamicObject bill, String[] fields) {
        DynamicObject simple = new DynamicObject(bill.getDynamicObjectType());
        copyTo(bill, simple, fields);
        return simple;
    }

    private static void copyTo(DynamicObject from, DynamicObject to, String[] fields) {
        for (String field : fields) {
            copyField(from, to, field);
        }
    }

    private static void copyField(DynamicObject from, DynamicObject to, String field) {
        // A field absent from the source type is skipped, not failed, so one field list can serve
        // several bill types.
        if (field != null && from.containsProperty(field)) {
            to.set(field, from.get(field));
        }
    }
}
