/*
 * Immutable pair of IDs read from one gl_accountbook row: the period type used to map dates to
 * periods, and the book's account table.
 */
package kd.fi.ict.accsys;

/**
 * 核算账簿信息
 */
public class AccountBookInfo {

    private final long periodTypeId;

    private final long accountTableId;

    public AccountBookInfo(long periodTypeId, long accountTableId) {
        this.periodTypeId = periodTypeId;
        this.accountTableId = accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }
}
