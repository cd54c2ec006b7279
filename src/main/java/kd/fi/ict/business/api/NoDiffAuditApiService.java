/*
 * Automatically reconciles organisation pairs whose unmatched records net to zero. runNoDiffAudit
 * crosses every org ID with every counterpart ID and skips self-pairs. auditPair narrows the
 * shared params to that one pair, loads unmatched records in both directions, sums each side, and
 * writes all of them into one group when they balance. Each pair writes before the next is
 * queried, so a reversed pair handled later finds those records already grouped.
 */
package kd.fi.ict.business.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

/**
 * 一键稽核服务（无差异模式）：组织对双方未勾稽记录合计为 0 时整体勾稽
 */
public class NoDiffAuditApiService {

    /**
     * 逐个组织对稽核，返回每对的双方合计与是否勾稽
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> runNoDiffAudit(Map<String, Object> params) {
        List<Map<String, Object>> pairs = new ArrayList<>();
        for (Long orgId : (List<Long>) params.get("orgIds")) {
            for (Long opOrgId : (List<Long>) params.get("opOrgIds")) {
                if (!orgId.equals(opOrgId)) {
                    pairs.add(auditPair(params, orgId, opOrgId));
                }
            }
        }
        return ReconServiceHelper.result(true, "data", pairs);
    }

    private Map<String, Object> auditPair(Map<String, Object> params, Long orgId, Long opOrgId) {
        // Copying keeps the period, scheme and currency filters while replacing both org lists
        // with single-element lists for this pair.
        Map<String, Object> pairParams = new HashMap<>(params);
        pairParams.put("orgIds", Collections.singletonList(orgId));
        pairParams.put("opOrgIds", Collections.singletonList(opOrgId));
        List<Object> args = new ArrayList<>();
        DynamicObjectCollection records = DB.query("SELECT id, org, amount FROM ict_record WHERE groupno IS NULL AND "
                + ReconServiceHelper.bothSides(pairParams, args), args.toArray());
        BigDecimal selfAmount = BigDecimal.ZERO;
        BigDecimal counterAmount = BigDecimal.ZERO;
        int selfCount = 0;
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : records) {
            // Records not owned by orgId belong to opOrgId, because the filter admits only the two
            // directions of this pair.
            if (record.getLong("org") == orgId) {
                selfAmount = selfAmount.add(record.getBigDecimal("amount"));
                selfCount++;
            } else {
                counterAmount = counterAmount.add(record.getBigDecimal("amount"));
            }
            ids.add(record.getLong("id"));
        }
        // Both sides must have records and the total must be zero. Self 500.00 plus counter
        // -500.00 groups all IDs, while self 500.00 with no counter records is left unmatched.
        boolean matched = selfCount > 0 && selfCount < ids.size() && selfAmount.add(counterAmount).signum() == 0;
        if (matched) {
            ReconServiceHelper.writeGroup(ids);
        }
        Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("orgId", orgId);
        pair.put("opOrgId", opOrgId);
        pair.put("selfAmount", selfAmount);
        pair.put("counterAmount", counterAmount);
        pair.put("matched", matched);
        return pair;
    }
}
