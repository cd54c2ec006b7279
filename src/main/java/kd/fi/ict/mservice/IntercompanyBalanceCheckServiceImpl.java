/*
 * Compares intercompany balances between organisations for one book type and period. Account
 * numbers are first turned into IDs within the given account table. checkPair then sums the self
 * org's end balances against the counterpart, and the counterpart's against the self org, and adds
 * the two. It flags the pair matched when the absolute difference is within that pair's tolerance.
 * The auto variants take their counterparts from the self org's own balances, and the detail
 * queries list the self org's balance rows instead of summing them.
 */
package kd.fi.ict.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.fi.ict.business.api.ReconParamResolver;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

/**
 * 内部往来余额对账服务实现：按科目汇总本方与对方的期末余额
 */
public class IntercompanyBalanceCheckServiceImpl implements IntercompanyBalanceCheckService {

    /**
     * 本方账簿在该期间、这些科目上的余额
     */
    private static final String BALANCE_WHERE =
            " WHERE b.org = ? AND b.booktype = ? AND b.period = ? AND b.account = ANY(?)";

    /**
     * The one-to-one check still returns a list holding a single row, so it has the same shape as
     * checkAuto.
     */
    @Override
    public List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId, DynamicObject period,
                                           long accountTableId, List<String> accountNumbers, List<String> tolerances) {
        Object[] accountIds = queryAccountIds(accountTableId, accountNumbers);
        return Collections.singletonList(checkPair(orgId, counterOrgId, bookTypeId, period, accountIds, tolerances));
    }

    @Override
    public List<Map<String, Object>> checkAuto(long orgId, long bookTypeId, DynamicObject period, long accountTableId,
                                               List<String> accountNumbers, List<String> tolerances) {
        Object[] accountIds = queryAccountIds(accountTableId, accountNumbers);
        // Counterparts are the distinct oporg values in the self org's balances on these accounts,
        // ordered by org number. A counterpart that books only against the self org, with no
        // balance in the other direction, is not checked.
        DynamicObjectCollection counterOrgs = DB.query("SELECT DISTINCT o.id, o.number FROM gl_balance b"
                        + " JOIN bos_org o ON o.id = b.oporg" + BALANCE_WHERE + " ORDER BY o.number",
                orgId, bookTypeId, period.getLong("id"), accountIds);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject counterOrg : counterOrgs) {
            result.add(checkPair(orgId, counterOrg.getLong("id"), bookTypeId, period, accountIds, tolerances));
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId,
                                                        DynamicObject period, long accountTableId, List<String> accountNumbers) {
        // The account table is passed through because queryDetail resolves the account IDs itself.
        return queryDetail(orgId, counterOrgId, bookTypeId, period, accountTableId, accountNumbers);
    }

    @Override
    public List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId, DynamicObject period,
                                                            long accountTableId, List<String> accountNumbers) {
        // A null counterpart removes the oporg condition in queryDetail.
        return queryDetail(orgId, null, bookTypeId, period, accountTableId, accountNumbers);
    }

    private Map<String, Object> checkPair(long orgId, long counterOrgId, long bookTypeId, DynamicObject period,
                                          Object[] accountIds, List<String> tolerances) {
        BigDecimal selfAmount = sumBalance(orgId, counterOrgId, bookTypeId, period, accountIds);
        BigDecimal counterAmount = sumBalance(counterOrgId, orgId, bookTypeId, period, accountIds);
        // The two sides carry opposite signs when they agree, so their sum is the difference. For
        // example, 1000.00 plus -900.00 gives 100.00, and with tolerance 200 the pair is matched.
        BigDecimal diff = selfAmount.add(counterAmount);
        BigDecimal tolerance = findTolerance(orgId, counterOrgId, tolerances);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("selfOrg", queryOrgName(orgId));
        row.put("counterOrg", queryOrgName(counterOrgId));
        row.put("period", period.getString("name"));
        row.put("selfAmount", selfAmount);
        row.put("counterAmount", counterAmount);
        row.put("diff", diff);
        row.put("tolerance", tolerance);
        // The check is inclusive: a difference exactly equal to the tolerance counts as matched.
        row.put("matched", diff.abs().compareTo(tolerance) <= 0);
        return row;
    }

    private BigDecimal sumBalance(long orgId, long opOrgId, long bookTypeId, DynamicObject period, Object[] accountIds) {
        // COALESCE returns 0 when no balance rows match, so an org with nothing booked contributes
        // zero rather than null.
        return DB.query("SELECT COALESCE(SUM(b.endlocal), 0) AS amount FROM gl_balance b" + BALANCE_WHERE + " AND b.oporg = ?",
                orgId, bookTypeId, period.getLong("id"), accountIds, opOrgId).get(0).getBigDecimal("amount");
    }

    /**
     * 容差格式“组织A,组织B,金额”，AB不分顺序；未设置为 0
     */
    private BigDecimal findTolerance(long orgId, long counterOrgId, List<String> tolerances) {
        BigDecimal tolerance = BigDecimal.ZERO;
        // Every entry is validated even after an earlier one has matched, and the last matching
        // entry wins.
        for (String entry : tolerances == null ? Collections.<String>emptyList() : tolerances) {
            List<String> parts = ReconParamResolver.splitNames(entry);
            // The amount must be unsigned digits with an optional decimal part. "A001,200" has
            // only two parts and is rejected.
            if (parts.size() != 3 || !parts.get(2).matches("\\d+(\\.\\d+)?")) {
                throw new IllegalArgumentException(ResManager.loadKDString("容差设置\"%1$s\"格式错误，应为：组织A,组织B,容差金额。", "IntercompanyBalanceCheckServiceImpl_1", "fi-ict-business", new Object[]{entry}));
            }
            List<Long> orgIds = Arrays.asList(
                    ReconParamResolver.resolveIdentifier("bos_org", "number", "name", parts.get(0)),
                    ReconParamResolver.resolveIdentifier("bos_org", "number", "name", parts.get(1)));
            // Either order matches, so "A001,B001,200" and "B001,A001,200" both apply to the same
            // pair. An entry whose names do not resolve holds nulls and matches nothing.
            if (orgIds.containsAll(Arrays.asList(orgId, counterOrgId))) {
                tolerance = new BigDecimal(parts.get(2));
            }
        }
        return tolerance;
    }

    private List<Map<String, Object>> queryDetail(long orgId, Long counterOrgId, long bookTypeId, DynamicObject period,
                                                  long accountTableId, List<String> accountNumbers) {
        // The CAST gives the null check a type. The counterpart is bound twice, once for the null
        // test and once for the comparison.
        DynamicObjectCollection balances = DB.query("SELECT a.number, a.name, o.name AS counterorg, b.endlocal"
                        + " FROM gl_balance b JOIN bd_accountview a ON a.id = b.account JOIN bos_org o ON o.id = b.oporg"
                        + BALANCE_WHERE + " AND (CAST(? AS BIGINT) IS NULL OR b.oporg = ?) ORDER BY a.number, o.number",
                orgId, bookTypeId, period.getLong("id"), queryAccountIds(accountTableId, accountNumbers),
                counterOrgId, counterOrgId);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject balance : balances) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Column names are mapped to the camel-case keys returned to callers, in account and
            // counterpart order.
            row.put("accountNumber", balance.get("number"));
            row.put("accountName", balance.get("name"));
            row.put("counterOrg", balance.get("counterorg"));
            row.put("amount", balance.get("endlocal"));
            result.add(row);
        }
        return result;
    }

    /**
     * 科目编码转为该科目表中的科目ID
     */
    private Object[] queryAccountIds(long accountTableId, List<String> accountNumbers) {
        List<Object> accountIds = new ArrayList<>();
        // Each number must exist in this account table, so a number present only in another table
        // fails. IDs stay in input order.
        for (String number : accountNumbers) {
            DynamicObjectCollection accounts = DB.query(
                    "SELECT id FROM bd_accountview WHERE accounttable = ? AND number = ?", accountTableId, number);
            if (accounts.isEmpty()) {
                throw new IllegalArgumentException(ResManager.loadKDString("科目\"%1$s\"在当前科目表中不存在，请检查。", "IntercompanyBalanceCheckServiceImpl_0", "fi-ict-business", new Object[]{number}));
            }
            accountIds.add(accounts.get(0).getLong("id"));
        }
        return accountIds.toArray();
    }

    private String queryOrgName(long orgId) {
        return DB.query("SELECT name FROM bos_org WHERE id = ?", orgId).get(0).getString("name");
    }
}
