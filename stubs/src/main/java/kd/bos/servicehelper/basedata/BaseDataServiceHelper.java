// Stands in for the platform's base-data service for exchange rates. Rates are rows of table t_bd_exrate
// (exchange-rate table, source and target currency, direct and indirect rate, whether the pair is quoted
// indirectly, effective date); the row in force at a date is the one with the latest effective date not after it.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.EntityMeta;
import kd.bos.host.Host;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Whether the pair is quoted indirectly at that date. */
    public static boolean getRateConversionConfig(Long srcCurrency, Long targetCurrency, Date date) {
        Row row = rate(srcCurrency, targetCurrency, null, date);
        return row != null && EntityMeta.isTrue(row.get("fisindirect"));
    }

    /** The direct or indirect rate of the pair in that exchange-rate table (any table when null); null when none. */
    public static BigDecimal getExchangeRateByQuoteType(Long srcCurrency, Long targetCurrency, Long exRateTableId,
                                                        Date date, boolean isIndirect) {
        Row row = rate(srcCurrency, targetCurrency, exRateTableId, date);
        return row == null ? null : row.getBigDecimal(isIndirect ? "findirectexrate" : "fexrate");
    }

    private static Row rate(Long srcCurrency, Long targetCurrency, Long exRateTableId, Date date) {
        String sql = "select fexrate, findirectexrate, fisindirect from t_bd_exrate where fsourcecurid = ?"
                + " and ftargetcurid = ? and feffectdate <= ?" + (exRateTableId == null ? "" : " and fexratetableid = ?")
                + " order by feffectdate desc limit 1";
        Date at = date == null ? new Date() : date;
        Object[] params = exRateTableId == null ? new Object[]{srcCurrency, targetCurrency, at}
                : new Object[]{srcCurrency, targetCurrency, at, exRateTableId};
        try (DataSet rows = Host.query(sql, params)) {
            return rows.hasNext() ? rows.next() : null;
        }
    }
}
