/*
 * Declares formula dispatch, a variant with an import-direct flag, and the formula definition,
 * each returning a string.
 */
package kd.fi.cal.mservice.api;

import java.io.IOException;
import java.text.ParseException;

/**
 * 合并报表取数公式服务
 */
public interface Cal4BcmRptFormulaService {

    String dispatchCal(String formula, String calParamsJson) throws ParseException, IOException;

    String dispatchCal4Ctsy(String formula, String calParamsJson, boolean isImportDirect) throws ParseException, IOException;

    String getFormulaDef() throws ParseException, IOException;
}
