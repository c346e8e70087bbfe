package kd.bos.param;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: binds a parameter's type to the serializer. The flags are kept but
 * do not change the stand-in's JSON.
 */
public class ParamDcBinder {

    private final DynamicObjectType type;

    private boolean onlyDbProperty;

    private boolean serializeDefaultValue;

    public ParamDcBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }
}
