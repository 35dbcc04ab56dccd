package kd.ssc.smartcs.util;

import java.util.Arrays;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.smartcs.dto.ExcpDto;

/**
 * Writes a failed synchronisation with the AI service to the exception log. The error state is the
 * code of a KDException (an ExcpStateEnum value); other exceptions leave it empty.
 */
public class ExceptionHandler {

    private static final Log log = LogFactory.getLog(ExceptionHandler.class);

    public static void saveErrLog(String entityNum, Object dataId, Exception e) {
        // Logged first, so the error is kept in the log even if the save below fails.
        log.error(e);
        ExcpDto dto = new ExcpDto();
        dto.setEntityNum(entityNum);
        // A null id is stored as the text "null".
        dto.setDataId(dataId + "");
        // Other exceptions, or a KDException without an error code, leave the error state null.
        if (e instanceof KDException && ((KDException) e).getErrorCode() != null) {
            dto.setErrorState(((KDException) e).getErrorCode().getCode());
        }
        dto.setErrorInfo(e.getMessage());
        dto.setErrorStack(Arrays.toString(e.getStackTrace()));
        dto.save2DB();
    }
}
