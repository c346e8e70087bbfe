package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the platform: the type of an entity object, known here by its name only.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
