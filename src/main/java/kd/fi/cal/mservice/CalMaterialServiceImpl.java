/*
 * Starts a refresh of cal data after material categories change: the given material cal info ids
 * are wrapped in a StockTypeChangedUpdateThread and handed to MaccThreadHelper as a CAL_OLDBAL_CAL
 * task.
 */
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.task.StockTypeChangedUpdateThread;
import kd.fi.cal.mservice.api.CalMaterialService;

public class CalMaterialServiceImpl implements CalMaterialService {

    private static Log logger = LogFactory.getLog(CalMaterialServiceImpl.class);

    @Override
    public void materialCategoryChangedRefreshCalData(Set<Long> materialCalInfoIdSet) {
        StockTypeChangedUpdateThread updateCalDataThread = new StockTypeChangedUpdateThread(RequestContext.get(), materialCalInfoIdSet);

        // The current RequestContext goes both into the thread and to the helper, so the work
        // keeps the caller's context.
        MaccThreadHelper.execute(updateCalDataThread, MaccTaskType.CAL_OLDBAL_CAL, RequestContext.get());
    }


}
