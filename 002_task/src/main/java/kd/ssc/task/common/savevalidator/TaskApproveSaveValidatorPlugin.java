/*
 * Form plugin that checks the bill in an embedded sub-view when the save, submit or
 * submit-and-next button is clicked. The sub-view is found through a "pageID" value in the page
 * cache. Its data is checked only when the bill is one of four expense or loan entities, or
 * inherits from one. Each entry's current row count is compared with a starting count cached under
 * "ssc_er_bill_" plus the entry name, and an entry that had rows but now has none fails. On
 * failure, the database copy and the in-memory copy of the bill are both written to the log, and a
 * KDBizException is thrown from beforeClick.
 */
package kd.ssc.task.common.savevalidator;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * description:
 * 费用报销相关单据，在保存的时候进行保存单据分录的数据行数进行校验
 */
public class TaskApproveSaveValidatorPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskApproveSaveValidatorPlugin.class);

    /**
     * Prefix of the page-cache keys that hold each entry's initial row count. This class only
     * reads those keys; it never writes them.
     */
    private static final String PREFIX = "ssc_er_bill_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must stay in step with btnList in beforeClick, or a listened button would not
        // be checked.
        this.addClickListeners("save", "submit", "submitandnext");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        List<String> btnList = Arrays.asList(new String[]{"save", "submit", "submitandnext"});
        if (btnList.contains(ctrlKey)) {
            DynamicObject billdata = getSubViewBilldata();
            if (billdata != null) {
                saveValidator(getPageCache(), billdata);
            }
        }
    }

    /**
     * Returns null when the page cache has no pageID, and beforeClick then skips validation
     * entirely.
     */
    private DynamicObject getSubViewBilldata() {
        String pageID = this.getPageCache().get("pageID");
        DynamicObject billData = null;
        if (StringUtils.isNotEmpty(pageID)) {
            IFormView subView = this.getView().getViewNoPlugin(pageID);
            billData = subView.getModel().getDataEntity(true);
        } else {
            log.info("subPageID is empty");
        }
        return billData;
    }

    private void saveValidator(IPageCache pageCache, DynamicObject dataEntity) {
        String billEntityName = dataEntity.getDataEntityType().getName();
        // The full entity metadata is loaded so that isInheritErBill can read the inherit path
        // when the name itself is not in the set.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityName);

        Set<String> erBillEntitySet = new HashSet<>(Arrays.asList("er_tripreimbursebill",
                "er_dailyreimbursebill", "er_publicreimbursebill", "er_dailyloanbill"));

        // 校验保存的数据，操作的实体是否满足校验条件
        if (erBillEntitySet.contains(billEntityName) || isInheritErBill(erBillEntitySet, entityType)) {
            String resultStr = validateEntryRowCount(pageCache, dataEntity);
            if (StringUtils.isNotBlank(resultStr)) {
                // The saved version is reloaded by primary key only for logging, so that the
                // stored entries can be compared with the emptied ones in the log.
                DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), billEntityName);
                log.warn("开始打印单据实体原始数据（来源DB）");
                printLog(sourceDataEntity);
                log.warn("单据实体原始数据打印结束");
                log.warn("开始打印当前单据实体数据");
                printLog(dataEntity);
                log.warn("当前单据实体数据打印结束");
                throw new KDBizException(resultStr);
            }
        } else {
            log.info("saveValidator() end. billEntityName = " + billEntityName);
        }

    }

    /**
     * 判断当前操作的实体是否继承特定的实体
     *
     * @param erBillEntityList 实体集合
     * @param entityType       当前实体
     * @return isInheritErBill
     */
    private boolean isInheritErBill(Set<String> erBillEntityList, MainEntityType entityType) {
        // 判断单据是否继承自费用报销相关的实体
        String inheritPath = entityType.getInheritPath();
        // eg:5d84ce6714b71c07,fb903e9a0000002e,cf012394000000b3,dcbf2d8200000034,dc057bc000000000,
        String[] inheritEntities = inheritPath.split(",");

        // Each comma-separated ancestor id is turned into an entity number with one MetadataDao
        // lookup. The loop returns at the first ancestor found in the set, so a bill inheriting
        // from er_dailyloanbill passes.
        for (int i = 0, len = inheritEntities.length; i < len; i++) {
            String inheritEntityId = inheritEntities[i];
            // 需要转换为实体标识
            String inheritEntityNum = MetadataDao.getEntityNumberById(inheritEntityId);
            if (erBillEntityList.contains(inheritEntityNum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单据保存的时候，对分录数据校验：校验分录数据删除的行数
     */
    private String validateEntryRowCount(IPageCache pageCache, DynamicObject dataEntity) {
        StringBuilder sb = new StringBuilder();
        List<ICollectionProperty> collectionProperties
                = dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(true);
        for (ICollectionProperty collProperty : collectionProperties) {
            // Only entry properties are checked; other collection properties are skipped.
            if (collProperty instanceof EntryProp) {
                String entryName = collProperty.getName();
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryName);
                int nowRowCount = entry.size();
                String cacheRowCount = pageCache.get(PREFIX + entryName);
                // An entry fails only when a positive count was cached and no rows remain. For
                // example, a cached "3" with 0 rows now adds a message, while 3 going to 1 passes.
                // Entries with no cached value are not checked, and a non-numeric cached value
                // makes parseInt throw.
                if (StringUtils.isNotBlank(cacheRowCount)
                        && Integer.parseInt(cacheRowCount) > 0
                        && nowRowCount == 0) {
                    sb.append(String.format(ResManager.loadKDString("“%1$s”（%2$s）的初始行数：%3$s，当前行数：%4$d。",
                            "TaskApproveSaveValidatorPlugin_2", "ssc-task-formplugin"),
                            collProperty.getDisplayName(), entryName, cacheRowCount, nowRowCount));
                }
            }
        }
        // All failing entries are joined into one message. Returning null means the check passed,
        // which saveValidator tests with isNotBlank.
        if (sb.length() > 0) {
            return String.format(ResManager.loadKDString("单据分录数据行校验失败：“%s”。",
                    "TaskApproveSaveValidatorPlugin_0", "ssc-task-formplugin"),
                    sb);
        }
        return null;
    }

    /**
     * 单据数据实体以字符串的形式打印日志
     */
    private void printLog(DynamicObject billData) {
        // Complex properties are left out, while collections and entity state are included. The
        // binder also forces locale properties and multi-basedata properties into the output.
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeDataEntityState(true);
        option.setDataEntityBinder(new IDataEntityBinder() {
            @Override
            public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
                if (prop instanceof DynamicLocaleProperty) {
                    return true;
                }
                if (prop instanceof MulBasedataProp) {
                    return true;
                }
                return IDataEntityBinder.super.isSerializProperty(prop, option);
            }
        });
        String strBillData = DataEntitySerializer.serializerToString(billData, option);

        // 为了避免一次性打印时数据太大被截断，拆分成多条日志打印
        int len = strBillData.length();
        // The text is logged in 10000-character pieces. For example, a length of 25000 gives times
        // 2 and three pieces: 0–10000, 10000–20000 and 20000–25000. A length of exactly 20000 also
        // runs three times, and the last piece is empty.
        int times = len / 10000;
        for (int i = 0; i <= times; i++) {
            int end = (i + 1) * 10000;
            log.warn(String.format(ResManager.loadKDString("第%1$s段日志： %2$s",
                    "TaskApproveSaveValidatorPlugin_1", "ssc-task-formplugin"),
                    (i + 1), strBillData.substring(i * 10000, end > len ? len : end)));
        }
    }
}
