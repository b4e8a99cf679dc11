package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * 同步锁：按单据加锁，防止同一单据同时被多个核算动作处理；关闭时释放已加的锁
 */
public class SyncLockHelper implements AutoCloseable {

    private static final String KEY_PREFIX = "cal_synclock_";

    private final String actionName;
    private final DynamicObject[] bills;
    private final List<DLock> locks = new ArrayList<>();

    public SyncLockHelper(String actionName, DynamicObject[] bills) {
        this.actionName = actionName;
        this.bills = bills;
    }

    /**
     * 逐张单据加锁，已被占用的单据各给一条错误信息
     */
    public List<ErrorMsg> lock() {
        List<ErrorMsg> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            DLock lock = DLock.create(KEY_PREFIX + entity + "_" + bill.getPkValue(), actionName);
            if (lock.tryLock()) {
                locks.add(lock);
            } else {
                errors.add(new ErrorMsg(bill.getLong("id"), ResManager.loadKDString("单据%1$s正在处理中，请稍后再试。",
                        "SyncLockHelper_0", "fi-cal-business", bill.getString("billno"))));
            }
        }
        return errors;
    }

    @Override
    public void close() {
        for (DLock lock : locks) {
            lock.unlock();
        }
        locks.clear();
    }
}
