/*
 * Holds the action name and a live map of distributed locks by key, shared across one run of the
 * processing chain.
 */
package kd.fi.cal.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dlock.DLock;

/**
 * 核算服务链的上下文：动作及链中加的锁（由调用方在事务结束后释放）
 */
public class CalProcessContext {

    private String actionName;

    private final Map<String, DLock> lockMap = new HashMap<>(16);

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Map<String, DLock> getLockMap() {
        return lockMap;
    }
}
