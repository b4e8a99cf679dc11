/*
 * Contract for a check item: run over the given scope, return findings.
 */
package kd.fi.cal.business.datacheck;

import java.util.List;

/**
 * 检查项插件：在检查范围内检查数据，返回每个不符之处的说明（为空即通过）
 */
public interface IDataCheckPlugin {

    List<String> check(DataCheckParam param);
}
