package kd.bos.servicehelper.org.model;

/**
 * Stand-in for the platform: views of the org structure.
 */
public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"), IS_ADMINISTRATIVE("02");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
