/*
 * Consumes sort requests from a queue and rebuilds cost-domain groups and sort results. A null
 * message (full run) or a Map (accounts under "sortacctids") is acked at once and handled on a
 * background task. It does work only when daily sort is on and the rebuild-domain parameter is
 * off. A Set of dimension keys is sorted on the listener thread and acked only on success. Failed
 * background work is re-published to the sort queue, and per-account runs first take Redis locks
 * on each account and its current period so that overlapping runs are turned away.
 */
package kd.fi.cal.mservice.mq;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.lock.RedisBatchLock;

public class SortMsgConsumer implements MessageConsumer {

  private static final Log logger = LogFactory.getLog(SortMsgConsumer.class);

  public static final String FI_REGION = "fi";

  /**
   * Queue that failed background work is re-published to.
   */
  public static final String SORT_QUEUE = "fi.cal.sortService";

  /**
   * Expiry handed to RedisBatchLock for the per-account lock keys.
   */
  private int expire_time = 180;

  /**
   * Prefix of every per-account lock key and also the batch lock's name; lock4AcctId splits keys
   * on "_" to find the account id, so this prefix must not contain an underscore.
   */
  private static final String REDIS_KEY = "cal-sortmsg-lock";

  @Override
  public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
    logger.info("SortMsgConsumer-开始消费消息");

    // Both values are read on the listener thread and captured by the Runnable, so a change
    // applies only to messages received afterwards.
    Boolean isSort = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_SORT);
    Boolean isRebuildDomain = CalDbParamServiceHelper.getBoolean("cal_out_rebuild_domain");

    // A null message asks for a full rebuild and sort, and a Map for the accounts under
    // "sortacctids". Both run asynchronously. Any other message, or a Set while daily sort is off,
    // is acked and left.
    if (message == null || message instanceof Map){
      // Acked before any work, so the broker will not redeliver it; a failure is handled by the
      // re-publish in the catch below.
      acker.ack(messageId);

      MaccThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
              try {
                // With daily sort off the message is already acked, so it is dropped.
                if (!isSort) {
                  // 不需要排序，直接返回
                  return;
                }
                AutoSortServic sortService = new AutoSortServic();
                // Null messages, and any message while the rebuild-domain parameter is on, end at
                // the return below; only a null message with that parameter off does a full run.
                if (!(message instanceof Map) || isRebuildDomain) {
                  if (message == null && !isRebuildDomain) {
                    // 全部账簿重新排序
                    try (DLock dlock0 = DLock.create("calRebuildSortConsummer_0" + CacheKeyUtil.getAcctId(),getClass().getName() + "calRebuildSortConsummer")) {
                      // Two-lock hand-off: a consumer that fails tryLock on dlock0 skips the full
                      // run. A winner takes dlock1, waiting if another run holds it, then releases
                      // dlock0 and holds dlock1 for the whole rebuild and sort.
                      if(dlock0.tryLock()){
                        try (DLock dlock1 = DLock.create(
                                "calRebuildSortConsummer_1" + CacheKeyUtil.getAcctId(), getClass().getName() + "calRebuildSortConsummer")) {
                          dlock1.lock();
                          dlock0.unlock();
                          logger.info("全量重建成本域和排序结果-开始消费");
                          try (TraceSpan span = Tracer.create("rebuildCostDomainGroup-all", "rebuildCostDomainGroup-all")) {
                            CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
                            // Rebuild runs before sort in both the full and the per-account
                            // branch.
                            costDomainGroupHelper.rebuildCostDomainGroup();
                          }
                          try (TraceSpan span = Tracer.create("sort-all", "sort-all")) {
                            sortService.sort();
                          }
                          logger.info("全量重建成本域和排序结果-结束消费");
                        }
                      }
                    }
                  }
                  return;
                }
                // 按照账簿进行重建成本域和排序
                Map<String, Set<Long>> keyIdsMap = (Map<String, Set<Long>>) message;
                Set<Long> acctIds = keyIdsMap.get("sortacctids");
                logger.info("按账簿重建成本域和排序结果-开始消费->{}", acctIds);
                try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {
                  // 获取核算系统联动的成本账簿
                  Set<Long> lockAcctIds = getNeedLockAcctIds(acctIds);
                  boolean isLock = lock4AcctId(lockAcctIds, batchLock);
                  // A normal lock conflict ends here quietly: the message is already acked and is
                  // not re-published.
                  if (!isLock) {
                    return;
                  }

                  try (TraceSpan span = Tracer.create("rebuildCostDomainGroupByAcctIds", "rebuildCostDomainGroupByAcctIds")) {
                    CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
                    costDomainGroupHelper.rebuildCostDomainGroupByAcctIds(acctIds);
                  }

                  try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
                    sortService.sortByAcctIds(acctIds);
                  }

                  logger.info("按账簿重建成本域和排序结果-结束消费");
                }
              } catch (Throwable e) {
                logger.error("SortMsgConsumer onMessage", e);
                // 异常了，不管任何都需要重新放回队列
                MessagePublisher pub = MQFactory.get().createSimplePublisher(FI_REGION, SORT_QUEUE);
                try {
                  pub.publish(message);
                } catch (Exception e1) {
                  logger.info("SortMsgConsumer-push队列出现异常：" + e1.getClass().getName());
                  logger.error("SortMsgConsumer pushSortRequest", e1);
                  // If re-publishing fails the background task ends with this error and the
                  // message is not queued again.
                  throw e1;
                } finally {
                  logger.info("SortMsgConsumer-结束重新push队列");
                  pub.close();
                }
              }
            }
          }, MaccTaskType.CAL_BAL_RECAL_HANDLE, RequestContext.get());
    } else if (message instanceof Set && isSort) {
      // Set messages are acked only after sort succeeds; any failure denies the message instead.
      try {
        AutoSortServic sortService = new AutoSortServic();
        Set<Long> sortDmKeys = (Set<Long>) message;
        try (TraceSpan span = Tracer.create("sort-sortDmKeys", "sort-sortDmKeys")) {
          sortService.sort(sortDmKeys);
        }
        acker.ack(messageId);
      } catch (Throwable e) {
        logger.error("SortMsgConsumer onMessage", e);
        acker.deny(messageId);
      }
    } else {
      acker.ack(messageId);
    }
  }

  /**
   * 按账簿及账簿当前期间加锁
   */
  private boolean lock4AcctId(Set<Long> acctIds, RedisBatchLock batchLock) {
    // Two keys per account, e.g. account 7 in period 100 gives cal-sortmsg-lock_7 and
    // cal-sortmsg-lock_7_100.
    Set<String> allSortDMKey = new HashSet<>(1);
    Map<Long, DynamicObject> periodMap = PeriodHelper.getCurrentPeriods(acctIds);
    for (Long acctId : acctIds) {
      DynamicObject period = periodMap.get(acctId);
      // An account with no current period locks period 0.
      Long periodId = period == null ? 0L : period.getLong("id");
      // 账簿锁
      allSortDMKey.add(REDIS_KEY + "_" + acctId);
      // 账簿下会计期间锁
      allSortDMKey.add(REDIS_KEY + "_" + acctId + "_" + periodId);
    }
    batchLock.setLockKeys(allSortDMKey);
    batchLock.lock();

    Map<Object, String> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
    if (!lockFailIdMsgMap.isEmpty()) {
      // 统计每个账簿加锁失败的键数量
      boolean isThrowException = false;
      Map<String, Integer> sizeMap = new HashMap<>(lockFailIdMsgMap.size());
      for (Object key : lockFailIdMsgMap.keySet()) {
        // Index 1 after splitting on "_" is the account id for both key forms.
        String acctId = key.toString().split("_")[1];
        sizeMap.put(acctId, sizeMap.getOrDefault(acctId, 0) + 1);
      }
      for (Map.Entry<String, Integer> entry : sizeMap.entrySet()) {
        int size = entry.getValue();
        // One failed key for an account means only one of its two keys was held elsewhere, which
        // raises an exception; two failed keys mean both were taken, a normal conflict answered
        // with false.
        if (size == 1) {
          // 一个账簿锁失败不一定是正常的抢锁异常
          isThrowException = true;
          break;
        }
      }

      String erroMsg = ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。",
          "AutoSortServic_1", "fi-cal-business");
      logger.error(erroMsg);
      if (isThrowException) {
        throw new KDBizException(erroMsg);
      }
      return false;
    }

    return true;
  }

  /**
   * 获取核算账簿联动的成本账簿
   *
   * @param acctIds 待联动的成本账簿ids
   * @return 需要加锁的账簿ids
   */
  public Set<Long> getNeedLockAcctIds(Set<Long> acctIds) {
    // 获取核算系统联动的成本账簿，加锁需要同步加锁
    Map<Long, String> associationCostAccountNameMap = AccountingSysHelper.getAssociationCostAccountNameMap(
        acctIds);
    // The lock set is exactly the key set of the helper's map; the input ids are not added to it.
    return associationCostAccountNameMap.keySet();
  }
}
