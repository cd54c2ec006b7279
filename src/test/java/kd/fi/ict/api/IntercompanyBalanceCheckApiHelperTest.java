/*
 * Checks the balance reconciliation API helper end to end against data loaded from ict-data.sql.
 * The cases cover sums and tolerance, automatic counterpart discovery, balance detail, an account
 * table change between periods, and the 400 replies for bad input. Organisations, books and
 * periods are given by number or by name interchangeably.
 */
package kd.fi.ict.api;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.openapi.common.result.CustomApiResult;

class IntercompanyBalanceCheckApiHelperTest {

    private final IntercompanyBalanceCheckApiHelper helper = new IntercompanyBalanceCheckApiHelper();

    private final List<String> accounts = asList("1122", "2202");

    @BeforeEach
    void loadRows() {
        // Dropping everything and rerunning the script before each test keeps one test's writes
        // from affecting another.
        DB.execute("DROP ALL OBJECTS");
        DB.execute("RUNSCRIPT FROM 'classpath:ict-data.sql'");
    }

    @Test
    void intercompanyCheckSumsBothSidesAndAppliesTolerance() {
        Map<String, Object> row = helper.intercompanyCheck("A001", "乙公司", "主账簿", "2024年1月", accounts,
                singletonList("乙公司,A001,200")).getData().get(0);
        // Values appear in insertion order. Self 1000.00 plus counter -900.00 gives a diff of
        // 100.00, which is within the tolerance 200 given in reversed org order, so the pair is
        // matched.
        assertEquals("[甲公司, 乙公司, 2024年1月, 1000.00, -900.00, 100.00, 200, true]", row.values().toString());
        // A001,C001 does not cover the pair A001 and B001, so the tolerance stays 0 and the 100.00
        // difference fails.
        row = helper.intercompanyCheck("A001", "B001", "01", "202401", accounts, singletonList("A001,C001,200")).getData().get(0);
        assertEquals("[100.00, 0, false]", asList(row.get("diff"), row.get("tolerance"), row.get("matched")).toString());
    }

    @Test
    void intercompanyCheckAutoChecksEachCounterpartInNumberOrder() {
        List<Map<String, Object>> rows = helper.intercompanyCheckAuto("甲公司", "主账簿", "2024年1月", accounts, null).getData();
        // Counterparts come back in org-number order, each with its own match result.
        assertEquals("[乙公司, 丙公司]", asList(rows.get(0).get("counterOrg"), rows.get(1).get("counterOrg")).toString());
        assertEquals("[false, true]", asList(rows.get(0).get("matched"), rows.get(1).get("matched")).toString());
    }

    @Test
    void intercompanyBalanceDetailListsTheSelfOrgBalances() {
        assertEquals("[{accountNumber=1122, accountName=应收账款, counterOrg=乙公司, amount=1000.00}]",
                helper.intercompanyBalanceDetail("甲公司", "乙公司", "主账簿", "2024年1月", accounts).getData().toString());
        // A null counterpart returns rows for every counterpart of the self org, here two.
        assertEquals(2, helper.intercompanyBalanceDetail("甲公司", null, "主账簿", "2024年1月", accounts).getData().size());
    }

    @Test
    void laterPeriodUsesTheChangedAccountTable() {
        Map<String, Object> row = helper.intercompanyCheck("甲公司", "乙公司", "主账簿", "2024年2月",
                singletonList("1122"), null).getData().get(0);
        // In the later period, account 1122 resolves in the changed account table and sums to
        // 300.00.
        assertEquals("300.00", row.get("selfAmount").toString());
        // 2202 does not exist in that table, so the whole check fails instead of skipping the
        // account.
        assertFail("科目\"2202\"在当前科目表中不存在，请检查。",
                helper.intercompanyCheck("甲公司", "乙公司", "主账簿", "2024年2月", accounts, null));
    }

    @Test
    void badInputAnswers400WithItsMessage() {
        assertFail("本方核算组织名称不能为空", helper.intercompanyCheck(null, "乙公司", "主账簿", "2024年1月", accounts, null));
        assertFail("对方核算组织名称不能为空", helper.intercompanyCheck("甲公司", "", "主账簿", "2024年1月", accounts, null));
        assertFail("核算组织\"某公司\"不存在，请检查。", helper.intercompanyCheckAuto("某公司", "主账簿", "2024年1月", accounts, null));
        // This org exists but keeps no book of this type.
        assertFail("账簿为空，请检查核算组织和账簿类型是否正确。", helper.intercompanyCheckAuto("丁公司", "主账簿", "2024年1月", accounts, null));
        // An unknown period name gives the empty-period reply.
        assertFail("期间为空，请检查期间名称是否正确。", helper.intercompanyBalanceDetail("甲公司", null, "主账簿", "2025年1月", accounts));
        assertFail("核算组织\"某公司\"不存在，请检查。", helper.intercompanyBalanceDetail("甲公司", "某公司", "主账簿", "2024年1月", accounts));
        assertFail("容差设置\"A001,200\"格式错误，应为：组织A,组织B,容差金额。",
                helper.intercompanyCheck("甲公司", "乙公司", "主账簿", "2024年1月", accounts, singletonList("A001,200")));
    }

    private static void assertFail(String message, CustomApiResult<?> result) {
        // Error code and message are compared as one string, so a failure shows both.
        assertEquals("400: " + message, result.getErrorCode() + ": " + result.getMessage());
    }
}
