/*
 * Serves cost-accounting report formulas: dispatchCal4Ctsy first asks the sub-tenant helper for a
 * result unless a direct import is requested, and falls back to the local calculator. dispatchCal
 * is the same call with direct import off. getFormulaDef reads two JSON resource files from the
 * context class loader and returns them together as one JSON map.
 */
package kd.fi.cal.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.mservice.api.Cal4BcmRptFormulaService;

import org.apache.commons.io.IOUtils;

public class Cal4BcmRptFormulaServiceImpl implements Cal4BcmRptFormulaService {

    @Override
    public String dispatchCal(String formula, String calParamsJson) throws ParseException, IOException {
        return this.dispatchCal4Ctsy(formula, calParamsJson, false);
    }

    @Override
    public String dispatchCal4Ctsy(String formula, String calParamsJson, boolean isImportDirect) throws ParseException, IOException {
        String resultJson = "";
        if(!isImportDirect) {
            Cal4BcmRptFormulaCstyHelper rptCstyHelper =new Cal4BcmRptFormulaCstyHelper();
            resultJson = rptCstyHelper.getSubTenantData(formula, calParamsJson);
        }
         
        // Amounts to "isImportDirect or the helper gave null". For example, a non-direct call
        // whose helper returns "" keeps "" and skips the calculator, while a helper result of null
        // runs the calculator.
        if((!isImportDirect && resultJson == null) || isImportDirect) {
            Cal4BcmRptFormulaCalculator calculator = new Cal4BcmRptFormulaCalculator();
            resultJson = calculator.getResultJson(formula, calParamsJson);
        }

        return resultJson;
    }

    @Override
    public String getFormulaDef() throws ParseException, IOException {
        InputStream formulaDefStream = null;
        InputStream formulaCatalogStream = null;
        String formulaDef = null;
        String formulaCatalog = null;
        try {
            // Each stream is closed in its own finally block, so the first resource is released
            // even if reading the second one fails.
            formulaDefStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/calformula/cal_formula_list.json");
            formulaDef = IOUtils.toString(formulaDefStream);
        } finally {
            if (formulaDefStream != null) {
                formulaDefStream.close();
            }
        }
        try {
            formulaCatalogStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/calformula/cal_formula_catalog_list.json");
            formulaCatalog = IOUtils.toString(formulaCatalogStream);
        } finally {
            if (formulaCatalogStream != null) {
                formulaCatalogStream.close();
            }
        }
        Map<String, String> configMap = new HashMap<>(); 
        // The map is filled only when both texts are non-empty, so callers get both lists or
        // neither; otherwise the result is the JSON of an empty map.
        if (StringUtils.isNotEmpty(formulaDef) && StringUtils.isNotEmpty(formulaCatalog)) {
            configMap.put("formula_catalog_list", formulaCatalog);
            configMap.put("formula_def_list", formulaDef);
        }
        
        return SerializationUtils.toJsonString(configMap);
    }

}
