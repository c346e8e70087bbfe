package stub.ar;

import stub.AutoVerifyService;

/**
 * Stand-in replacement for the receivables application (fi/ar): makes its services by name for
 * DispatchServiceHelper. Only the service this module calls; any other name gives null.
 */
public class ServiceFactory {

    public static Object getService(String name) {
        return "salself".equals(name) ? new AutoVerifyService("ar_verifyrecord") : null;
    }
}
