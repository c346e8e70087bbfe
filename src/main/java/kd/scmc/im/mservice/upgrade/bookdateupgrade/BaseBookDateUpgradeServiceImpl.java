/*
 * Runs bulk date-stamping updates on the scm route, gated by a switch row in t_im_invdbparam. The
 * target table is split by row count into contiguous id ranges, which run concurrently with
 * retries. doUpgrade drives the steps in order: check the switch, load execTime from deployment
 * records, build ranges with getExecSqlParams, then run either one direct update or
 * executeSplitSql, and set the switch only on success. execTime and route are static and shared by
 * every instance and subclass, while result and serviceName belong to each instance. serviceName
 * must be non-null before getExecSqlParams splits a table or executeSplitSql runs, because both
 * build a StringBuilder from it.
 */
package kd.scmc.im.mservice.upgrade.bookdateupgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * <p>单据日期升级脚本基类。</p>
 * <p>该类提供的方法doUpgrade主要是将待更新表按id拆分为多组sql参数，并将多组参数分批次并发执行sql;</p>
 * <p>其中分批次执行的编号重排为：1-4-7、2-5-8、3-6-9。</p>
 * <p>单据日期统一从t_bas_deployinfodetail中获取，作为sql参数传入。</p>
 * 
 */
public class BaseBookDateUpgradeServiceImpl implements IUpgradeService{
    protected static final Log logger = LogFactory.getLog(BaseBookDateUpgradeServiceImpl.class);
    
    /**
     * 分批次执行行数, 超过该值则拆分执行,否则直接执行
     */
    protected static int BATCH_EXEC_NUMS = 2500000;
    /**
     * 执行批次间隔,1-4-7、2-5-8、3-6-9
     */
    private static int BATCH_INTERVAL = 3;
    /**
     * 同时执行线程数
     */
    private static int THREAD_NUMS = 8;
    /**
     * 最大失败次数
     */
    private static int MAX_ERROR_TIMES = 3;
    /**
     * 数据库路由
     */
    protected static DBRoute route = new DBRoute("scm");
    /**
     * 结果对象
     */
    protected UpgradeResult result = new UpgradeResult();
    /**
     * 服务名称，用于线程池命名及日志
     */
    protected String serviceName;
    /**
     * 初始化单据日期
     */
    protected static Date execTime = new Date();

    /**
     * 是否跳过当前升级
     * @param switchname 开关参数名称
     * @return 开关值为1时返回true
     */
    protected static boolean isIgnoreExecUpgrade(String switchname) {
        // Any row for the key whose value is 1 makes this return true. No row, or only other
        // values, returns false, so a missing key means the upgrade runs.
        String switchSql = "select fvalue as value from t_im_invdbparam where fkey = ?";
        boolean flag = false;
        try (DataSet switchSet = DB.queryDataSet(BaseBookDateUpgradeServiceImpl.class.getName(), route, switchSql, new Object[]{switchname}))
        {
            for (Row row : switchSet) {
                String value = row.getString("value");
                if("1".equals(value)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
    
    /**
     * 修改开关
     */
    protected static void updateSwitch(String switchname) {
        // If no row has this key, nothing changes and isIgnoreExecUpgrade keeps returning false on
        // later runs.
        String updateSql = "update t_im_invdbparam set fvalue = '1' where fkey = ?";
        DB.execute(route, updateSql, new Object[]{switchname});
        logger.info("BaseBookDateUpgradeServiceImpl.updateSwitch:更新开关执行成功。");
    }

    /**
     * 获取执行参数
     * 
     * @param splitTablename 待分割表名
     * @param idcol 记录分割id
     * @return 执行参数 key:执行编号,value:参数[起始id, 结尾id, 单据日期]
     */
    protected Map<Integer, Object[]> getExecSqlParams(String splitTablename, String idcol) {
        // 查询记录条数
        StringBuilder countSql = new StringBuilder("select count(1) as count,min(");
        countSql.append(idcol).append(") as minid,max(").append(idcol).append(") as maxid from ").append(splitTablename);
        long count = 0;
        long minid = 0;
        long maxid = 0;
        // Only the first row with a positive count is read. On an empty table count stays 0 and an
        // empty map is returned.
        try (DataSet countSet = DB.queryDataSet(BaseBookDateUpgradeServiceImpl.class.getName(), route, countSql.toString())) {
            for (Row row : countSet) {
                count = row.getLong("count");
                if (count > 0) {
                    minid = row.getLong("minid");
                    maxid = row.getLong("maxid");
                    break;
                }
            }
        }
        if (count <= 0) {
            return Collections.emptyMap();
        }

        // 数据量不超过单批行数时，单批执行
        if (count <= BATCH_EXEC_NUMS) {
            // A single half-open range [minid, maxid + 1) covers every id. doUpgrade sees size 1
            // and runs singleUpdateSql, which receives only the date, not these bounds.
            return Collections.singletonMap(1, new Object[] {minid, maxid + 1, execTime});
        }

        // 按count计算idto(本次idfrom<=id<idto)
        int batchs = new BigDecimal(count).divide(new BigDecimal(BATCH_EXEC_NUMS), RoundingMode.CEILING).intValue();
        Map<Integer, Object[]> params = new HashMap<>(batchs);
        Map<Integer, Object[]> paramsReorder = new HashMap<>(batchs);
        long idFrom = minid;
        long idTo = 0;
        // The id this query returns for a range's start becomes that range's exclusive end and the
        // next range's start, so ranges are contiguous and half-open (idFrom <= id < idTo).
        String nextIdSql = new StringBuilder("select top 1,").append(BATCH_EXEC_NUMS).append(" ").append(idcol)
                        .append(" as id from ").append(splitTablename).append(" where ").append(idcol).append(" >= ?")
                        .append(" order by ").append(idcol).toString();
        for (int i = 1; i <= batchs; i++) {
            Object[] param = new Object[3];
            if (i == batchs) {
                // The last range ends at maxid + 1, so the largest id is included wherever the
                // earlier bounds fell.
                idTo = maxid + 1;
            } else {
                try (DataSet nextIdtoSet = queryMethod(idFrom, nextIdSql)) {
                    if (nextIdtoSet.hasNext()) {
                        Row row = nextIdtoSet.next();
                        idTo = row.getLong("id");
                    }
                }
            }
            param[0] = idFrom;
            param[1] = idTo;
            param[2] = execTime;
            params.put(i, param);
            idFrom = idTo;
        }
        
        // 输出日志
        final StringBuilder paramBuilder = new StringBuilder(serviceName).append(':');
        params.values().forEach(param -> paramBuilder.append(Arrays.toString(param)));
        logger.info(paramBuilder.toString());

        // 重排执行序列
        int index = 1;
        // Interleaves ranges by a stride of BATCH_INTERVAL (3). With 7 ranges, the new keys 1 to 7
        // map to ranges 1, 4, 7, 2, 5, 3, 6, so adjacent id ranges are not adjacent in execution
        // order.
        for (int i = 1; i <= BATCH_INTERVAL; i++) {
            for (int j = i; j <= batchs; j += BATCH_INTERVAL) {
                Object[] param = params.get(j);
                paramsReorder.put(index, param);
                index++;
            }
        }
        return paramsReorder;
    }

    /**
     * 查询下一批次的起始id
     */
    private DataSet queryMethod(long idFrom, String nextIdSql) {
        return DB.queryDataSet(BaseBookDateUpgradeServiceImpl.class.getName(), route, nextIdSql, new Object[] {idFrom});
    }

    /**
     * 并发分批次执行sql
     * 
     * @param splitUpdateSql 分批次执行sql
     * @param params 执行参数
     * @return 执行结果
     */
    protected boolean executeSplitSql(String splitUpdateSql, Map<Integer, Object[]> params) {
        // size is taken once, so later rounds still scan keys 1 to size while params shrinks as
        // ranges succeed.
        int size = params.size();
        ThreadPool pool = null;
        try {
            String tenantId = "Default";
            RequestContextInfo rci = RequestContextInfo.get();
            if (rci != null) {
                tenantId = rci.getTenantId();
            }
            String poolname = new StringBuilder(tenantId).append('.').append(serviceName).toString();
            // The pool is closed in finally whether the method returns true, returns false or
            // throws.
            pool = ThreadPools.newCachedThreadPool(poolname, THREAD_NUMS, THREAD_NUMS * 2);
            Set<Integer> execIndexes = new HashSet<>(THREAD_NUMS);
            int errtimes = 0;
            while (!params.isEmpty()) {
                // errtimes counts passes, not failures, so each batch gets at most three attempts.
                // The remaining ranges and the sql go to this upgrade's result, and the switch is
                // not set.
                if (errtimes >= MAX_ERROR_TIMES) {
                    StringBuilder errlogBuilder = new StringBuilder(serviceName).append(" error:");
                    params.values().forEach(param -> errlogBuilder.append(Arrays.toString(param)));
                    errlogBuilder.append(splitUpdateSql);
                    String errlog = errlogBuilder.toString();
                    result.setLog(errlog);
                    result.setErrorInfo(errlog);
                    return false;
                }
                execIndexes.clear();
                int firstIndex = 0;
                // Each round scans keys in two passes. The first pass collects pending keys and
                // submits a group whenever THREAD_NUMS (8) are gathered, resetting firstIndex. The
                // second pass restarts at key 1 and tops up a leftover partial group with
                // still-pending keys below its first member, stopping at that member; if there is
                // no partial group, it stops at once. For example, with 10 keys that all succeed,
                // keys 1 to 8 run together, keys 9 and 10 are held, the second pass stops at 1,
                // and 9 and 10 run as the final group.
                for (int i = 1; i <= BATCH_INTERVAL - 1; i++) {
                    for (int j = 1; j <= size; j++) {
                        if (i == BATCH_INTERVAL - 1 && j >= firstIndex) {
                            break;
                        }
                        if (params.containsKey(j)) {
                            if (firstIndex == 0) {
                                firstIndex = j;
                            }
                            execIndexes.add(j);
                        }
                        if (execIndexes.size() == THREAD_NUMS) {
                            concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                            // 更新index
                            execIndexes.clear();
                            firstIndex = 0;
                        }
                    }
                }
                // Submits the partial group that the two passes left over.
                if (execIndexes.size() > 0) {
                    concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                }
                errtimes++;
            }
            return true;
        } finally {
            if (pool != null) {
                pool.close();
            }
        }

    }

    /**
     * 并发处理sql
     * 
     * @param pool 线程池
     * @param sql 执行sql
     * @param params 执行参数
     * @param execIndexes 执行索引
     */
    private void concurrentHandleSql(ThreadPool pool, String sql, Map<Integer, Object[]> params, Set<Integer> execIndexes) {
        Map<Integer, Future<Boolean>> execFutureMap = new HashMap<>(THREAD_NUMS);
        for (int index : execIndexes) {
            final Object[] param = params.get(index);
            // Each task executes the sql with its range's parameters [idFrom, idTo, execTime] on
            // the scm route.
            Future<Boolean> future = pool.submit(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    DB.execute(route, sql, param);
                    return true;
                }

            });
            execFutureMap.put(index, future);
        }
        for (Map.Entry<Integer, Future<Boolean>> futureEntry : execFutureMap.entrySet()) {
            int index = futureEntry.getKey();
            try {
                // get blocks until each task ends. Keys are removed only here, on the calling
                // thread, for tasks that returned true. A task that threw keeps its key, so the
                // next round of executeSplitSql retries that range.
                boolean flag = futureEntry.getValue().get();
                if (flag) {
                    params.remove(index);
                }
            } catch (InterruptedException | ExecutionException e) {
                logger.error("BaseBookDateUpgradeServiceImpl.concurrentHandleSql:获取执行结果异常.", e);
            }
        }
    }
    
    /**
     * 执行升级脚本流程，若执行成功更新开关参数
     * 
     * @param splitTablename 待拆分表名
     * @param switchname 开关表参数名称
     * @param singleUpdateSql 单次执行sql
     * @param splitUpdateSql 分批次执行sql
     * @param idcol 用于拆分的键值
     * @return 升级结果
     */
    public UpgradeResult doUpgrade(String splitTablename, String switchname, String singleUpdateSql, String splitUpdateSql, String idcol) {
        logger.info("BaseBookDateUpgradeServiceImpl：进入doUpgrade方法，splitTablename={}，switchname={}，singleUpdateSql={}，splitUpdateSql={}，idcol={}", 
                splitTablename, switchname, singleUpdateSql, splitUpdateSql, idcol);
        // A switch already at 1 makes the upgrade report success without touching data.
        if (isIgnoreExecUpgrade(switchname)) {
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:无需执行更新，退出。");
            result.setSuccess(true);
            return result;
        }
        /*
         * 获取单据日期execTime，来源于t_bas_deployinfodetail表
         */
        String sql = "select fexectime from t_bas_deployinfodetail where ffilename = 'kd_1.5.116_im_billimporttemplateupdate.sql'";
        // If several rows match, the last one wins. If none match, execTime keeps its previous
        // value, starting from the time the class was loaded, and because it is static the value
        // is shared with every other instance.
        try (DataSet dataSet = DB.queryDataSet("", new DBRoute("sys.meta"), sql)) {
            for (Row row : dataSet) {
                execTime = row.getDate("fexectime");
            }
        }

        Map<Integer, Object[]> params = getExecSqlParams(splitTablename, idcol);
        boolean execResult = false;
        // getExecSqlParams returns an empty map for an empty table, which counts as success and
        // still sets the switch.
        if (params == null || params.isEmpty()) {
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:params=null，无需执行，退出。");
            execResult = true;
        } else if (params.size() == 1) {
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:单批执行,params={}。", params);
            // On the single-batch path, only execTime is bound, so singleUpdateSql must take just
            // the date and cover the whole table itself.
            DB.execute(route, singleUpdateSql, new Object[] {execTime});
            execResult = true;
        } else {
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:分批执行, params={}。", params);
            execResult = executeSplitSql(splitUpdateSql, params);
        }
        // The switch is set only on success, so after a failed split run isIgnoreExecUpgrade will
        // not skip a later run.
        if (execResult) {
            updateSwitch(switchname);
        }
        // result is an instance field, so calling doUpgrade again on the same instance reuses and
        // overwrites it.
        result.setSuccess(execResult);
        logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:执行结束，退出。");
        return result;
    }

}
