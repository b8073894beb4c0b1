/*
 * Runs one privacy task on a worker thread in a fixed order. It switches the request context to
 * the task's tenant and account when they differ, syncs the sharding configuration for the
 * business and privacy tables, then calls start, check, execute and complete in turn. Any
 * Throwable from these steps is logged with the task's settings and passed to fail, and in every
 * case the "ISTDATAMIGRATING" entry of the encryption service cache is cleared.
 */
package kd.bos.privacy.task;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.xdb.mservice.ShardingMetadataService;

public class TaskExecute implements Runnable
{
    private static final Log logger = LogFactory.getLog(TaskExecute.class);

    private BaseTask task;

    public TaskExecute(BaseTask task)
    {
        this.task = task;
    }

    public BaseTask getTask()
    {
        return task;
    }

    public void setTask(BaseTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        try
        {
            // A batch context is created only when the account or tenant differ, ignoring case;
            // otherwise the current context is reused.
            if (!RequestContext.get().getAccountId().equalsIgnoreCase(task.getAccountId())
                || !RequestContext.get().getTenantId().equalsIgnoreCase(task.getTenantId()))
            {
                RequestContextCreator.createBatch(task.getTenantId(), task.getAccountId(), "0");
            }
            ShardingMetadataService.getInstance().syncPrivacyXDBConfig(task.getTableName(), task.getPyTableName());
            task.start();
            logger.info("privacy task start success!taskId:" + task.getTaskId() +
                        ",FieldName:" + task.getFieldName() + ",TableName:" + task.getTableName() );
            // An exception from check skips execute and complete and goes straight to fail.
            task.check();
            logger.debug("privacy task check success!taskId:" + task.getTaskId() +
                    ",FieldName:" + task.getFieldName() + ",TableName:" + task.getTableName() );
            Thread.sleep(1000);
            try{
                logger.debug("privacy task lockTable success!taskId:" + task.getTaskId() +
                        ",FieldName:" + task.getFieldName() + ",TableName:" + task.getTableName() );
                task.execute();
                logger.debug("privacy task execute success!taskId:" + task.getTaskId() +
                        ",FieldName:" + task.getFieldName() + ",TableName:" + task.getTableName() );
            }finally {

                logger.info("privacy task unLockTable success!taskId:" + task.getTaskId() +
                        ",FieldName:" + task.getFieldName() + ",TableName:" + task.getTableName() );
            }
            // complete is reached only when execute returns normally; the inner finally only logs.
            task.complete();
            logger.debug("privacy task complete success!taskId:" + task.getTaskId() +
                    ",FieldName:" + task.getFieldName() + ",TableName:" + task.getTableName() );
        }
        catch (Throwable e)
        {
            logger.error("DispatchTaskService run error :" + task.buildErrorInfo(e, true) +
                            "TableName:" + task.getTableName() + "FieldName:"+task.getFieldName()+ "DbRouter:"+task.getDbRouter() +
                            "PkName:" + task.getPkName() + "OrderBy:"+task.getOrderBy() + "taskType:" + task.getTaskType() +
                            "taskId:" + task.getTaskId()
            );
            // buildErrorInfo is called twice, with true for the log line and false for the text
            // handed to fail.
            task.fail(task.buildErrorInfo(e, false));
        }

        finally
        {

            // Inside a transaction the cache is cleared only once that transaction ends, whether
            // committed or rolled back; outside one it is cleared at once.
            if(TX.inTX()) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        /** 事务结束后主动清除配置缓存 */
                        PrivacyDataCenterManager.getEncryptService().clearCache(PrivacyEncryptService.CACHE_TYPE_ISDATAMIGRATING);
                    }
                });
            }else {
                PrivacyDataCenterManager.getEncryptService().clearCache(PrivacyEncryptService.CACHE_TYPE_ISDATAMIGRATING);
            }

        }
    }
}
