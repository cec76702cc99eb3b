// Stand-in for the host platform's MainEntityType: the main type of an entity or form from its metadata JSON.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
