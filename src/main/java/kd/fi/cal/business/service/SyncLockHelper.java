/*
 * Wraps a batch lock on bills so that two accounting actions cannot process the same bill at once.
 * Construct it with the action name and the bills, then call lock to try all keys and get a
 * message for each busy bill. Use it in try-with-resources so that close releases whatever was
 * taken.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.lock.RedisBatchLock;

/**
 * 同步锁：按单据加锁，防止同一单据同时被多个核算动作处理；关闭时释放已加的锁
 */
public class SyncLockHelper implements AutoCloseable {

    private static final String KEY_PREFIX = "cal_synclock_";

    private final DynamicObject[] bills;
    private final RedisBatchLock batchLock;

    public SyncLockHelper(String actionName, DynamicObject[] bills) {
        this.bills = bills;
        this.batchLock = new RedisBatchLock(actionName, 0, KEY_PREFIX);
    }

    /**
     * 逐张单据加锁，已被占用的单据各给一条错误信息
     */
    public List<ErrorMsg> lock() {
        // Insertion-ordered map from each key (prefix, entity name, primary key) to its bill, used
        // to turn failed keys back into bills. Two bills with the same key collapse to one entry.
        Map<String, DynamicObject> keyBills = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            keyBills.put(KEY_PREFIX + bill.getDataEntityType().getName() + "_" + bill.getPkValue(), bill);
        }
        batchLock.setLockKeys(keyBills.keySet());
        batchLock.lock();
        List<ErrorMsg> errors = new ArrayList<>();
        // Only keys reported as failed produce messages. The other keys stay locked until close.
        for (Object key : batchLock.getLockFailIdMsgMap().keySet()) {
            DynamicObject bill = keyBills.get(key);
            errors.add(new ErrorMsg(bill.getLong("id"), ResManager.loadKDString("单据%1$s正在处理中，请稍后再试。",
                    "SyncLockHelper_0", "fi-cal-business", bill.getString("billno"))));
        }
        return errors;
    }

    @Override
    public void close() {
        batchLock.close();
    }
}
