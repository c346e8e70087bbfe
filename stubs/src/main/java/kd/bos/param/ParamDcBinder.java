package kd.bos.param;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: binds a parameter's type to the serializer. The flags do not change
 * the stand-in's JSON.
 */
public class ParamDcBinder {

    private final DynamicObjectType type;

    public ParamDcBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
    }
}
