package kd.ssc.task.business.workbill.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.ssc.task.business.workbill.WorkBillConfigDTO;

/**
 * Deploys the bill form of a work bill in the extension application. The result map carries
 * "success", "message" on failure and, for a created form, its id as "formid".
 */
public class BillFormModelBuilder {

    private static final Log log = LogFactory.getLog(BillFormModelBuilder.class);

    /** The form the generated work bills extend. */
    private static final String PARENT_FORM = "ssc_workbill_tpl";

    private final WorkBillConfigDTO config;

    public BillFormModelBuilder(WorkBillConfigDTO config) {
        this.config = config;
    }

    /**
     * A new form takes the work bill's number; a number another form already has is refused.
     */
    public Map<String, Object> createBillFormModel() {
        // Room for success, message and formid.
        Map<String, Object> result = new HashMap<>(3);
        // The same check guards create and update in opposite senses: a taken number refuses a
        // create, and a missing one refuses an update.
        if (MetadataDao.checkNumber(config.getNumber())) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("表单标识“%s”已存在。",
                    "BillFormModelBuilder_0", "ssc-task-business"), config.getNumber()));
            return result;
        }
        // The form id is the work bill number, so the number is also returned as formid.
        MetadataDao.saveFormMeta(config.getNumber(), config.getName(), config.getBizAppId(), PARENT_FORM,
                config.getPanels());
        log.info("BillFormModelBuilder create form: " + config.getNumber());
        result.put("success", true);
        // updateBillFormModel finds the form by formId, so this id must be stored in the config
        // for later updates.
        result.put("formid", config.getNumber());
        return result;
    }

    /**
     * The form of config's form id is deployed again with the current name and panels.
     */
    public Map<String, Object> updateBillFormModel() {
        // An update result never carries formid, because the form id does not change.
        Map<String, Object> result = new HashMap<>(2);
        if (!MetadataDao.checkNumber(config.getFormId())) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("表单“%s”不存在。",
                    "BillFormModelBuilder_1", "ssc-task-business"), config.getFormId()));
            return result;
        }
        MetadataDao.saveFormMeta(config.getFormId(), config.getName(), config.getBizAppId(), PARENT_FORM,
                config.getPanels());
        result.put("success", true);
        return result;
    }
}
