/*
 * Copies general-ledger voucher entries into reconciliation records. pullData validates the book
 * type, the dates and each organisation, collecting every organisation's book before any insert so
 * that bad input writes nothing. It then runs one INSERT ... SELECT per scheme and organisation.
 * An entry qualifies when it has a counterpart organisation, falls in the date range and uses an
 * account number listed on the scheme. Each entry is tagged with the period, within the book's
 * period type, that contains its date.
 */
package kd.fi.ict.business.api;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;

/**
 * 抽数服务：把组织账簿中有往来组织、科目属于对账方案的凭证分录拉取为对账记录
 */
public class PullDataApiService {

    /**
     * 按组织、账簿类型和日期范围拉取，同一分录在同一方案下只拉取一次；返回拉取条数
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> pullData(Map<String, Object> params) {
        List<String> orgs = (List<String>) params.get("orgs");
        String bookType = (String) params.get("bookType");
        // The book type is resolved by number, then by name. When orgs is empty, that failure is
        // reported first, whatever the other inputs.
        Long bookTypeId = ReconParamResolver.resolveIdentifier("bd_accountbookstype", "number", "name", bookType);
        LocalDate beginDate = parseDate((String) params.get("beginDate"));
        LocalDate endDate = parseDate((String) params.get("endDate"));
        if (orgs.isEmpty()) {
            return fail(ResManager.loadKDString("组织不能为空", "PullDataApiService_0", "fi-ict-business", new Object[0]));
        }
        if (bookTypeId == null) {
            return fail(ResManager.loadKDString("账簿类型\"%1$s\"不存在", "PullDataApiService_1", "fi-ict-business", new Object[]{bookType}));
        }
        if (beginDate == null || endDate == null) {
            return fail(ResManager.loadKDString("日期格式应为 yyyy-MM-dd: %1$s ~ %2$s", "PullDataApiService_2", "fi-ict-business", new Object[]{params.get("beginDate"), params.get("endDate")}));
        }
        // Keyed by org ID in input order, so an organisation listed twice, once by number and once
        // by name, is pulled only once.
        Map<Long, AccountBookInfo> books = new LinkedHashMap<>();
        for (String org : orgs) {
            Long orgId = ReconParamResolver.resolveIdentifier("bos_org", "number", "name", org);
            if (orgId == null) {
                return fail(ResManager.loadKDString("组织\"%1$s\"不存在", "PullDataApiService_3", "fi-ict-business", new Object[]{org}));
            }
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (book == null) {
                return fail(ResManager.loadKDString("组织\"%1$s\"没有该类型的账簿", "PullDataApiService_4", "fi-ict-business", new Object[]{org}));
            }
            books.put(orgId, book);
        }
        int pulled = 0;
        for (DynamicObject scheme : DB.query("SELECT id, accounts FROM ict_verifyscheme")) {
            // The scheme's accounts column holds comma-separated account numbers, which are bound
            // as an array to ANY(?).
            Object[] accountNumbers = ReconParamResolver.splitNames(scheme.getString("accounts")).toArray();
            for (Map.Entry<Long, AccountBookInfo> book : books.entrySet()) {
                // NOT EXISTS on scheme and source entry makes a rerun add only new entries. An
                // entry that matches two schemes yields one record per scheme. The row counts from
                // DB.execute are summed across all inserts.
                pulled += DB.execute("INSERT INTO ict_record (scheme, org, oporg, period, currency, bizdate, amount,"
                                + " description, sourceentry) SELECT ?, e.org, e.oporg, p.id, e.currency, e.bizdate, e.amount,"
                                + " e.description, e.id FROM gl_voucherentry e JOIN bd_accountview a ON a.id = e.account"
                                + " JOIN bd_period p ON p.periodtype = ? AND e.bizdate BETWEEN p.begindate AND p.enddate"
                                + " WHERE e.org = ? AND e.booktype = ? AND e.bizdate BETWEEN ? AND ? AND e.oporg IS NOT NULL"
                                + " AND a.number = ANY(?) AND NOT EXISTS (SELECT 1 FROM ict_record r"
                                + " WHERE r.scheme = ? AND r.sourceentry = e.id)",
                        scheme.getLong("id"), book.getValue().getPeriodTypeId(), book.getKey(), bookTypeId,
                        beginDate, endDate, accountNumbers, scheme.getLong("id"));
            }
        }
        return ReconServiceHelper.result(true, "data", pulled);
    }

    private static Map<String, Object> fail(String message) {
        return ReconServiceHelper.result(false, "message", message);
    }

    /**
     * Accepts ISO yyyy-MM-dd only. A null or malformed string raises a RuntimeException inside
     * LocalDate.parse and becomes null, which pullData reports as a format error.
     */
    private static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
