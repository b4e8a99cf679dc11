/*
 * Exercises the keyed integer sequence service through the dispatch helper, with every counter
 * restarted before each test. The tests pin down four behaviours: each key counts on its own, a
 * batch continues its key's count, a blank key shares the keyless counter, and batch sizes are
 * bounded.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class GlobalIntSequenceServiceTest {

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", "IGlobalIntSequenceService", method, args);
    }

    @BeforeEach
    void clearSequences() {
        // Without this delete, counters would carry over between tests and the exact expected
        // values would not hold.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_intsequence");
    }

    @Test
    void eachKeyHasItsOwnIncreasingSequence() {
        assertEquals(1, call("nextValByKey", "order"));
        assertEquals(2, call("nextValByKey", "order"));
        assertEquals(3, call("nextValByKey", "order"));
        assertEquals(1, call("nextValByKey", "invoice"));
        // The batch continues where the three single calls on "order" left off, so it yields 4 to
        // 6; the separate "invoice" counter does not affect it.
        assertArrayEquals(new int[]{4, 5, 6}, (int[]) call("nextBatchValByKey", "order", 3));
    }

    @Test
    void keylessAndBlankKeyShareTheDefaultSequence() {
        assertEquals(1, call("nextVal"));
        // A single space is treated as the default key, so this call continues from nextVal's 1
        // and returns 2.
        assertEquals(2, call("nextValByKey", " "));
        assertArrayEquals(new int[]{3, 4}, (int[]) call("nextBatchVal", 2));
    }

    @Test
    void batchCountOutsideOneToTenThousandIsRefused() {
        IllegalArgumentException zero = assertThrows(IllegalArgumentException.class, () -> call("nextBatchVal", 0));
        assertEquals("批量获取数量必须大于0，当前值：0", zero.getMessage());
        IllegalArgumentException tooMany = assertThrows(IllegalArgumentException.class,
                () -> call("nextBatchValByKey", "order", 10001));
        assertEquals("单次批量获取数量不能超过10000，当前值：10001", tooMany.getMessage());
        // 10000 is the largest accepted count, and the batch comes back with exactly that many
        // values.
        assertEquals(10000, ((int[]) call("nextBatchValByKey", "order", 10000)).length);
    }
}
