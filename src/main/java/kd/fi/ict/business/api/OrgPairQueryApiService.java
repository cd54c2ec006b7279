/*
 * Lists each directed organisation pair found in reconciliation records that match the filters.
 * Each row carries org numbers and names, the total record count, and how many records still have
 * no group number.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/**
 * 有效组织对查询服务
 */
public class OrgPairQueryApiService {

    /**
     * 按条件查询对账记录中的组织对，含记录数与未勾稽数
     */
    public Map<String, Object> queryOrgPairs(Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        // Grouping is by direction, so records of A against B and of B against A come out as two
        // rows. Optional params that are absent leave their columns unfiltered.
        return ReconServiceHelper.result(true, "data", DB.query("SELECT r.org AS orgid, o.number AS orgnumber,"
                + " o.name AS orgname, r.oporg AS oporgid, op.number AS oporgnumber, op.name AS oporgname,"
                + " COUNT(*) AS recordcount, SUM(CASE WHEN r.groupno IS NULL THEN 1 ELSE 0 END) AS unmatchedcount"
                + " FROM ict_record r JOIN bos_org o ON o.id = r.org JOIN bos_org op ON op.id = r.oporg WHERE "
                + ReconServiceHelper.recordFilter(params, args, "orgIds", "opOrgIds")
                + " GROUP BY r.org, o.number, o.name, r.oporg, op.number, op.name ORDER BY o.number, op.number",
                args.toArray()));
    }
}
