/*
 * String helpers that build select-field lists: joining two arrays, dropping excluded fields and
 * aliasing mapped ones, and joining with commas.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 盘点方案查询字段工具
 */
public class InvcountSchemeHelper {

    /**
     * @return 先a后b的字段
     */
    public static String[] addFileds(String[] a, String[] b) {
        // copyOf pads the array with nulls up to the combined length, and the arraycopy below
        // fills those slots with b.
        String[] fields = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, fields, a.length, b.length);
        return fields;
    }

    /**
     * 去掉排除的字段；映射了查询字段的字段f写成“映射字段 as f”
     */
    public static String[] mapperFileds(String[] fields, Map<String, String> mapper, String[] excluded) {
        List<String> excludedList = Arrays.asList(excluded);
        List<String> result = new ArrayList<>(fields.length);
        for (String field : fields) {
            // Exclusion is checked before mapping, so an excluded field is dropped even when the
            // mapper has an entry for it.
            if (excludedList.contains(field)) {
                continue;
            }
            String source = mapper.get(field);
            // For example, a mapper entry qty → "baseqty" produces "baseqty as qty", and unmapped
            // fields pass through as they are.
            result.add(source == null ? field : source + " as " + field);
        }
        return result.toArray(new String[0]);
    }

    public static String arraysToString(String[] fields) {
        return String.join(",", fields);
    }
}
