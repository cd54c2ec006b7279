/*
 * Returns the name and content of one stored attachment by its numeric ID, for example the text
 * files written by ReconQueryApiService.
 */
package kd.fi.ict.business.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;

/**
 * 附件下载服务
 */
public class ReconDownloadApiService {

    /**
     * 按附件ID取附件名称与文本内容
     */
    public Map<String, Object> downloadAsText(String attachmentId) {
        // Up to 18 digits always fits in a long, so Long.valueOf cannot overflow. Null, blank or
        // non-numeric IDs skip the query and fall into the not-found reply.
        DynamicObjectCollection attachments = attachmentId != null && attachmentId.trim().matches("\\d{1,18}")
                ? DB.query("SELECT name, content FROM bd_attachment WHERE id = ?", Long.valueOf(attachmentId.trim()))
                : new DynamicObjectCollection();
        if (attachments.isEmpty()) {
            return ReconServiceHelper.result(false, "message", ResManager.loadKDString("附件不存在: %1$s", "ReconDownloadApiService_0", "fi-ict-business", new Object[]{attachmentId}));
        }
        return ReconServiceHelper.result(true, "data", attachments.get(0));
    }
}
