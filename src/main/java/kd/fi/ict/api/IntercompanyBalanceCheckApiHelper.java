/*
 * Exposes three POST endpoints that reconcile or list intercompany balances between accounting
 * organizations. Each endpoint follows the same path. It checks the required inputs and resolves
 * organization and book type names or codes to IDs through ReconParamResolver. It then loads the
 * accounting book and resolves the period within that book's period type. Next it picks the
 * account table ID and passes everything to a new IntercompanyBalanceCheckServiceImpl. Invalid
 * input and unknown names surface as IllegalArgumentException and become "400" results, while any
 * other exception becomes "500". Calls share no state apart from the logger.
 */
package kd.fi.ict.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.api.ReconParamResolver;
import kd.fi.ict.mservice.IntercompanyBalanceCheckServiceImpl;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

/**
 * 内部往来余额对账接口（按名称查询，自动化）
 * <p>
 * POST /intercompanyCheck         一对一对账
 * POST /intercompanyCheckAuto     自动发现对手方对账
 */
@ApiController(value = "ict", desc = "内部往来余额对账")
public class IntercompanyBalanceCheckApiHelper {

    /**
     * Used only in the catch blocks: parameter failures are logged as warnings without a stack
     * trace, and other failures are logged as errors with the exception attached.
     */
    private static final Log LOG = LogFactory.getLog(IntercompanyBalanceCheckApiHelper.class);

    /**
     * 内部往来余额对账（一对一）
     * <p>
     * 请求示例：
     * POST /intercompanyCheck
     * {
     *   "selfOrgName": "某某公司",
     *   "counterOrgName": "某某关联公司",
     *   "bookTypeName": "标准账簿",
     *   "periodName": "2023年12月",
     *   "accountNumbers": ["1122", "2202"],
     *   "tolerances": ["A,B,200"]
     * }
     */
    @ApiPostMapping("/intercompanyCheck")
    public CustomApiResult<List<Map<String, Object>>> intercompanyCheck(
            @ApiParam(value = "本方核算组织名称或编码", required = true, example = "\"某某公司\"") String selfOrgName,
            @ApiParam(value = "对方核算组织名称或编码", required = true, example = "\"某某关联公司\"") String counterOrgName,
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "对账科目编码列表", required = true, example = "[\"1122\",\"2202\"]") List<String> accountNumbers,
            @ApiParam(value = "容差设置，格式：组织A,组织B,容差金额，组织AB不分顺序", example = "[\"A,B,200\"]") List<String> tolerances) {

        // Everything sits inside the try so that IllegalArgumentException thrown by the validation
        // and lookup helpers is turned into a "400" result instead of escaping the endpoint.
        try {
            // 入参校验
            validateParamsWithCounter(selfOrgName, counterOrgName, bookTypeName, periodName, accountNumbers);

            // 名称转ID
            long orgId = queryOrgIdByName(selfOrgName);
            // The counterpart is resolved before the book is queried, so an unknown counterpart
            // name fails with "400" before any book lookup happens.
            long counterOrgId = queryOrgIdByName(counterOrgName);
            long bookTypeId = queryBookTypeIdByName(bookTypeName);

            // 查询核算账簿
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            // A null book means the organization has no book of that type. This returns "400"
            // directly instead of throwing, so nothing is logged for this case.
            if (bookInfo == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("账簿为空，请检查核算组织和账簿类型是否正确。", "IntercompanyBalanceCheckApiHelper_0", "fi-ict-webapi", new Object[0]));
            }

            // 查询期间
            DynamicObject periodDyn = queryPeriodByName(bookInfo.getPeriodTypeId(), periodName);
            // The period is looked up within the book's period type, so a period name that exists
            // only under another period type yields null here.
            if (periodDyn == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("期间为空，请检查期间名称是否正确。", "IntercompanyBalanceCheckApiHelper_1", "fi-ict-webapi", new Object[0]));
            }
            // The ID is needed only for the account table lookup below; the service receives the
            // whole period object.
            long periodId = periodDyn.getLong("id");

            // 获取当前期间账表ID
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            // A result of 0 is read as "no table for this period", and the book's own table is
            // used instead. For example, if the period lookup gives 0 and the book's table ID is
            // 1001, then 1001 is passed on.
            if (accountTableId == 0) {
                accountTableId = bookInfo.getAccountTableId();
            }

            // 调用对账服务
            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();
            // Tolerances are optional and are forwarded exactly as received, possibly null; their
            // "A,B,200" strings are not parsed or checked here.
            List<Map<String, Object>> result = checkService.check(
                    orgId, counterOrgId, bookTypeId, periodDyn,
                    accountTableId, accountNumbers, tolerances);

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            // Only the message is logged; the same message is returned as the "400" error text.
            LOG.warn(ResManager.loadKDString("内部往来余额对账参数校验失败", "IntercompanyBalanceCheckApiHelper_2", "fi-ict-webapi", new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged with its stack trace, and the raw exception message,
            // which may be null, becomes the "500" error text.
            LOG.error(ResManager.loadKDString("内部往来余额对账接口异常", "IntercompanyBalanceCheckApiHelper_3", "fi-ict-webapi", new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 内部往来余额对账（自动发现对手方）
     * <p>
     * 请求示例：
     * POST /intercompanyCheckAuto
     * {
     *   "selfOrgName": "某某公司",
     *   "bookTypeName": "标准账簿",
     *   "periodName": "2023年12月",
     *   "accountNumbers": ["1122", "2202"],
     *   "tolerances": ["A,B,200"]
     * }
     */
    @ApiPostMapping("/intercompanyCheckAuto")
    public CustomApiResult<List<Map<String, Object>>> intercompanyCheckAuto(
            @ApiParam(value = "本方核算组织名称或编码", required = true, example = "\"某某公司\"") String selfOrgName,
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "对账科目编码列表", required = true, example = "[\"1122\",\"2202\"]") List<String> accountNumbers,
            @ApiParam(value = "容差设置，格式：组织A,组织B,容差金额，组织AB不分顺序", example = "[\"A,B,200\"]") List<String> tolerances) {

        // Same flow as intercompanyCheck, except that no counterpart is validated or resolved; the
        // service is asked to work out the counterparts itself.
        try {
            // The basic check suffices because this endpoint takes no counterpart parameter.
            validateParamsBasic(selfOrgName, bookTypeName, periodName, accountNumbers);

            long orgId = queryOrgIdByName(selfOrgName);
            long bookTypeId = queryBookTypeIdByName(bookTypeName);

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("账簿为空，请检查核算组织和账簿类型是否正确。", "IntercompanyBalanceCheckApiHelper_0", "fi-ict-webapi", new Object[0]));
            }

            DynamicObject periodDyn = queryPeriodByName(bookInfo.getPeriodTypeId(), periodName);
            if (periodDyn == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("期间为空，请检查期间名称是否正确。", "IntercompanyBalanceCheckApiHelper_1", "fi-ict-webapi", new Object[0]));
            }
            long periodId = periodDyn.getLong("id");

            // A result of 0 again falls back to the book's default account table.
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (accountTableId == 0) {
                accountTableId = bookInfo.getAccountTableId();
            }

            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();
            // Unlike check, this call receives no counterpart ID.
            List<Map<String, Object>> result = checkService.checkAuto(
                    orgId, bookTypeId, periodDyn, accountTableId, accountNumbers, tolerances);

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            LOG.warn(ResManager.loadKDString("内部往来余额对账参数校验失败", "IntercompanyBalanceCheckApiHelper_2", "fi-ict-webapi", new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            LOG.error(ResManager.loadKDString("内部往来余额对账接口异常", "IntercompanyBalanceCheckApiHelper_3", "fi-ict-webapi", new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 内部往来余额明细查询接口
     * <p>
     * 请求示例：
     * POST /intercompanyBalanceDetail
     * {
     *   "selfOrgName": "某某公司",
     *   "counterOrgName": "某某关联公司",  // 可选，不传则自动发现所有
     *   "bookTypeName": "标准账簿",
     *   "periodName": "2023年12月",
     *   "accountNumbers": ["2201", "2202"]
     * }
     */
    @ApiPostMapping("/intercompanyBalanceDetail")
    public CustomApiResult<List<Map<String, Object>>> intercompanyBalanceDetail(
            @ApiParam(value = "本方核算组织名称或编码", required = true, example = "\"某某公司\"") String selfOrgName,
            @ApiParam(value = "对方核算组织名称或编码，不传则自动发现所有对手方", example = "\"某某关联公司\"") String counterOrgName,
            @ApiParam(value = "账簿类型名称或编码", required = true, example = "\"标准账簿\"") String bookTypeName,
            @ApiParam(value = "期间名称或编码", required = true, example = "\"2023年12月\"") String periodName,
            @ApiParam(value = "查询科目编码列表", required = true, example = "[\"2201\",\"2202\"]") List<String> accountNumbers) {

        try {
            // The counterpart is optional here, so only the basic checks run and counterOrgName is
            // not validated.
            validateParamsBasic(selfOrgName, bookTypeName, periodName, accountNumbers);

            long orgId = queryOrgIdByName(selfOrgName);
            long bookTypeId = queryBookTypeIdByName(bookTypeName);

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("账簿为空，请检查核算组织和账簿类型是否正确。", "IntercompanyBalanceCheckApiHelper_0", "fi-ict-webapi", new Object[0]));
            }

            DynamicObject periodDyn = queryPeriodByName(bookInfo.getPeriodTypeId(), periodName);
            if (periodDyn == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("期间为空，请检查期间名称是否正确。", "IntercompanyBalanceCheckApiHelper_1", "fi-ict-webapi", new Object[0]));
            }
            long periodId = periodDyn.getLong("id");

            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (accountTableId == 0) {
                accountTableId = bookInfo.getAccountTableId();
            }

            IntercompanyBalanceCheckService checkService = new IntercompanyBalanceCheckServiceImpl();

            List<Map<String, Object>> result;
            // Only null or an empty string selects the automatic path. A whitespace-only value is
            // not empty, so it goes through name resolution like any other name.
            if (counterOrgName != null && !counterOrgName.isEmpty()) {
                // The counterpart is resolved only at this point, after the book and period
                // checks. An unknown counterpart name is therefore reported only when the book and
                // period were found.
                long counterOrgId = queryOrgIdByName(counterOrgName);
                result = checkService.queryBalanceDetail(
                        orgId, counterOrgId, bookTypeId, periodDyn, accountTableId, accountNumbers);
            } else {
                result = checkService.queryBalanceDetailAuto(
                        orgId, bookTypeId, periodDyn, accountTableId, accountNumbers);
            }

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            // The detail endpoint uses its own message keys (_11, _12), so its log entries can be
            // told apart from the reconciliation endpoints.
            LOG.warn(ResManager.loadKDString("内部往来余额明细查询参数校验失败", "IntercompanyBalanceCheckApiHelper_11", "fi-ict-webapi", new Object[0]) + ": " + e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            LOG.error(ResManager.loadKDString("内部往来余额明细查询接口异常", "IntercompanyBalanceCheckApiHelper_12", "fi-ict-webapi", new Object[0]) + ": " + e.getMessage(), e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    // ==================== 私有校验方法 ====================

    private void validateParamsWithCounter(String selfOrgName, String counterOrgName,
                                            String bookTypeName, String periodName,
                                            List<String> accountNumbers) {
        // Basic checks run first, so a missing self organization, book type, period or account
        // list is reported before a missing counterpart.
        validateParamsBasic(selfOrgName, bookTypeName, periodName, accountNumbers);
        if (counterOrgName == null || counterOrgName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("对方核算组织名称不能为空", "IntercompanyBalanceCheckApiHelper_7", "fi-ict-webapi", new Object[0]));
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws, so the caller sees only one
     * message. Only null or empty values are rejected: whitespace-only strings pass, and the
     * account list's elements are not inspected.
     */
    private void validateParamsBasic(String selfOrgName, String bookTypeName,
                                      String periodName, List<String> accountNumbers) {
        if (selfOrgName == null || selfOrgName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("本方核算组织名称不能为空", "IntercompanyBalanceCheckApiHelper_4", "fi-ict-webapi", new Object[0]));
        }
        if (bookTypeName == null || bookTypeName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("账簿类型名称不能为空", "IntercompanyBalanceCheckApiHelper_5", "fi-ict-webapi", new Object[0]));
        }
        if (periodName == null || periodName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("期间名称不能为空", "IntercompanyBalanceCheckApiHelper_6", "fi-ict-webapi", new Object[0]));
        }
        // An empty list is rejected the same way as null, so the service always receives at least
        // one account number.
        if (accountNumbers == null || accountNumbers.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("对账科目编码列表不能为空", "IntercompanyBalanceCheckApiHelper_8", "fi-ict-webapi", new Object[0]));
        }
    }

    // ==================== 名称转ID工具方法 ====================

    /**
     * 根据核算组织名称或编码查询组织ID（使用ReconParamResolver）
     */
    private long queryOrgIdByName(String orgName) {
        // Resolves against the "bos_org" entity using its "number" and "name" fields. A null
        // result means nothing matched and becomes an IllegalArgumentException carrying the input
        // name, which the endpoints map to "400".
        Long orgId = ReconParamResolver.resolveIdentifier("bos_org", "number", "name", orgName);
        if (orgId == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("核算组织\"%1$s\"不存在，请检查。", "IntercompanyBalanceCheckApiHelper_9", "fi-ict-webapi", new Object[]{orgName}));
        }
        // Unboxing is safe here because null was rejected above.
        return orgId;
    }

    /**
     * 根据账簿类型名称或编码查询账簿类型ID（使用ReconParamResolver）
     */
    private long queryBookTypeIdByName(String bookTypeName) {
        // Same pattern as the organization lookup, applied to the "bd_accountbookstype" entity.
        Long bookTypeId = ReconParamResolver.resolveIdentifier("bd_accountbookstype", "number", "name", bookTypeName);
        if (bookTypeId == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("账簿类型\"%1$s\"不存在，请检查。", "IntercompanyBalanceCheckApiHelper_10", "fi-ict-webapi", new Object[]{bookTypeName}));
        }
        return bookTypeId;
    }

    /**
     * 根据期间名称或编码查询期间（使用ReconParamResolver）
     */
    private DynamicObject queryPeriodByName(long periodTypeId, String periodName) {
        // Unlike the two lookups above, this returns null instead of throwing when no period
        // matches. The endpoints check for null themselves and return "400" with the period
        // message.
        return ReconParamResolver.resolvePeriodDyn(periodName, periodTypeId);
    }

}
