/*
 * Hands out int values one at a time or in batches of count, from a default sequence or from one
 * chosen by cache key.
 */
package kd.fi.cal.mservice.api;

/**
 * 整数全局序列生成器服务
 */
public interface IGlobalIntSequenceService {

    int nextVal();

    int nextValByKey(String cacheKey);

    int[] nextBatchVal(int count);

    int[] nextBatchValByKey(String cacheKey, int count);
}
