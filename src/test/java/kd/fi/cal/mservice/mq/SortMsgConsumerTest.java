/*
 * Checks the consumer of queue fi.cal.sortService against tables reloaded before each test. A
 * message names cost account ids, and each test reads the group records, sort results and loop
 * rows that exist afterwards. Messages reach the consumer in two ways. Publishing through
 * MQFactory's simple publisher is one; the assertions right after publish expect the consumer to
 * have finished by then. Calling onMessage directly with a message id is the other; that id's ack
 * is then read back with getAck. A daily_sort row in t_cal_dbparam turns sorting off, and
 * TestDb.whileLocked holds a lock to force a conflict.
 */
package kd.fi.cal.mservice.mq;

import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.fi.cal.mservice.TestDb;
import kd.fi.cal.mservice.sort.SortServiceTest;

/**
 * 排序消息的消费（队列 fi.cal.sortService），数据见 cal-sort.sql
 */
class SortMsgConsumerTest {

    private static final DBRoute CAL = DBRoute.of("cal");

    private static final String QUEUE = "fi.cal.sortService";

    @BeforeEach
    void loadData() {
        // Reuses SortServiceTest.TABLES, so the same tables are wiped and reloaded, but from
        // cal-sort.sql alone, without the cal-sortgroups.sql that SortServiceTest also loads.
        TestDb.reset(SortServiceTest.TABLES, "cal-sort.sql");
    }

    /**
     * Builds the message body: one key, sortacctids, mapped to the id set, so accountMessage(101L)
     * gives {sortacctids=[101]}.
     */
    private static Map<String, Set<Long>> accountMessage(Long... acctIds) {
        return map("sortacctids", ids(acctIds));
    }

    @Test
    void publishedAccountMessageRebuildsGroupsAndSorts() {
        // All four accounts of the chain and loop go out in one message.
        MQFactory.get().createSimplePublisher("fi", QUEUE).publish(accountMessage(101L, 102L, 103L, 104L));

        // Group entries are expected for five business bills, 2001 to 2005; rows gives each row as
        // text, hence string ids.
        assertEquals(Arrays.asList("2001", "2002", "2003", "2004", "2005"),
                rows("select distinct fbizbillid from t_cal_grouprecordentry order by fbizbillid"));
        // Ordered by fgroupseq, the accounts come out 101, 102, 103, 104, following the chain and
        // then the loop.
        assertEquals(Arrays.asList("101", "102", "103", "104"),
                rows("select fcostaccountid from t_cal_sortresult order by fgroupseq"));
        // There is one loop row per direction of the 103/104 loop, hence 2.
        assertEquals(2, rows("select fid from t_cal_sortloop_info").size());
    }

    @Test
    void fullAndSetMessagesSortOnlyWithDailySortOn() {
        SortMsgConsumer consumer = new SortMsgConsumer();
        // With daily_sort set to false, both a set message and a full message must still be acked,
        // yet they must write no sort result.
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('daily_sort', 'false')");
        // A set message carries the account ids, and the second argument is the message id that
        // getAck looks up later.
        consumer.onMessage(ids(101L), "set-off", false, MQFactory.get().acker());
        // A full message has a null body.
        consumer.onMessage(null, "full-off", false, MQFactory.get().acker());
        assertEquals("ack", MQFactory.get().getAck("set-off"));
        assertEquals("ack", MQFactory.get().getAck("full-off"));
        assertTrue(rows("select fid from t_cal_sortresult").isEmpty());

        // Deleting the parameter row is enough to turn sorting back on; no 'true' row is needed.
        DB.execute(CAL, "delete from t_cal_dbparam");
        consumer.onMessage(null, "full", false, MQFactory.get().acker());
        // The full message sorts all four accounts.
        assertEquals(4, rows("select fid from t_cal_sortresult").size());
        // Results are cleared so that only what the set message writes is counted next.
        DB.execute(CAL, "delete from t_cal_sortresult");
        consumer.onMessage(ids(101L), "set", false, MQFactory.get().acker());
        assertEquals("ack", MQFactory.get().getAck("set"));
        // A set message for 101 alone yields 101 and then 102 in group order, not 103 or 104.
        assertEquals(Arrays.asList("101", "102"), rows("select fcostaccountid from t_cal_sortresult order by fgroupseq"));
    }

    @Test
    void lockConflictOnOneKeyRepublishesTheMessage() throws Exception {
        // Baseline count, so the check below holds whatever the published list already held.
        int published = MQFactory.get().getPublished(QUEUE).size();
        Map<String, Set<Long>> message = accountMessage(101L);
        // The lock key is built from the account id, so holding cal-sortmsg-lock_101 blocks a
        // message for account 101 while it is published.
        TestDb.whileLocked("cal-sortmsg-lock_101", () -> MQFactory.get().createSimplePublisher("fi", QUEUE).publish(message));

        List<Object> queue = MQFactory.get().getPublished(QUEUE);
        // 消息本身及失败后重新放回队列的同一消息
        assertEquals(published + 2, queue.size());
        // The message put back is the last one in the list and equals the one sent, unchanged.
        assertEquals(message, queue.get(queue.size() - 1));
        // Nothing may be sorted while the lock is held.
        assertEquals(Collections.emptyList(), rows("select fid from t_cal_sortresult"));
    }
}
