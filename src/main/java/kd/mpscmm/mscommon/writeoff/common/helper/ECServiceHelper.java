package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description: ECServiceHelper 配置与注册帮助类 <br/>
 *
 */

public class ECServiceHelper {

    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    private static final String DB_ROUTE_KEY = "scm";

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param serviceName the service name
     * @param param the param
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
        Param param) throws KDException {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param);
    }

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param branchScenesCode the branch scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param serviceName the service name
     * @param businessInfo the business info
     * @param bizId the biz id
     * @param param the param
     * @throws Exception the exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
                               List<String> businessInfo, String bizId, Param param) throws Exception {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo, param, bizId, true);
    }

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param branchScenesCode the branch scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param serviceName the service name
     * @param businessInfo the business info
     * @param bizId the biz id
     * @param param the param
     * @param isAysnc the is aysnc
     * @throws Exception the exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
                               List<String> businessInfo, String bizId, Param param, boolean isAysnc) throws Exception {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo, param, bizId, isAysnc);
    }

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param dbRoute the db route
     * @param serviceName the service name
     * @param param the param
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute,
        String serviceName, Param param) throws KDException {
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, null, true);
    }

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param serviceName the service name
     * @param param the param
     * @param bizId the biz id
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
        Param param, String bizId) throws KDException {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param, bizId, true);
    }

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param dbRoute the db route
     * @param serviceName the service name
     * @param param the param
     * @param bizId the biz id
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute,
                               String serviceName, Param param, String bizId) throws KDException {
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, bizId, true);
    }


    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param cloudId    the cloud id
     * @param appId      the app id
     * @param dbRoute    the db route
     * @param serviceName the service name
     * @param businessInfo the business info
     * @param param       the param
     * @param bizId the biz id
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute,
                               String serviceName, List<String> businessInfo, Param param, String bizId) throws Exception {
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, businessInfo, param, bizId, true);
    }

    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param branchScenesCode the branch scenes code
     * @param cloudId the cloud id
     * @param appId the app id
     * @param dbRoute the db route
     * @param serviceName the service name
     * @param businessInfo the business info
     * @param param the param
     * @param bizId the biz id
     * @param isAysnc the is aysnc
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute,
        String serviceName, List<String> businessInfo, Param param, String bizId, boolean isAysnc) throws KDException {
        long start = System.currentTimeMillis();
        logger.info(String.format("执行ECServiceHelper开始[scenesCode【%s】，branchScenesCode【%s】，serviceName【%s】]", scenesCode,
            branchScenesCode, serviceName));
        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册。", "ECServiceHelper_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        if (KdtxRequestContext.get().isCommitted()) {
            logger.info("执行ECServiceHelper.execute.begin,xid:" + KdtxRequestContext.get().getXid());
            ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
        }

        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
        if (!CollectionUtils.isEmpty(businessInfo)) {
            ECGlobalSession.setBusinessType("ECServiceHelperExt");
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        ECGlobalSession.setAsync(isAysnc);
        long end = System.currentTimeMillis();
        logger.info(String.format("执行ECServiceHelper结束[scenesCode【%s】，branchScenesCode【%s】，serviceName【%s】],耗时%sms", scenesCode,
            branchScenesCode, serviceName, (end - start)));
    }


    /**
     * Execute.
     *
     * @param scenesCode the scenes code
     * @param cloudId    the cloud id
     * @param appId      the app id
     * @param dbRoute    the db route
     * @param serviceName the service name
     * @param param      the param
     * @param bizId      the biz id
     * @param isAysnc    the is aysnc
     * @throws KDException the kd exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute,
        String serviceName, Param param, String bizId, boolean isAysnc) throws KDException {
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, null, param, bizId, isAysnc);
    }
}
