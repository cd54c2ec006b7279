/*
 * Exposes the reconciliation operations as POST endpoints under the "ict" controller. Each
 * endpoint turns caller-supplied names or codes into a parameter map and passes it to a newly
 * created service object. Most endpoints resolve names through ReconParamResolver first. A lookup
 * problem there surfaces as IllegalArgumentException and becomes a 400 result, while any other
 * exception is logged and returned as a 500 with a localized message. Every service returns a Map
 * that toApiResult converts into the API result, and no state is shared between calls except the
 * static logger.
 */
package kd.fi.ict.api;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.ict.business.api.CancelCheckApiService;
import kd.fi.ict.business.api.NoDiffAuditApiService;
import kd.fi.ict.business.api.OrgPairQueryApiService;
import kd.fi.ict.business.api.PullDataApiService;
import kd.fi.ict.business.api.ReconDownloadApiService;
import kd.fi.ict.business.api.ReconExecuteApiService;
import kd.fi.ict.business.api.ReconParamResolver;
import kd.fi.ict.business.api.ReconQueryApiService;
import kd.fi.ict.business.api.SchemeQueryApiService;

/**
 * ICT内部交易对账 OpenAPI统一入口控制器
 *
 * <p>接口规划（10个接口）：
 * <ul>
 *   <li>POST /pullData               拉取数据</li>
 *   <li>POST /queryOrgPairs          查询有效组织对</li>
 *   <li>POST /runNoDiffAudit         以无差异模式执行一键稽核</li>
 *   <li>POST /runStandardReconciliation [废弃] 返回 410</li>
 *   <li>POST /queryUnmatched         查询未对账数据</li>
 *   <li>POST /downloadAttachment     下载附件文本</li>
 *   <li>POST /cancelReconciliation   取消勾稽</li>
 *   <li>POST /executeReconciliation  对账回写</li>
 *   <li>POST /querySchemeInfo        查询对账方案详细信息</li>
 *   <li>POST /querySchemes           查询全量对账方案列表</li>
 * </ul>
 *
 * <p>参数使用名称或编码传入。
 */
@ApiController(value = "ict", desc = "ICT内部交易对账接口")
public class ReconApiHelper {

    /**
     * Static logger shared by every endpoint. Only the 500 branches write to it, so 400 results
     * leave no log entry.
     */
    private static final Log log = LogFactory.getLog(ReconApiHelper.class);

    /**
     * 拉取数据
     */
    @ApiPostMapping("/pullData")
    public CustomApiResult<String> pullData(
            @ApiParam(value = "组织名称或编码，多个逗号分隔", required = true) String orgs,
            @ApiParam(value = "账簿类型名称或编码", required = true) String bookType,
            @ApiParam(value = "开始日期 yyyy-MM-dd", required = true) String beginDate,
            @ApiParam(value = "结束日期 yyyy-MM-dd", required = true) String endDate) {
        try {
            Map<String, Object> params = new HashMap<>();
            // Only orgs is split into a list here. bookType and both dates go through as raw
            // strings, so resolving them and checking the yyyy-MM-dd format are left to
            // PullDataApiService.
            params.put("orgs", ReconParamResolver.splitNames(orgs));
            params.put("bookType", bookType);
            params.put("beginDate", beginDate);
            params.put("endDate", endDate);
            return toApiResult(new PullDataApiService().pullData(params));
        } catch (Exception e) {
            // This endpoint has no separate IllegalArgumentException branch, so every exception,
            // including a bad argument, is reported as a 500.
            log.error("pullData fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("抽数异常: %s", "ReconApiHelper_0", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 查询有效组织对
     */
    @ApiPostMapping("/queryOrgPairs")
    public CustomApiResult<String> queryOrgPairs(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔（可选）", required = false) String opOrgs,
            @ApiParam(value = "会计期间名称或编码（可选）", required = false) String period,
            @ApiParam(value = "对账方案名称或编码（可选）", required = false) String scheme,
            @ApiParam(value = "币别名称或编码（可选）", required = false) String currency) {
        try {
            // This uses a different resolver call from the other reconciliation endpoints. It
            // receives the optional values exactly as given, which may be null.
            Map<String, Object> params = ReconParamResolver.resolveOrgPairParams(orgs, opOrgs, period, scheme, currency);
            return toApiResult(new OrgPairQueryApiService().queryOrgPairs(params));
        } catch (IllegalArgumentException e) {
            // The resolver's message is passed to the caller unchanged and is not logged.
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("queryOrgPairs fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询有效组织对异常: %s", "ReconApiHelper_1", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 一键稽核：以无差异模式执行
     */
    @ApiPostMapping("/runNoDiffAudit")
    public CustomApiResult<String> runNoDiffAudit(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        try {
            // runNoDiffAudit, queryUnmatched, cancelReconciliation and executeReconciliation all
            // build their parameters with this same resolver call from the same five inputs.
            Map<String, Object> params = ReconParamResolver.resolveReconParams(orgs, opOrgs, period, scheme, currency);
            return toApiResult(new NoDiffAuditApiService().runNoDiffAudit(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("runNoDiffAudit fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("无差异勾稽异常: %s", "ReconApiHelper_11", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 该接口已废弃，请使用 runNoDiffAudit 替代。
     */
    @ApiPostMapping("/runStandardReconciliation")
    public CustomApiResult<String> runStandardReconciliation(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        // Returns 410 at once without reading its parameters or calling any service.
        return CustomApiResult.fail(
                "410",
                ResManager.loadKDString("该接口已废弃，请使用 runNoDiffAudit 替代", "ReconApiHelper_40",
                        "fi-ict-business", new Object[0]));
    }

    /**
     * 查询未对账数据并上传附件
     */
    @ApiPostMapping("/queryUnmatched")
    public CustomApiResult<String> queryUnmatched(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(orgs, opOrgs, period, scheme, currency);
            // The service queries and uploads in one call. According to the downloadAttachment
            // parameter description, its result carries the attachmentIdA/B values that
            // downloadAttachment accepts.
            return toApiResult(new ReconQueryApiService().queryAndUpload(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("queryUnmatched fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询未对账数据异常: %s", "ReconApiHelper_3", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 根据附件ID下载附件文本
     */
    @ApiPostMapping("/downloadAttachment")
    public CustomApiResult<String> downloadAttachment(
            @ApiParam(value = "附件ID（来自 query_unmatched 返回的 attachmentIdA/B）", required = true) String attachmentId) {
        try {
            // The id goes to the service without any check here. Any exception the service throws
            // therefore ends up as a 500, never a 400.
            return toApiResult(new ReconDownloadApiService().downloadAsText(attachmentId));
        } catch (Exception e) {
            log.error("downloadAttachment fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("附件下载异常: %s", "ReconApiHelper_6", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 取消勾稽
     */
    @ApiPostMapping("/cancelReconciliation")
    public CustomApiResult<String> cancelReconciliation(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(orgs, opOrgs, period, scheme, currency);
            return toApiResult(new CancelCheckApiService().cancelReconciliation(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("cancelReconciliation fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("取消勾稽异常: %s", "ReconApiHelper_7", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 对账回写
     */
    @ApiPostMapping("/executeReconciliation")
    public CustomApiResult<String> executeReconciliation(
            @ApiParam(value = "本方组织名称或编码，逗号分隔", required = true) String orgs,
            @ApiParam(value = "对方组织名称或编码，逗号分隔", required = true) String opOrgs,
            @ApiParam(value = "会计期间名称或编码", required = true) String period,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme,
            @ApiParam(value = "币别名称或编码", required = true) String currency,
            @ApiParam(value = "匹配组JSON数组", required = true) String matchedGroups) {
        try {
            Map<String, Object> params = ReconParamResolver.resolveReconParams(orgs, opOrgs, period, scheme, currency);
            // The JSON is parsed only after the names resolve, so a bad name is reported before a
            // malformed array. The parsed array is added to the map the resolver returned, which
            // means that map must accept new entries.
            params.put("matchedGroups", JSON.parseArray(matchedGroups));
            return toApiResult(new ReconExecuteApiService().executeReconciliation(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("executeReconciliation fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("对账回写异常: %s", "ReconApiHelper_4", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 查询对账方案详细信息
     */
    @ApiPostMapping("/querySchemeInfo")
    public CustomApiResult<String> querySchemeInfo(
            @ApiParam(value = "组织名称或编码", required = true) String orgs,
            @ApiParam(value = "对账方案名称或编码", required = true) String scheme) {
        try {
            // Both lookups run before either check, so when the organizations and the scheme are
            // both wrong, only the organization message is returned. For example, "A,B" is split
            // into two names, and the list holds whatever ids resolveOrgs finds for them.
            List<Long> orgIds = ReconParamResolver.resolveOrgs(ReconParamResolver.splitNames(orgs));
            // The scheme is looked up in ict_verifyscheme using the number and name fields. A null
            // result means nothing matched.
            Long schemeId = ReconParamResolver.resolveIdentifier("ict_verifyscheme", "number", "name", scheme);
            // This check only catches an empty list. Any non-empty result from resolveOrgs
            // proceeds with whatever ids it contains.
            if (orgIds.isEmpty()) {
                return CustomApiResult.fail("400",
                        String.format(ResManager.loadKDString("未找到匹配的组织: %s", "ReconApiHelper_20", "fi-ict-business", new Object[0]), orgs));
            }
            if (schemeId == null) {
                return CustomApiResult.fail("400",
                        String.format(ResManager.loadKDString("未找到匹配的对账方案: %s", "ReconApiHelper_21", "fi-ict-business", new Object[0]), scheme));
            }
            // Unlike the other reconciliation endpoints, this map is built here and holds resolved
            // ids rather than names.
            Map<String, Object> params = new HashMap<>();
            params.put("orgIds", orgIds);
            params.put("schemeId", schemeId);
            return toApiResult(new SchemeQueryApiService().querySchemeInfo(params));
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("querySchemeInfo fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询对账方案异常: %s", "ReconApiHelper_22", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 查询全量对账方案列表
     */
    @ApiPostMapping("/querySchemes")
    public CustomApiResult<String> querySchemes() {
        try {
            // Takes no input, so the only failure path is a thrown exception reported as a 500.
            return toApiResult(new SchemeQueryApiService().queryAllSchemes());
        } catch (Exception e) {
            log.error("querySchemes fail: " + e.getMessage(), e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询对账方案列表异常: %s", "ReconApiHelper_31", "fi-ict-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 将 Service 返回的 Map 转换成 CustomApiResult&lt;String&gt;
     */
    private CustomApiResult<String> toApiResult(Map<String, Object> result) {
        // Only an actual Boolean true counts as success. A missing key, null, Boolean.FALSE or the
        // string "true" all take the failure branch.
        boolean success = Boolean.TRUE.equals(result.get("success"));
        // The whole map is serialized but used only on success. The failure branch returns just a
        // message, and every other entry of the map is dropped.
        String resultJson = JSON.toJSONString(result);
        if (success) {
            return CustomApiResult.success(resultJson);
        } else {
            // A message that is not a String throws ClassCastException here. Because toApiResult
            // runs inside each caller's try block, that becomes a 500.
            String message = (String) result.get("message");
            if (message == null || message.isEmpty()) {
                Object errorsObj = result.get("errors");
                // The errors list is consulted only when message is null or empty. For example,
                // errors ["a", "b"] with no message yields "a; b".
                if (errorsObj instanceof List && !((List<?>) errorsObj).isEmpty()) {
                    message = String.join("; ", (List<String>) errorsObj);
                } else {
                    // This localized fallback is used when neither a message nor a non-empty
                    // errors list is present.
                    message = ResManager.loadKDString("操作失败", "ReconApiHelper_5", "fi-ict-business", new Object[0]);
                }
            }
            // Every failure reported by a service maps to 400 whatever its cause. Only exceptions
            // thrown on the way produce a 500.
            return CustomApiResult.fail("400", message);
        }
    }
}
