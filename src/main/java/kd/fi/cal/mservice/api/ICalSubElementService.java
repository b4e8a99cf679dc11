/*
 * One call that takes a map of Long ids to Long ids and returns nothing.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;

/**
 * 新增子要素更新存货核算数据
 */
public interface ICalSubElementService {

    void insertCalSubElement(Map<Long, Long> elementMap);
}
