/*
 * Fixes a text typo in one warning schedule's stored XML on the sys route, then merges
 * multilingual message settings into five schedules from the classpath resource
 * scheduleMultiLang.xml. beforeExecuteSqlWithResult runs the text fix first and then
 * addMuiltLangData. That method parses each schedule's fdata with parseXml, grafts in the matching
 * MulilangConfigs element when it is absent, and writes every selected row back in one batch.
 */
package kd.scmc.im.mservice.upgrade;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 预警监控方案数据升级：
 * 将方案 fid = '854807900726721536' 的 fdata 中的“在订货点”更正为“再订货点”，
 * 并为指定方案补充多语言配置。
 */
public class WarnScheduleUpdateServiceImpl implements IUpgradeService {

    private static final String SELECTSQL = "select fdata  from t_warn_schedule where fid = '854807900726721536';" ;
    private static final String UPDATESQL = "update t_warn_schedule set fdata = ? where fid = '854807900726721536';";

    /**
     * Each id here needs a matching element named L plus that fid in scheduleMultiLang.xml,
     * because addMuiltLangData looks the template up by fid.
     */
    private static final String SELECT_MUILTLANG_SQL = "select fid,fdata from t_warn_schedule where fid in('854806641948982272','854207324435580928','854807900726721536','854807346223055872','846108395168812032')";
    private static Log logger = LogFactory.getLog(WarnScheduleUpdateServiceImpl.class);

    /**
     * 执行SQL前更新预警监控方案数据
     *
     * @param version
     * @param iteration
     * @param dbKey
     * @param sqlFileName
     * @return 升级结果，多语言升级异常时为失败
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute dbRoute = new DBRoute("sys");
        String data = null;
        // Only the first returned row is used, since the query selects a single fid.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(),dbRoute, SELECTSQL, null)) {
            if(dataSet.hasNext()){
                Row next = dataSet.next();
                data = next.getString("fdata");
                data = data.replace("在订货点","再订货点");
            }
        }
        // The update runs only when a row with non-blank data was found. The multilingual step
        // below runs either way, and a failure there does not undo this update.
        if (StringUtils.isNotBlank(data)) {
            DB.execute(dbRoute, UPDATESQL, new String[]{data});
        }
        try {
            addMuiltLangData();
        } catch (Exception e) {
            logger.error("预警监控多语言升级异常", e);
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(true);
        return result;
    }

    public void addMuiltLangData() throws Exception{

        // Lines are appended with no separator, so line breaks in the resource are dropped before
        // parsing.
        InputStreamReader fileReader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("scheduleMultiLang.xml"), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line);
            }
        }
        Document preDocument = parseXml(text.toString());
        Element preRoot = preDocument.getRootElement();
        DBRoute dbRoute = new DBRoute("sys");
        List<Object[]> paramList = new ArrayList<>(32);
        String data = null;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(),dbRoute, SELECT_MUILTLANG_SQL, null)) {
            while(dataSet.hasNext()){
                Row next = dataSet.next();
                String fid = next.getString("fid");
                data = next.getString("fdata");
                // If the template element or its MulilangConfigs child is missing, this chain
                // throws, and the caller turns that into a failed result.
                Element mulitElement = preRoot.element("L"+fid).element("MulilangConfigs");

                Document document = parseXml(data);
                Element root = document.getRootElement();
                // The message settings sit at
                // WarnSchedule/WarnSchedule/MessageConfig/WarnMessageConfig under the root, and
                // every step of that path must exist.
                Element messageConfigElement = root.element("WarnSchedule").element("WarnSchedule").
                        element("MessageConfig").element("WarnMessageConfig");
                Element mulilangConfigs = messageConfigElement.element("MulilangConfigs");
                if(mulilangConfigs == null){
                    // detach removes the element from the resource document first, because a dom4j
                    // node can belong to only one parent.
                    messageConfigElement.add(mulitElement.detach());
                }
                // Each row is reserialized and queued even when it already had MulilangConfigs, so
                // unchanged schedules are rewritten with equivalent content.
                data = document.asXML();
                paramList.add(new Object[]{data, fid});
            }

            // All rows are written in one batch after the loop, so an exception while handling any
            // row leaves every schedule's multilingual data unwritten.
            DB.executeBatch(dbRoute, "update t_warn_schedule set fdata = ? where fid = ?",paramList);

        }

    }

    /**
     * 解析XML文本，不加载外部实体及外部DTD
     */
    private static Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // External general and parameter entities and the external DTD are not loaded, so parsing
        // depends only on the given string.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(xml));
    }
}
