package stub.ap;

import stub.AutoVerifyService;

/**
 * Stand-in replacement for the payables application (fi/ap): makes its services by name for
 * DispatchServiceHelper. Only the service this module calls; any other name gives null.
 */
public class ServiceFactory {

    public static Object getService(String name) {
        return "purself".equals(name) ? new AutoVerifyService("ap_verifyrecord") : null;
    }
}
