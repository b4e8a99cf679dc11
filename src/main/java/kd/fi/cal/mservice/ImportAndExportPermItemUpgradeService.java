/*
 * Grants permission-item authorization to a fixed list of forms and reports as an upgrade step.
 * PARAM_LIST holds one row per form and permission-item pairing. beforeExecuteSqlWithResult splits
 * the list into groups of four and passes each group to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. A failed group marks the UpgradeResult
 * unsuccessful without stopping later groups. An exception in any group is remembered and rethrown
 * as KDBizException only after every group has been tried.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Extends PermUpgradeService for printMyStatckTrace, which formats the exception rethrown at the
 * end. Implements IUpgradeService, whose beforeExecuteSqlWithResult hook is the only method
 * overridden here and carries all the work.
 */
public class ImportAndExportPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    /**
     * Used only to log an exception thrown by a batch before the loop goes on to the next batch.
     */
    private static final Log logger = LogFactory.getLog(ImportAndExportPermItemUpgradeService.class);
    /**
     * Each row is an Object[5] passed unchanged to appendPermItemAuthUpgrade: a form number, an id
     * string, the same form number again, a second id string, and null. Most forms appear in one
     * row. Several appear in two rows whose id strings differ, such as cal_initbill.
     * cal_in_expbillcost, cal_in_calculate and cal_businesslog repeat the same second column with
     * both fourth-column values. The list holds 81 rows and is fixed-size, so covering a new form
     * means adding a row here. Row order decides which rows share a batch.
     */
    private static final List<Object[]> PARAM_LIST = Arrays.asList(new Object[][]{
            {"cal_writeoffgroupsetting"
                    , "47150e89000000ac"
                    , "cal_writeoffgroupsetting"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_writeoffgroupsetting"
                    , "47156aff000000ac"
                    , "cal_writeoffgroupsetting"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_turn_over_newrpt"
                    , "47150e89000000ac"
                    , "cal_turn_over_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_transdtl_newrpt"
                    , "47150e89000000ac"
                    , "cal_transdtl_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_transactiondetailrpt"
                    , "47150e89000000ac"
                    , "cal_transactiondetailrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockturnoverrpt"
                    , "47150e89000000ac"
                    , "cal_stockturnoverrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockgatherrpt"
                    , "47150e89000000ac"
                    , "cal_stockgatherrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stock_gather_newrpt"
                    , "47150e89000000ac"
                    , "cal_stock_gather_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockestimatesumrpt"
                    , "47150e89000000ac"
                    , "cal_stockestimatesumrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockestimate_sumrpt"
                    , "47150e89000000ac"
                    , "cal_stockestimate_sumrpt"
                    , "4730fc9f000004ae"
                    , null},

            {"cal_stockestimate_dtl_rpt"
                    , "47150e89000000ac"
                    , "cal_stockestimate_dtl_rpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockestimatedetairpt"
                    , "47150e89000000ac"
                    , "cal_stockestimatedetairpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdif_gather_newpt"
                    , "47150e89000000ac"
                    , "cal_stockdif_gather_newpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdiffersumrpt"
                    , "47150e89000000ac"
                    , "cal_stockdiffersumrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdifferdetailrpt"
                    , "47150e89000000ac"
                    , "cal_stockdifferdetailrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdif_det_newrpt"
                    , "47150e89000000ac"
                    , "cal_stockdif_det_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdetailrpt_newrpt"
                    , "47150e89000000ac"
                    , "cal_stockdetailrpt_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdetailrpt"
                    , "47150e89000000ac"
                    , "cal_stockdetailrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockdetaildaily_rpt"
                    , "47150e89000000ac"
                    , "cal_stockdetaildaily_rpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockcostgatherrpt"
                    , "47150e89000000ac"
                    , "cal_stockcostgatherrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stock_costgather_rpt"
                    , "47150e89000000ac"
                    , "cal_stock_costgather_rpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockcostdetailrpt"
                    , "47150e89000000ac"
                    , "cal_stockcostdetailrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stockagerpt"
                    , "47150e89000000ac"
                    , "cal_stockagerpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stock_age_newrpt"
                    , "47150e89000000ac"
                    , "cal_stock_age_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stock_age_det_newrpt"
                    , "47150e89000000ac"
                    , "cal_stock_age_det_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stdcostdiffbill"
                    , "47150e89000000ac"
                    , "cal_stdcostdiffbill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_stdcostdiffbill"
                    , "47156aff000000ac"
                    , "cal_stdcostdiffbill"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_settleaccountlog"
                    , "47150e89000000ac"
                    , "cal_settleaccountlog"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_salesum_newrpt"
                    , "47150e89000000ac"
                    , "cal_salesum_newrpt"
                    , "4730fc9f000004ae"
                    , null},

            {"cal_salesestimatesumrpt"
                    , "47150e89000000ac"
                    , "cal_salesestimatesumrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_salesestimatedetairpt"
                    , "47150e89000000ac"
                    , "cal_salesestimatedetairpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_saledetail_newrpt"
                    , "47150e89000000ac"
                    , "cal_saledetail_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_price_revbill"
                    , "47150e89000000ac"
                    , "cal_price_revbill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_price_provbill"
                    , "47150e89000000ac"
                    , "cal_price_provbill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_price_provbill"
                    , "47156aff000000ac"
                    , "cal_price_provbill"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_periodsettinglog"
                    , "47150e89000000ac"
                    , "cal_periodsettinglog"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_invckcostckcal"
                    , "47150e89000000ac"
                    , "cal_invckcostckcal"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_invckaccount"
                    , "47150e89000000ac"
                    , "cal_invckaccount"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_invaccount_newrpt"
                    , "47150e89000000ac"
                    , "cal_invaccount_newrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_initbill"
                    , "47150e89000000ac"
                    , "cal_initbill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_initbill"
                    , "47156aff000000ac"
                    , "cal_initbill"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_in_expbillcost"
                    , "47150e89000000ac"
                    , "cal_in_expbillcost"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_in_expbillcost"
                    , "47150e89000000ac"
                    , "cal_in_expbillcost"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_in_calculate"
                    , "47150e89000000ac"
                    , "cal_in_calculate"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_in_calculate"
                    , "47150e89000000ac"
                    , "cal_in_calculate"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_groupdiffbill_setting"
                    , "47150e89000000ac"
                    , "cal_groupdiffbill_setting"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_groupdiffbill_setting"
                    , "47156aff000000ac"
                    , "cal_groupdiffbill_setting"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_gatherdetailrpt"
                    , "47150e89000000ac"
                    , "cal_gatherdetailrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_fallprice_setting"
                    , "47150e89000000ac"
                    , "cal_fallprice_setting"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_fallprice_setting"
                    , "47156aff000000ac"
                    , "cal_fallprice_setting"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_fallprice_provrpt"
                    , "47150e89000000ac"
                    , "cal_fallprice_provrpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_diffanalysis_rpt"
                    , "47150e89000000ac"
                    , "cal_diffanalysis_rpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_datacheck_result"
                    , "47150e89000000ac"
                    , "cal_datacheck_result"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costupdateapplybill"
                    , "47150e89000000ac"
                    , "cal_costupdateapplybill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costrecord_subentity"
                    , "47150e89000000ac"
                    , "cal_costrecord_subentity"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costrecord"
                    , "47150e89000000ac"
                    , "cal_costrecord"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costprocessinfo"
                    , "47150e89000000ac"
                    , "cal_costprocessinfo"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costprocessinfo"
                    , "47156aff000000ac"
                    , "cal_costprocessinfo"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_costestimatebill"
                    , "47150e89000000ac"
                    , "cal_costestimatebill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costadjust_subentity"
                    , "47150e89000000ac"
                    , "cal_costadjust_subentity"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costadjust_subentity"
                    , "47156aff000000ac"
                    , "cal_costadjust_subentity"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_costadjustbill"
                    , "47150e89000000ac"
                    , "cal_costadjustbill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costadjustbill"
                    , "47156aff000000ac"
                    , "cal_costadjustbill"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_closeaccountlog"
                    , "47150e89000000ac"
                    , "cal_closeaccountlog"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_caloutrpt_dtl_rpt"
                    , "47150e89000000ac"
                    , "cal_caloutrpt_dtl_rpt"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_businesslog"
                    , "47150e89000000ac"
                    , "cal_businesslog"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_businesslog"
                    , "47150e89000000ac"
                    , "cal_businesslog"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_billgroupsetting"
                    , "47150e89000000ac"
                    , "cal_billgroupsetting"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_billgroupsetting"
                    , "47156aff000000ac"
                    , "cal_billgroupsetting"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_bd_materialdimension"
                    , "47150e89000000ac"
                    , "cal_bd_materialdimension"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_bd_materialdimension"
                    , "47156aff000000ac"
                    , "cal_bd_materialdimension"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_bd_costaccount"
                    , "47150e89000000ac"
                    , "cal_bd_costaccount"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_bd_costaccount"
                    , "47156aff000000ac"
                    , "cal_bd_costaccount"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_bd_calrange"
                    , "47150e89000000ac"
                    , "cal_bd_calrange"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_bd_calrange"
                    , "47156aff000000ac"
                    , "cal_bd_calrange"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_bd_calpolicy"
                    , "47150e89000000ac"
                    , "cal_bd_calpolicy"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_bd_calpolicy"
                    , "47156aff000000ac"
                    , "cal_bd_calpolicy"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_bd_accounttype"
                    , "47150e89000000ac"
                    , "cal_bd_accounttype"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_bd_accounttype"
                    , "47156aff000000ac"
                    , "cal_bd_accounttype"
                    , "4730fc9f000003ae"
                    , null},
            {"cal_costdiffgroupbill"
                    , "47150e89000000ac"
                    , "cal_costdiffgroupbill"
                    , "4730fc9f000004ae"
                    , null},
            {"cal_costdiffgroupbill"
                    , "47156aff000000ac"
                    , "cal_costdiffgroupbill"
                    , "4730fc9f000003ae"
                    , null}
    });

    /**
     * Upgrade hook that applies every row of PARAM_LIST. The ver, iteration, dbKey and sqlFileName
     * arguments are not read, so each call submits the same rows whatever upgrade step triggers
     * it.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as a success at level "warning". It only turns into a failure when a
        // batch reports not-ok or throws; the level is never changed afterwards.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setSuccess(true);
        // Lists.partition gives consecutive views of up to four rows each. The 81 rows make 21
        // batches: the first 20 hold four rows each, and the last holds only the final
        // cal_costdiffgroupbill row. Moving a row in the table can move it into a different batch.
        List<List<Object[]>> batches = Lists.partition(PARAM_LIST, 4);
        // These two record whether any batch threw and keep the most recent exception. The loop
        // can therefore finish all remaining batches before the failure is raised.
        boolean throwException = false;
        Exception lastException = null;
        // Batches run one after another in list order. A batch's outcome does not affect whether
        // the next one runs.
        for (List<Object[]> batch : batches) {
            try {
                // A fresh builder per batch, so any error text taken from it describes only the
                // current batch.
                StringBuilder info = new StringBuilder();
                // The helper receives the batch rows and the builder it writes its messages into.
                // Its PermResult.isOk decides whether the batch counts as failed.
                PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(batch, info);
                // A not-ok result does not stop the loop. Each later failing batch replaces
                // errorInfo, so after the loop it holds the text of the last failing batch.
                if (!upgradeResult.isOk()) {
                    result.setSuccess(false);
                    result.setErrorInfo(info.toString());
                }
            } catch (Exception e) {
                // The exception message replaces any earlier errorInfo, and the loop carries on
                // with the next batch.
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                // Logging here keeps a record of each failing batch's exception, since only the
                // last one is rethrown below.
                logger.warn(e);
                throwException = true;
                lastException = e;
            }
        }
        // If any batch threw, the method ends by throwing a KDBizException built from the last
        // exception, and the UpgradeResult is not returned. Earlier exceptions appear only in the
        // log.
        if (throwException && lastException != null) {
            throw new KDBizException(printMyStatckTrace(lastException));
        }

        // Reached only when no batch threw. Success is false if any batch reported not-ok, with
        // the info text of the latest such batch as errorInfo.
        return result;
    }
}
