/*
 * Undoes reconciliation by clearing the group number on matched records in both directions between
 * the given organisations.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/**
 * 取消勾稽服务
 */
public class CancelCheckApiService {

    /**
     * 清除组织间（双向）该方案、期间、币别已勾稽记录的组号
     */
    public Map<String, Object> cancelReconciliation(Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        // bothSides fills args in placeholder order. The updated row count becomes the data value,
        // and it is 0 when nothing was matched.
        int cancelled = DB.execute("UPDATE ict_record SET groupno = NULL WHERE groupno IS NOT NULL AND "
                + ReconServiceHelper.bothSides(params, args), args.toArray());
        return ReconServiceHelper.result(true, "data", cancelled);
    }
}
