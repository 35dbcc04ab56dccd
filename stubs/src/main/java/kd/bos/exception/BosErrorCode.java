// Stand-in for the host platform's class: the platform's error codes; each message is its first argument.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode expressionParseFailed = new ErrorCode("bos.expressionParseFailed", "%s");
    public static final ErrorCode entityMetaDataNotExist = new ErrorCode("bos.entityMetaDataNotExist", "%s");
}
