// Stands in for the platform's org view types (the accounting view is "10").
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
