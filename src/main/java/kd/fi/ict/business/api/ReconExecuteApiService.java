/*
 * Writes caller-chosen match groups as reconciled. All unmatched records in both directions of the
 * given scope are loaded into an ID-to-amount map, and each group is checked against it. Errors
 * for every bad group are collected, and the groups are written through writeGroup only when none
 * fail, so one bad group blocks them all.
 */
package kd.fi.ict.business.api;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;

/**
 * 对账回写服务：按匹配组勾稽，全部校验通过才写入
 */
public class ReconExecuteApiService {

    /**
     * 每组为对账记录ID数组，须为组织间该方案、期间、币别的未勾稽记录且金额合计为 0
     */
    public Map<String, Object> executeReconciliation(Map<String, Object> params) {
        List<?> matchedGroups = (List<?>) params.get("matchedGroups");
        if (matchedGroups == null || matchedGroups.isEmpty()) {
            return ReconServiceHelper.result(false, "message", ResManager.loadKDString("匹配组不能为空", "ReconExecuteApiService_0", "fi-ict-business", new Object[0]));
        }
        List<Object> args = new ArrayList<>();
        // Only IDs in this map can be grouped. An ID that is already matched, or that lies outside
        // the orgs, period, scheme or currency, is rejected.
        Map<Long, BigDecimal> unmatched = new HashMap<>();
        for (DynamicObject record : DB.query("SELECT id, amount FROM ict_record WHERE groupno IS NULL AND "
                + ReconServiceHelper.bothSides(params, args), args.toArray())) {
            unmatched.put(record.getLong("id"), record.getBigDecimal("amount"));
        }
        List<String> errors = new ArrayList<>();
        List<List<Long>> groups = new ArrayList<>();
        for (int i = 0; i < matchedGroups.size(); i++) {
            Object group = matchedGroups.get(i);
            List<Long> ids = new ArrayList<>();
            BigDecimal sum = BigDecimal.ZERO;
            boolean valid = group instanceof List && !((List<?>) group).isEmpty();
            // Each ID is removed as it is used, so a duplicate in the same group or a later group
            // fails. IDs taken before a break stay removed.
            for (Object id : valid ? (List<?>) group : Collections.emptyList()) {
                // 已用于前面组的记录不再可用
                BigDecimal amount = id instanceof Number ? unmatched.remove(((Number) id).longValue()) : null;
                if (amount == null) {
                    valid = false;
                    break;
                }
                ids.add(((Number) id).longValue());
                sum = sum.add(amount);
            }
            if (!valid) {
                errors.add(ResManager.loadKDString("第%1$s组含有不可勾稽的记录: %2$s", "ReconExecuteApiService_1", "fi-ict-business", new Object[]{i + 1, JSON.toJSONString(group)}));
            } else if (sum.signum() != 0) {
                errors.add(ResManager.loadKDString("第%1$s组金额合计不为0: %2$s", "ReconExecuteApiService_2", "fi-ict-business", new Object[]{i + 1, JSON.toJSONString(group)}));
            } else {
                groups.add(ids);
            }
        }
        if (!errors.isEmpty()) {
            return ReconServiceHelper.result(false, "errors", errors);
        }
        for (List<Long> ids : groups) {
            ReconServiceHelper.writeGroup(ids);
        }
        // Returns the number of groups written.
        return ReconServiceHelper.result(true, "data", groups.size());
    }
}
