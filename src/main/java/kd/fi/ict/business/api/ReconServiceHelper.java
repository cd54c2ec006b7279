/*
 * Shared by the recon services: a builder for result maps, the SQL filter on ict_record in one or
 * both directions, and the update that assigns a group number.
 */
package kd.fi.ict.business.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/**
 * 对账服务公用方法：结果Map、对账记录过滤条件、勾稽写入
 */
final class ReconServiceHelper {

    private ReconServiceHelper() {
    }

    /**
     * 服务结果：success 及 data、message 或 errors 之一
     */
    static Map<String, Object> result(boolean success, String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put(key, value);
        return result;
    }

    /**
     * 本方到对方一个方向的 ict_record 过滤条件，参数追加到 args；列表按 ANY，未传不过滤
     */
    static String recordFilter(Map<String, Object> params, List<Object> args, String orgKey, String opOrgKey) {
        // Starting with 1 = 1 lets every condition be appended with AND, and with no params set
        // the filter is (1 = 1), which matches all rows. For example, orgIds [1,2], opOrgIds [3]
        // and periodId 7 give (1 = 1 AND org = ANY(?) AND oporg = ANY(?) AND period = ?) with args
        // [[1,2],[3],7].
        StringBuilder sql = new StringBuilder("(1 = 1");
        String[][] filters = {{"org", orgKey}, {"oporg", opOrgKey}, {"period", "periodId"},
                {"scheme", "schemeId"}, {"currency", "currencyId"}};
        for (String[] filter : filters) {
            Object value = params.get(filter[1]);
            if (value != null) {
                sql.append(" AND ").append(filter[0]).append(value instanceof List ? " = ANY(?)" : " = ?");
                args.add(value instanceof List ? ((List<?>) value).toArray() : value);
            }
        }
        return sql.append(')').toString();
    }

    /**
     * 本方与对方之间两个方向的过滤条件
     */
    static String bothSides(Map<String, Object> params, List<Object> args) {
        // Both halves append to the same args list, so their values line up with the placeholders
        // in order.
        return "(" + recordFilter(params, args, "orgIds", "opOrgIds") + " OR "
                + recordFilter(params, args, "opOrgIds", "orgIds") + ")";
    }

    /**
     * 一组记录勾稽为一组，组号取最小记录ID
     */
    static void writeGroup(List<Long> ids) {
        // IDs [15, 9, 12] become group 9. An empty list throws from getAsLong, and the callers
        // shown pass only non-empty groups.
        long groupNo = ids.stream().mapToLong(Long::longValue).min().getAsLong();
        DB.execute("UPDATE ict_record SET groupno = ? WHERE id = ANY(?)", groupNo, ids.toArray());
    }
}
