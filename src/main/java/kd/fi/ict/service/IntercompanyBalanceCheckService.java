package kd.fi.ict.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 内部往来余额对账服务
 */
public interface IntercompanyBalanceCheckService {

    /**
     * 本方与对方一对一对账
     */
    List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId, DynamicObject period,
                                    long accountTableId, List<String> accountNumbers, List<String> tolerances);

    /**
     * 按本方余额中的对方组织逐一对账
     */
    List<Map<String, Object>> checkAuto(long orgId, long bookTypeId, DynamicObject period, long accountTableId,
                                        List<String> accountNumbers, List<String> tolerances);

    /**
     * 本方对指定对方的余额明细
     */
    List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId, DynamicObject period,
                                                 long accountTableId, List<String> accountNumbers);

    /**
     * 本方对所有对方的余额明细
     */
    List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId, DynamicObject period,
                                                     long accountTableId, List<String> accountNumbers);
}
