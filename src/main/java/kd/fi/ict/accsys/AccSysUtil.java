/*
 * Reads, straight from the ledger tables, the accounting book an organisation keeps for a book
 * type and the account table in force for a given period. Neither method throws when nothing is
 * found: the first returns null and the second returns 0.
 */
package kd.fi.ict.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

/**
 * 核算体系工具：账簿与科目表
 */
public class AccSysUtil {

    /**
     * 查询组织指定账簿类型的核算账簿，没有返回 null
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObjectCollection books = DB.query(
                "SELECT periodtype, accounttable FROM gl_accountbook WHERE org = ? AND booktype = ?", orgId, bookTypeId);
        if (books.isEmpty()) {
            return null;
        }
        // If several books match, the first row returned is used.
        DynamicObject book = books.get(0);
        return new AccountBookInfo(book.getLong("periodtype"), book.getLong("accounttable"));
    }

    /**
     * 期间所用科目表：最近一次起始期间不晚于该期间的科目表变更，没有返回 0
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        // Changes are ordered by the begin date of their start period, latest first, so get(0) is
        // the last change that starts no later than the target period. With changes starting in
        // periods 1 and 3, a target of period 2 gets the period-1 table.
        DynamicObjectCollection changes = DB.query("SELECT c.accounttable FROM gl_accounttablechange c"
                + " JOIN bd_period s ON s.id = c.startperiod JOIN bd_period p ON p.id = ?"
                + " WHERE c.org = ? AND c.booktype = ? AND s.begindate <= p.begindate ORDER BY s.begindate DESC",
                periodId, orgId, bookTypeId);
        return changes.isEmpty() ? 0 : changes.get(0).getLong("accounttable");
    }
}
