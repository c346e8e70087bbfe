/*
 * Turns a service name into a fresh instance of its implementation class. The static block fills
 * the name-to-class table once, when the class loads, and getService only reads it. Each call
 * builds a new object by reflection, so calls never share an instance.
 */
package kd.scmc.im.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.scmc.im.mservice.balanceinv.BalanceInventoryServiceImpl;
import kd.scmc.im.mservice.basedata.IOrgBizCheckerImpl;
import kd.scmc.im.mservice.bcmreport.InvSumBcpRptHandler;
import kd.scmc.im.mservice.bill.InvBillStatusServiceImpl;
import kd.scmc.im.mservice.bizgroup.BizGroupRecordServiceImpl;
import kd.scmc.im.mservice.inv.BillTypeWithEASBizTypeServiceImpl;
import kd.scmc.im.mservice.inv.InvDeleteByScmCancelServiceImpl;
import kd.scmc.im.mservice.inventoryinit.InventoryInitServiceImpl;
import kd.scmc.im.mservice.mobile.TransApplyPropChangeServiceImpl;

/**
 * 库存微服务工厂：平台按服务名取得服务实现
 */
public class ServiceFactory {

    /**
     * Keys are the exact, case-sensitive names that callers pass; making a service reachable by
     * name means adding a put here.
     */
    private static final Map<String, Class<?>> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("InvBillStatusService", InvBillStatusServiceImpl.class);
        SERVICE_MAP.put("InventoryInitService", InventoryInitServiceImpl.class);
        SERVICE_MAP.put("BizGroupRecordService", BizGroupRecordServiceImpl.class);
        SERVICE_MAP.put("BillTypeWithEASBizTypeService", BillTypeWithEASBizTypeServiceImpl.class);
        SERVICE_MAP.put("InvDeleteByScmCancelService", InvDeleteByScmCancelServiceImpl.class);
        SERVICE_MAP.put("IBalanceInventoryService", BalanceInventoryServiceImpl.class);
        SERVICE_MAP.put("InvPropChange4Mobile", TransApplyPropChangeServiceImpl.class);
        SERVICE_MAP.put("IOrgBizChecker", IOrgBizCheckerImpl.class);
        SERVICE_MAP.put("InvSumBcpRptHandler", InvSumBcpRptHandler.class);
    }

    /**
     * 按服务名创建服务实现
     *
     * @param serviceName 服务名
     * @return 服务实现
     */
    public static Object getService(String serviceName) {
        Class<?> serviceClass = SERVICE_MAP.get(serviceName);
        // An unregistered name, including null, raises a KDException such as "Invalid service
        // name: Foo" instead of returning null.
        if (serviceClass == null) {
            throw new KDException(String.format("Invalid service name: %s", serviceName));
        }
        try {
            // The implementation class needs an accessible no-argument constructor; otherwise the
            // ReflectiveOperationException is caught below and rethrown with the service name.
            return serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(String.format("Failed to create service %s: %s", serviceName, e.getMessage()));
        }
    }
}
