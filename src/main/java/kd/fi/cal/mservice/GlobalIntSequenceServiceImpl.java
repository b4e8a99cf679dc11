/*
 * Hands out int values from GlobalIntSequence, either from the default sequence or from one chosen
 * by cache key, singly or in batches. Single and batch calls share one rule: a null or blank key
 * falls back to the default sequence.
 */
package kd.fi.cal.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.helper.GlobalIntSequence;
import kd.fi.cal.mservice.api.IGlobalIntSequenceService;

/**
 * 整数全局序列生成器服务实现
 */
public class GlobalIntSequenceServiceImpl implements IGlobalIntSequenceService {

    private static final Log logger = LogFactory.getLog(GlobalIntSequenceServiceImpl.class);

    @Override
    public int nextVal() {
        return GlobalIntSequence.nextVal();
    }

    @Override
    public int nextValByKey(String cacheKey) {
        // A whitespace-only key counts as missing, so "  " draws from the unkeyed sequence. A
        // warning is logged here, but not in the batch path.
        if (cacheKey == null || cacheKey.trim().isEmpty()) {
            logger.warn("cacheKey is null");
            return GlobalIntSequence.nextVal();
        }
        return GlobalIntSequence.nextVal(cacheKey);
    }

    @Override
    public int[] nextBatchVal(int count) {
        // With a null key, every element comes from the unkeyed sequence.
        return nextBatchValByKey(null, count);
    }

    @Override
    public int[] nextBatchValByKey(String cacheKey, int count) {
        // count must be from 1 to 10000. For 0, the localized message gets "0" appended and
        // IllegalArgumentException is thrown before any value is drawn.
        if (count <= 0) {
            String msg = ResManager.loadKDString("批量获取数量必须大于0，当前值：",
                    "GlobalIntSequenceServiceImpl_1", "fi-cal-mservice");
            throw new IllegalArgumentException(msg + count);
        }
        if (count > 10000) {
            String msg = ResManager.loadKDString("单次批量获取数量不能超过10000，当前值：",
                    "GlobalIntSequenceServiceImpl_2", "fi-cal-mservice");
            throw new IllegalArgumentException(msg + count);
        }

        int[] result = new int[count];
        // Each element costs one GlobalIntSequence call, filled in array order. The key test is
        // repeated for every element.
        for (int i = 0; i < count; i++) {
            result[i] = (cacheKey == null || cacheKey.trim().isEmpty())
                    ? GlobalIntSequence.nextVal()
                    : GlobalIntSequence.nextVal(cacheKey);
        }
        return result;
    }
}
