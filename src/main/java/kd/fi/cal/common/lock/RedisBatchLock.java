/*
 * Tries to take one distributed lock per key and keeps every lock it obtained, so close releases
 * exactly those locks. Callers set the keys, call lock, read the failure map when lock returns
 * false, and then close, ideally in try-with-resources. A key that fails does not stop the loop,
 * so a partial set of locks can stay held until close.
 */
package kd.fi.cal.common.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * 批量锁：一次锁定一组键（分布式锁），记录未锁上的键；关闭时释放已锁的键
 */
public class RedisBatchLock implements AutoCloseable {

    private final String name;

    private final int expireSeconds;

    private final String prefix;

    /**
     * Must be set before lock, which iterates this set directly.
     */
    private Set<String> lockKeys;

    private final List<DLock> locks = new ArrayList<>(16);

    private final Map<Object, String> lockFailIdMsgMap = new HashMap<>(16);

    /**
     * @param name          锁名称
     * @param expireSeconds 锁的有效秒数
     * @param prefix        键前缀
     */
    public RedisBatchLock(String name, int expireSeconds, String prefix) {
        this.name = name;
        this.expireSeconds = expireSeconds;
        this.prefix = prefix;
    }

    public void setLockKeys(Set<String> lockKeys) {
        this.lockKeys = lockKeys;
    }

    /**
     * 逐个锁定键，已被占用的键记入失败信息；全部锁上时返回 true
     */
    public boolean lock() {
        for (String key : lockKeys) {
            // The second argument joins the name, the prefix and the expiry seconds with
            // underscores.
            DLock lock = DLock.create(key, name + "_" + prefix + "_" + expireSeconds);
            if (lock.tryLock()) {
                locks.add(lock);
            } else {
                lockFailIdMsgMap.put(key, ResManager.loadKDString("%1$s已被锁定。", "RedisBatchLock_0",
                        "fi-cal-common", key));
            }
        }
        // Failures are never cleared, so after one failed key, later calls on this object also
        // return false.
        return lockFailIdMsgMap.isEmpty();
    }

    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    @Override
    public void close() {
        for (DLock lock : locks) {
            lock.unlock();
        }
        // Clearing the list makes a second close do nothing.
        locks.clear();
    }
}
