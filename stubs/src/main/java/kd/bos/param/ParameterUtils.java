package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ParameterEntityType;

/**
 * Stand-in for the platform: the stand-in's parameter entities have no default values to fill.
 */
public class ParameterUtils {

    public static void createDefaultEntity(ParameterEntityType entityType, DynamicObject entity) {
    }
}
