// Stand-in for the host platform's class: runs an operation on many rows in batches (only its name is used here, for a logger).
package kd.bos.entity.operate;

public class OpBatchExecuter {
}
