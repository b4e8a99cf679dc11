// Stands in for the platform's application parameter address: app, org view type and org.
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private String viewType;
    private Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }
}
