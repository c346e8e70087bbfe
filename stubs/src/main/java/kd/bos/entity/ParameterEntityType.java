package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: the metadata of a parameter entity.
 */
public class ParameterEntityType extends MainEntityType {

    public ParameterEntityType(String name) {
        super(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
