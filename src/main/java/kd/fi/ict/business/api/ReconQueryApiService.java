/*
 * Exports unmatched reconciliation records as two tab-separated text attachments. Side A holds
 * records from the orgs to the counterparts, and side B holds the reverse. Both sides are filtered
 * by the same period, scheme and currency. The attachment IDs and record counts are returned under
 * keys suffixed A and B.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

/**
 * 未对账数据查询服务：A方（本方→对方）与B方（对方→本方）各存为一个文本附件
 */
public class ReconQueryApiService {

    /**
     * 查询两方未勾稽记录并上传附件，返回附件ID与记录数
     */
    public Map<String, Object> queryAndUpload(Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        upload(params, "orgIds", "opOrgIds", "A", data);
        upload(params, "opOrgIds", "orgIds", "B", data);
        return ReconServiceHelper.result(true, "data", data);
    }

    private void upload(Map<String, Object> params, String orgKey, String opOrgKey, String side, Map<String, Object> data) {
        List<Object> args = new ArrayList<>();
        // Swapping orgKey and opOrgKey is the only difference between the two sides.
        DynamicObjectCollection records = DB.query("SELECT r.id, o.name AS org, op.name AS oporg, r.bizdate,"
                + " r.amount, r.description FROM ict_record r JOIN bos_org o ON o.id = r.org"
                + " JOIN bos_org op ON op.id = r.oporg WHERE r.groupno IS NULL AND "
                + ReconServiceHelper.recordFilter(params, args, orgKey, opOrgKey) + " ORDER BY r.id", args.toArray());
        StringBuilder text = new StringBuilder("id\torg\toporg\tbizdate\tamount\tdescription\n");
        for (DynamicObject record : records) {
            List<String> cells = new ArrayList<>();
            for (Object value : record.values()) {
                // Null values become empty cells rather than the text null.
                cells.add(value == null ? "" : value.toString());
            }
            text.append(String.join("\t", cells)).append('\n');
        }
        // Selecting from FINAL TABLE over the INSERT returns the generated id in the same
        // statement.
        DynamicObject attachment = DB.query("SELECT id FROM FINAL TABLE (INSERT INTO bd_attachment (name, content)"
                + " VALUES (?, ?))", "unmatched-" + side + ".txt", text.toString()).get(0);
        data.put("attachmentId" + side, attachment.getLong("id"));
        // A side with no records still gets an attachment holding only the header line, with count
        // 0.
        data.put("count" + side, records.size());
    }
}
