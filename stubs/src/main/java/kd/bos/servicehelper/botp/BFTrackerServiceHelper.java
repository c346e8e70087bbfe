/*
 * Each loaded bill maps to links from its billentry rows that name a source entity; a bill without
 * such rows maps to an empty list.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform: source links of bills, read from their entry rows' srcbillentity,
 * srcbillid and srcbillentryid.
 */
public class BFTrackerServiceHelper {

    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> sources = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "billentry", new QFilter("id", "in", billIds).toArray())) {
            List<BFRow> rows = new ArrayList<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                String srcEntity = entry.getString("srcbillentity");
                if (srcEntity != null) {
                    rows.add(new BFRow(new BFRowId(ConvertDataService.getTableId(srcEntity),
                            entry.getLong("srcbillid"), entry.getLong("srcbillentryid"))));
                }
            }
            sources.put(bill.getLong("id"), rows);
        }
        return sources;
    }
}
