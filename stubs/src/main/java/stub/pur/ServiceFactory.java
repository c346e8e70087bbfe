package stub.pur;

/**
 * Stand-in replacement for the purchase application (scm/pur): makes its services by name for
 * DispatchServiceHelper. Only the services this module calls; any other name gives null.
 */
public class ServiceFactory {

    public static Object getService(String name) {
        if ("IBillGenericService".equals(name)) {
            return new BillGenericService();
        }
        if ("ICancelVerifyService".equals(name)) {
            return new CancelVerifyService();
        }
        return null;
    }
}
