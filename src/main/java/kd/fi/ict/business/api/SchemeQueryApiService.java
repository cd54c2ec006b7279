/*
 * Reads reconciliation schemes with their account lists, either all of them ordered by number, or
 * one scheme together with the organisation pairs that OrgPairQueryApiService finds under the same
 * params.
 */
package kd.fi.ict.business.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;

/**
 * 对账方案查询服务
 */
public class SchemeQueryApiService {

    private static final String SELECT_SCHEME = "SELECT id, number, name, accounts FROM ict_verifyscheme";

    /**
     * 全部对账方案
     */
    public Map<String, Object> queryAllSchemes() {
        return ReconServiceHelper.result(true, "data", DB.query(SELECT_SCHEME + " ORDER BY number"));
    }

    /**
     * 对账方案及其在这些组织下的组织对
     */
    public Map<String, Object> querySchemeInfo(Map<String, Object> params) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("scheme", DB.query(SELECT_SCHEME + " WHERE id = ?", params.get("schemeId")).get(0));
        // The same params, schemeId included, filter the pairs. Only the data value of that
        // service's result is kept.
        data.put("orgPairs", new OrgPairQueryApiService().queryOrgPairs(params).get("data"));
        return ReconServiceHelper.result(true, "data", data);
    }
}
