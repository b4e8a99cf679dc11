/*
 * Checks CalCheckService.doServiceByIds, which validates purchase inbound bills before an audit or
 * unaudit and returns a map of refused bill id to message. The audit case confirms that bills
 * dated before the current period are refused and that per-bill locks are released after the
 * check. The unaudit case inserts cost records directly to cover two refusals: a record that
 * already has a voucher, and one in a closed period. Data comes from the same reset as
 * CalBizServiceTest.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 业务单据核算检查（CalCheckService），数据见 cal-bizbills.sql
 */
class CalCheckServiceTest {

    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void loadData() {
        // Shares CalBizServiceTest's table list and script, so changes there change this data too.
        TestDb.reset(CalBizServiceTest.TABLES, "cal-bizbills.sql");
    }

    private static Map<?, ?> check(String action, Long... ids) {
        // The arguments are the action, null options, the id set and the entity name.
        return (Map<?, ?>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doServiceByIds",
                new Object[]{action, null, ids(ids), "im_purinbill"});
    }

    @Test
    void auditIsRefusedBeforeTheCurrentPeriodAndLocksAreReleased() throws Exception {
        Map<?, ?> errors = check("audit", 1001L, 1002L, 1004L);

        // Only 1004 is refused, and its message names period 2026年12期.
        assertEquals(Collections.singleton(1004L), errors.keySet());
        assertTrue(((String) errors.get(1004L)).contains("2026年12期"));
        // Tries bill 1001's lock from a pool thread and releases it immediately. A true result
        // shows the check left no lock behind.
        boolean locked = CompletableFuture.supplyAsync(() -> {
            DLock lock = DLock.create("cal_bizbill_im_purinbill_1001", "test");
            boolean free = lock.tryLock();
            lock.close();
            return free;
        }).get();
        assertTrue(locked);
        // An empty id set gives an empty error map.
        assertTrue(check("audit").isEmpty());
    }

    @Test
    void unauditIsRefusedForVoucherOrClosedPeriod() {
        // 1001 has fisvoucher '1'. 1002 sits in period 202612 with no voucher. 1004 sits in 202611
        // with no voucher.
        DB.execute(CAL, "insert into t_cal_calcostrecord (fid, fbillno, fbizentityobjectid, fbizbillid, fcostaccountid,"
                + " fperiodid, fisvoucher) values (9001, 'PI-1001', 'im_purinbill', 1001, 101, 202612, '1'),"
                + " (9002, 'PI-1002', 'im_purinbill', 1002, 102, 202612, '0'),"
                + " (9004, 'PI-1004', 'im_purinbill', 1004, 101, 202611, '0')");

        Map<?, ?> errors = check("unaudit", 1001L, 1002L, 1004L);

        // 1002 passes, 1001 is refused over its voucher, and 1004 is refused over a closed period.
        assertEquals(ids(1001L, 1004L), errors.keySet());
        assertTrue(((String) errors.get(1001L)).contains("凭证"));
        assertTrue(((String) errors.get(1004L)).contains("结账"));
    }
}
