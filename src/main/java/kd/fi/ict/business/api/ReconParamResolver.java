/*
 * Turns the names or numbers that callers pass into database IDs. Each lookup tries the number
 * column first, falls back to the name column, and takes the first row. resolveParams builds the
 * params map that the recon services read. Org lists go under orgIds and opOrgIds, and single IDs
 * go under periodId, schemeId and currencyId. Unknown values raise IllegalArgumentException naming
 * the parameter.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;

/**
 * 对账参数解析：名称或编码转ID
 */
public class ReconParamResolver {

    /**
     * 按中英文逗号拆分名称，去空白、去空项
     */
    public static List<String> splitNames(String names) {
        List<String> result = new ArrayList<>();
        if (names != null) {
            // Both the ASCII comma and the full-width comma separate names: " A001，B001,, " gives
            // [A001, B001].
            for (String name : names.split("[,，]")) {
                if (!name.trim().isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }

    /**
     * 先按编码、再按名称查询实体ID，未找到返回 null
     */
    public static Long resolveIdentifier(String entity, String numberField, String nameField, String value) {
        // An exact match on the number wins, even when another row has that text as its name.
        DynamicObject row = findByNumberOrName("SELECT id FROM " + entity + " WHERE ", numberField, nameField, value);
        return row == null ? null : row.getLong("id");
    }

    /**
     * 组织名称或编码转ID，未找到的忽略
     */
    public static List<Long> resolveOrgs(List<String> names) {
        List<Long> orgIds = new ArrayList<>();
        // Unknown names are dropped silently, so the result can be shorter than the input, or
        // empty.
        for (String name : names) {
            Long orgId = resolveIdentifier("bos_org", "number", "name", name);
            if (orgId != null) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 在期间类型内按编码或名称查询期间，未找到返回 null
     */
    public static DynamicObject resolvePeriodDyn(String periodName, long periodTypeId) {
        // The period type is bound first to match the placeholder order. The same name can
        // therefore exist under other period types without clashing.
        return findByNumberOrName("SELECT * FROM bd_period WHERE periodtype = ? AND ", "number", "name", periodTypeId, periodName);
    }

    /**
     * 解析对账参数，全部必填
     */
    public static Map<String, Object> resolveReconParams(String orgs, String opOrgs, String period, String scheme, String currency) {
        return resolveParams(orgs, opOrgs, period, scheme, currency, true);
    }

    /**
     * 解析组织对查询参数，仅本方组织必填，未传的可选参数不放入
     */
    public static Map<String, Object> resolveOrgPairParams(String orgs, String opOrgs, String period, String scheme, String currency) {
        return resolveParams(orgs, opOrgs, period, scheme, currency, false);
    }

    private static Map<String, Object> resolveParams(String orgs, String opOrgs, String period, String scheme,
                                                     String currency, boolean allRequired) {
        Map<String, Object> params = new HashMap<>();
        putIds(params, "orgIds", "orgs", "bos_org", orgs, true, true);
        putIds(params, "opOrgIds", "opOrgs", "bos_org", opOrgs, allRequired, true);
        // Here the period is looked up across all of bd_period, not within one period type.
        putIds(params, "periodId", "period", "bd_period", period, allRequired, false);
        putIds(params, "schemeId", "scheme", "ict_verifyscheme", scheme, allRequired, false);
        putIds(params, "currencyId", "currency", "bd_currency", currency, allRequired, false);
        return params;
    }

    private static void putIds(Map<String, Object> params, String key, String paramName, String entity,
                               String value, boolean required, boolean multiple) {
        // Multi-valued keys are split on commas. Single-valued keys keep the whole trimmed text,
        // commas included.
        List<String> names = multiple ? splitNames(value) : new ArrayList<>();
        if (!multiple && value != null && !value.trim().isEmpty()) {
            names.add(value.trim());
        }
        // Optional keys that are absent are left out of the map, so recordFilter applies no
        // condition for them.
        if (names.isEmpty()) {
            if (required) {
                throw new IllegalArgumentException(ResManager.loadKDString("参数%1$s不能为空", "ReconParamResolver_0", "fi-ict-business", new Object[]{paramName}));
            }
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (String name : names) {
            Long id = resolveIdentifier(entity, "number", "name", name);
            if (id == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("参数%1$s未找到匹配的数据: %2$s", "ReconParamResolver_1", "fi-ict-business", new Object[]{paramName, name}));
            }
            ids.add(id);
        }
        // Multi-valued keys store a List<Long> and the others a single Long, which recordFilter
        // turns into ANY(?) and = ? respectively.
        params.put(key, multiple ? ids : ids.get(0));
    }

    private static DynamicObject findByNumberOrName(String select, String numberField, String nameField, Object... params) {
        // At most two queries run, and the first one with rows wins.
        for (String field : new String[]{numberField, nameField}) {
            DynamicObjectCollection rows = DB.query(select + field + " = ?", params);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        return null;
    }
}
