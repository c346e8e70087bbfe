package kd.bos.bd.service;

/**
 * Stand-in for the platform: every base data runs on the new control model.
 */
public class BaseDataCommonService {

    public static boolean isNewModel(String entity) {
        return true;
    }
}
