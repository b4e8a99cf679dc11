// Stands in for the platform's cross-tenant open API call. Each post is recorded in t_ctsy_apilog and answered from
// this machine: the app's open API registration (resource metadata/openapi.properties, url = Service.method(args),
// each arg a key of the JSON body or else a JSON literal) names the service method that serves the url.
package kd.bos.servicehelper.ctsy;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class CtsyApiDispatchServiceHelper {

    private CtsyApiDispatchServiceHelper() {
    }

    public static String post(String tenantId, String accountId, String apiUrl, String jsonBody) {
        DB.execute(DBRoute.of("sys"), "insert into t_ctsy_apilog (ftenantid, faccountid, furl, fbody) values (?, ?, ?, ?)",
                new Object[]{tenantId, accountId, apiUrl, jsonBody});
        OpenApiResult result = new OpenApiResult();
        String api = Host.settings("metadata/openapi.properties").getProperty(apiUrl);
        if (api == null) {
            result.setErrorCode("404");
            result.setMessage("no open API " + apiUrl);
            return JSON.toJSONString(result);
        }
        String service = api.substring(0, api.indexOf('.'));
        String method = api.substring(api.indexOf('.') + 1, api.indexOf('('));
        JSONObject body = JSON.parseObject(jsonBody);
        List<Object> args = new ArrayList<>();
        for (String arg : api.substring(api.indexOf('(') + 1, api.lastIndexOf(')')).split(",")) {
            args.add(body.containsKey(arg.trim()) ? body.get(arg.trim()) : JSON.parse(arg.trim()));
        }
        try {
            result.setData(DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args.toArray()));
            result.setStatus(true);
        } catch (RuntimeException e) {
            result.setErrorCode("500");
            result.setMessage(e.getMessage());
        }
        return JSON.toJSONString(result);
    }
}
