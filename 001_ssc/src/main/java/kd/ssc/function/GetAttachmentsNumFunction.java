/*
 * Formula function GetAttachmentsNum takes a form number, a bill id and an attachment field key.
 * It checks that the form exists in metadata and returns how many attachments the attachment
 * service lists for that bill and field. The expression context is not used, so getInstance just
 * creates a fresh object that holds no state.
 */
package kd.ssc.function;

import java.util.List;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.utils.FunctionParamCheckUtil;

/**
 * Gets the number of attachments
 */
public class GetAttachmentsNumFunction implements BOSUDFunction {

    private static final Log log = LogFactory.getLog(GetAttachmentsNumFunction.class);

    public GetAttachmentsNumFunction() {
    }

    public GetAttachmentsNumFunction(ExpressionContext expressionContext) {
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expressionContext) {
        return new GetAttachmentsNumFunction(expressionContext);
    }

    @Override
    public String getName() {
        return "GetAttachmentsNum";
    }


    /**
     * 获取附件数量
     * 需要3个参数
     *
     * @param objects
     * obj0 单据标识
     * obj1 单据ID
     * obj2 标签Key
     * @return 附件数量
     */
    @Override
    public Object call(Object... objects) {
        // A failed argument check yields null rather than 0.
        if (!FunctionParamCheckUtil.checkParam(objects)) {
            return null;
        }
        String entityName = objects[0].toString();
        // The bill id has to parse as a long; text such as "12a" throws NumberFormatException out
        // of the call.
        long billId = Long.parseLong(objects[1].toString());
        String fieldKey = objects[2].toString();
        // The looked-up id only proves that the form exists; the attachment query itself uses the
        // form number.
        String entityId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
        if (StringUtils.isBlank(entityId)) {
            log.warn("No metadata exists:{}", entityName);
            return null;
        }
        // Tries to get the attachment
        List<Map<String, Object>> attachList = AttachmentServiceHelper.getAttachments(entityName, billId, fieldKey);
        // A null list counts as zero attachments.
        if (attachList != null) {
            return attachList.size();
        }
        return 0;
    }
}
