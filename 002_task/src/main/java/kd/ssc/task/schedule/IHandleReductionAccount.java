package kd.ssc.task.schedule;

import kd.sdk.annotation.SdkDeprecated;

/**
 * reduction account schedule 
 * <pre>
 * schedule need implement <code>saveReductionAccountBatch</code>
 * </pre>
 */
@SdkDeprecated
public interface IHandleReductionAccount {
    
    /**
     * to save reduction account batch
     */
    @SdkDeprecated
    void saveReductionAccountBatch();
    
}
