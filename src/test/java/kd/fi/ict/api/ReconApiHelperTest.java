/*
 * Checks ReconApiHelper's calls by what each returns in its CustomApiResult and, for some calls,
 * by what it leaves in ict_record. data() unwraps a success by requiring status true and reading
 * the "data" field of the JSON payload. assertFail requires error code 400 and an exact message.
 * The database is emptied and reloaded from ict-data.sql before every test, so assertions on
 * record ids and group numbers can rely on the same starting rows.
 */
package kd.fi.ict.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.openapi.common.result.CustomApiResult;

class ReconApiHelperTest {

    private final ReconApiHelper helper = new ReconApiHelper();

    @BeforeEach
    void loadRows() {
        // Dropping everything first lets the script run on an empty database, so rows written by
        // an earlier test, such as pulled records or group numbers, don't carry over.
        DB.execute("DROP ALL OBJECTS");
        DB.execute("RUNSCRIPT FROM 'classpath:ict-data.sql'");
    }

    @Test
    void pullDataPullsIntercompanyEntriesOnce() {
        assertEquals("2", data(helper.pullData("甲公司,B001", "主账簿", "2024-01-01", "2024-01-31")));
        // The same pull run a second time adds nothing, so entries already pulled are not inserted
        // again.
        assertEquals("0", data(helper.pullData("甲公司,B001", "主账簿", "2024-01-01", "2024-01-31")));
        assertEquals("[11, 1000.00]", DB.query("SELECT period, amount FROM ict_record WHERE sourceentry = 1").get(0).values().toString());
        // A badly formatted date fails with 400, and the message quotes both dates as given.
        assertFail("日期格式应为 yyyy-MM-dd: 2024/01/01 ~ 2024-01-31", helper.pullData("甲公司", "主账簿", "2024/01/01", "2024-01-31"));
        // One organisation without that book fails the whole call, and the message names it.
        assertFail("组织\"丁公司\"没有该类型的账簿", helper.pullData("甲公司,丁公司", "主账簿", "2024-01-01", "2024-01-31"));
    }

    @Test
    void queryOrgPairsCountsRecordsPerPair() {
        JSONObject pair = JSON.parseArray(data(helper.queryOrgPairs("甲公司", null, null, "S01", null))).getJSONObject(0);
        // The three values are joined into one string so that a mismatch shows all of them at
        // once.
        assertEquals("B001 2 1", pair.get("oporgnumber") + " " + pair.get("recordcount") + " " + pair.get("unmatchedcount"));
        assertFail("参数period未找到匹配的数据: 2030", helper.queryOrgPairs("甲公司", null, "2030", null, null));
    }

    @Test
    void runNoDiffAuditMatchesOnlyPairsSummingToZero() {
        // The second organisation list uses a full-width comma, and two pairs still come back, so
        // that separator is accepted too.
        JSONArray pairs = JSON.parseArray(data(helper.runNoDiffAudit("甲公司", "乙公司，丙公司", "202401", "S01", "CNY")));
        assertEquals("true false", pairs.getJSONObject(0).get("matched") + " " + pairs.getJSONObject(1).get("matched"));
        // After the audit, the first two rows by id share group 101, and the fifth keeps the 105
        // it was loaded with.
        assertEquals("[101, 101, null, null, 105]", groupNos());
        // A currency of only spaces counts as missing.
        assertFail("参数currency不能为空", helper.runNoDiffAudit("甲公司", "乙公司", "202401", "S01", " "));
    }

    @Test
    void runStandardReconciliationIsGone() {
        assertEquals("410", helper.runStandardReconciliation("甲公司", "乙公司", "202401", "S01", "CNY").getErrorCode());
    }

    @Test
    void queryUnmatchedUploadsEachSideForDownload() {
        JSONObject uploaded = JSON.parseObject(data(helper.queryUnmatched("甲公司", "乙公司,丙公司", "202401", "S01", "CNY")));
        assertEquals("2 2", uploaded.get("countA") + " " + uploaded.get("countB"));
        String content = JSON.parseObject(data(helper.downloadAttachment(uploaded.getString("attachmentIdA")))).getString("content");
        assertEquals("id\torg\toporg\tbizdate\tamount\tdescription\n101\t甲公司\t乙公司\t2024-01-10\t1000.00\t销售\n"
                + "103\t甲公司\t丙公司\t2024-01-20\t300.00\t服务\n", content);
        // An unknown attachment id gives 400 rather than empty content.
        assertFail("附件不存在: x", helper.downloadAttachment("x"));
    }

    @Test
    void cancelReconciliationClearsMatchedRecords() {
        assertEquals("1", data(helper.cancelReconciliation("甲公司", "乙公司", "202401", "S01", "CNY")));
        // Cancelling clears every group number, including the fifth row's 105 from the loaded
        // data.
        assertEquals("[null, null, null, null, null]", groupNos());
    }

    @Test
    void executeReconciliationWritesGroupsOnlyWhenAllAreValid() {
        // Faults in both groups come back in one message, in group order, numbered from 1 and
        // joined by "; ".
        assertFail("第1组金额合计不为0: [101,103]; 第2组含有不可勾稽的记录: [102,105]",
                helper.executeReconciliation("甲公司", "乙公司,丙公司", "202401", "S01", "CNY", "[[101,103],[102,105]]"));
        // Only the repeated copy of [101,102] is reported, so within one call a second group
        // cannot reuse records that an earlier group has taken.
        assertFail("第2组含有不可勾稽的记录: [101,102]",
                helper.executeReconciliation("甲公司", "乙公司", "202401", "S01", "CNY", "[[101,102],[101,102]]"));
        // Neither rejected call wrote anything, so the rows are still as loaded.
        assertEquals("[null, null, null, null, 105]", groupNos());
        // The group [102,101] stores 101 on both rows, whatever the order of the ids inside it.
        assertEquals("1", data(helper.executeReconciliation("甲公司", "乙公司", "202401", "S01", "CNY", "[[102,101]]")));
        assertEquals("[101, 101, null, null, 105]", groupNos());
    }

    @Test
    void querySchemeInfoAnswersTheSchemeAndItsOrgPairs() {
        // An unknown organisation next to a known one doesn't stop the lookup, and here the scheme
        // is found by its name.
        JSONObject info = JSON.parseObject(data(helper.querySchemeInfo("甲公司,某公司", "往来对账")));
        assertEquals("S01 2", info.getJSONObject("scheme").get("number") + " " + info.getJSONArray("orgPairs").size());
        // On its own, the unknown organisation fails even with a valid scheme number.
        assertFail("未找到匹配的组织: 某公司", helper.querySchemeInfo("某公司", "S01"));
    }

    @Test
    void querySchemesListsAllSchemes() {
        // Parsed arrays are compared, so key order and spacing in the payload don't matter.
        assertEquals(JSON.parseArray("[{'id':1,'number':'S01','name':'往来对账','accounts':'1122,2202'}]"),
                JSON.parseArray(data(helper.querySchemes())));
    }

    private static String data(CustomApiResult<String> result) {
        assertTrue(result.getStatus(), result.getMessage());
        // A number comes back as its text, such as "2", and an array or object as its JSON text.
        return JSON.parseObject(result.getData()).getString("data");
    }

    private static void assertFail(String message, CustomApiResult<String> result) {
        assertEquals("400: " + message, result.getErrorCode() + ": " + result.getMessage());
    }

    private static String groupNos() {
        // Ordering by id keeps each row at a fixed position, and an ungrouped row shows as null in
        // the list.
        return DB.query("SELECT groupno FROM ict_record ORDER BY id").stream().map(r -> r.get("groupno"))
                .collect(Collectors.toList()).toString();
    }
}
