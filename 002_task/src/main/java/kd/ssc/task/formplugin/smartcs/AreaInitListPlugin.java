/*
 * Seeds a fixed set of knowledge areas and their categories for one shared service center when the
 * init operation runs on the list. After any list operation it resolves the entity, its table
 * alias and the center id from the page cache. For the init key it checks that the center has no
 * records and that no seeded records exist under any center, then builds area and category objects
 * from an embedded JSON array. Areas are saved first, categories only if that succeeds, and a
 * failed area save triggers a delete of the built areas. The fields entityId, tableName and sscid
 * are shared state that each operation overwrites before use.
 */
package kd.ssc.task.formplugin.smartcs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class AreaInitListPlugin extends AbstractListPlugin {

    /**
     * Default entity key; afterDoOperation replaces it with the entity of the operation that ran,
     * and validate, executeInit and createAreaDynObj then use that value.
     */
    private String entityId = "som_knowledge_area";
    /**
     * Default table; afterDoOperation replaces it with the entity type's alias, and it is used
     * only as the key for generating area ids.
     */
    private String tableName = "t_tk_scs_area";
    /**
     * Starts as the root org id at construction, but afterDoOperation overwrites it with the
     * page-cached center id before any init work, or returns early if none is cached.
     */
    private long sscid = OrgUnitServiceHelper.getRootOrgId();

    /**
     * Turns off the new filter container style for this list's filter panel.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        // Takes the entity from the operation rather than the default, so metadata, queries and
        // saves all target the list the operation ran on.
        this.entityId = source.getEntityId();

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        this.tableName = entityType.getAlias();

        // The center id is read from the page cache under createOrg; when it is empty the error is
        // shown for any operation key and nothing else runs.
        String sscidStr = this.getPageCache().get("createOrg");
        if (StringUtils.isEmpty(sscidStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取共享中心异常，请联系管理员。",
                    "AreaInitListPlugin_2", "ssc-task-formplugin"));
            return;
        }
        // parseLong throws on a cached value that is not a plain long.
        this.sscid = Long.parseLong(sscidStr);

        String opKey = e.getOperateKey();
        // validate runs only for the init key, and the short-circuit means executeInit runs only
        // when validate returns true.
        if ("donothing_init".equals(opKey) && validate()) {
            this.executeInit(getDataJson());
        }
    }

    private boolean validate() {
        QFilter sscFil = new QFilter("createorg", "=", sscid);
        QFilter useSscFil = new QFilter("usessc.FBasedataId", "=", sscid);
        // Blocks init if any record was created by this center or lists it in its usessc
        // multi-select, so a rerun cannot seed the same center twice.
        boolean isHasData = QueryServiceHelper.exists(entityId, new QFilter[]{sscFil.or(useSscFil)});
        if (isHasData) {
            this.getView().showTipNotification(ResManager.loadKDString("当前共享中心下已存在数据，不允许初始化。",
                    "AreaInitListPlugin_0", "ssc-task-formplugin"));
            return false;
        }

        // This check has no org filter: a seeded record (datasource '1') under any center blocks
        // init, and the message names that record's creating center.
        QFilter dataSourceFil = new QFilter("datasource", "=", '1');       // 初始化数据
        DynamicObject dynObj = QueryServiceHelper.queryOne(entityId, "createorg.name", new QFilter[]{dataSourceFil});
        if (dynObj != null) {
            String info = String.format(ResManager.loadKDString("共享中心“%s”已存在初始化数据，请删除后重试。",
                    "AreaInitListPlugin_3", "ssc-task-formplugin"), dynObj.getString("createorg.name"));
            this.getView().showTipNotification(info);
            return false;
        }

        return true;
    }

    /**
     * 执行初始化
     *
     * @param dataJson        知识领域及其类目的json
     */
    protected void executeInit(String dataJson) {
        Map<String, Object> params = new HashMap<>(4 * 1);
        params.put("userid", RequestContext.get().getUserId());
        params.put("createtime", new Date());

        // One id is reserved per area up front, so areaIds[i] pairs with dataArr element i; with
        // the embedded data, size is 9.
        JSONArray dataArr = JSON.parseArray(dataJson);
        int size = dataArr.size();
        long[] areaIds = DB.genLongIds(tableName, size);

        List<DynamicObject> areaDynObjs = new ArrayList<>(9);
        List<DynamicObject> knowlSubjects = new ArrayList<>(9);

        for (int i = 0; i < size; i++) {
            // params is reused across passes: areaid is overwritten each time, and the categories
            // built in the same pass copy it into their area field, so they must be created inside
            // this loop right after their area.
            params.put("areaid", areaIds[i]);
            JSONObject area = (JSONObject) dataArr.get(i);
            DynamicObject areaDynObj = createAreaDynObj(area, params);
            areaDynObjs.add(areaDynObj);

            // Each embedded area has a subject array; with the embedded data the loop yields 96
            // categories in all.
            JSONArray subjects = area.getJSONArray("subject");
            subjects.forEach(subjectObj -> {
                DynamicObject knowlSubject = createKnowlSubject((JSONObject) subjectObj, params);
                knowlSubjects.add(knowlSubject);
            });
        }

        OperateOption operateOption = OperateOption.create();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Passes the form's app id to the area save as the appId variable.
        operateOption.setVariableValue("appId", appId);
        // Areas are saved before categories because each category refers to its area by the
        // pre-assigned id.
        OperationResult areaOpResult = OperationServiceHelper.executeOperate("save", entityId,
                areaDynObjs.toArray(new DynamicObject[areaDynObjs.size()]), operateOption);
        if (areaOpResult.isSuccess()) {
            // The category save runs with no option, and only after the area save reports success.
            OperationResult subjectOpResult = OperationServiceHelper.executeOperate("save", "som_knowledge_info",
                    knowlSubjects.toArray(new DynamicObject[areaDynObjs.size()]), null);
            // 成功后提示
            if (subjectOpResult.isSuccess()) {
                // Both branches refresh the center's use range of the area entity and reload the
                // list, since the areas are saved either way; only the message differs.
                BaseDataServiceHelper.refreshBaseDataUseRange(entityId, new ArrayList<>(Collections.singletonList(sscid)));
                ((IListView) this.getView()).refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("知识库初始化成功。",
                        "AreaInitListPlugin_1", "ssc-task-formplugin"));
            } else {
                BaseDataServiceHelper.refreshBaseDataUseRange(entityId, new ArrayList<>(Collections.singletonList(sscid)));
                ((IListView) this.getView()).refresh();
                this.getView().showOperationResult(subjectOpResult);
            }

        } else {
            // 失败了，删掉可能保存的数据
            OperationServiceHelper.executeOperate("delete", entityId, areaDynObjs.toArray(new DynamicObject[areaDynObjs.size()]), null);
            // Shows the area save result, which carries the failure details, after the delete of
            // the built areas.
            this.getView().showOperationResult(areaOpResult);
        }
    }

    /**
     * Builds one area with the pre-generated id, the loaded center org as creator org and fixed
     * status values; datasource '1' is what the second validate check looks for.
     */
    private DynamicObject createAreaDynObj(JSONObject area, Map<String, Object> params) {
        DynamicObject areaDynObj = BusinessDataServiceHelper.newDynamicObject(entityId);
        areaDynObj.set("id", params.get("areaid"));
        areaDynObj.set("name", area.getString("areaname"));
        areaDynObj.set("number", area.getString("areanumber"));
        areaDynObj.set("creator_id", params.get("userid"));
        // The org is loaded once per area, so nine loads for the embedded data.
        areaDynObj.set("createorg", BusinessDataServiceHelper.loadSingle(sscid, "bos_org"));
        areaDynObj.set("createtime", params.get("createtime"));
        areaDynObj.set("status", 'C');
        areaDynObj.set("enable", '1');
        areaDynObj.set("ctrlstrategy", '2');
        areaDynObj.set("datasource", '1');

        // 数据范围 - 共享中心
        DynamicObjectCollection usesscList = areaDynObj.getDynamicObjectCollection("usessc");
        DynamicObject usessc = usesscList.addNew();
        // The center becomes the single row of the usessc multi-select, which the first validate
        // check matches through FBasedataId.
        usessc.set("fbasedataid_id", sscid);

        // 角色管理
        DynamicObjectCollection roleList = areaDynObj.getDynamicObjectCollection("roles");
        DynamicObject role = roleList.addNew();
        // Adds one role row pointing at a fixed base data id.
        role.set("fbasedataid_id", "1MDO9B9H4ED+");
        return areaDynObj;
    }

    /**
     * Builds one category linked to the current area id; number and subjectnum both take the JSON
     * number, for example fybx_001.
     */
    private DynamicObject createKnowlSubject(JSONObject subject, Map<String, Object> params) {
        DynamicObject knowlSubject = BusinessDataServiceHelper.newDynamicObject("som_knowledge_info");
        knowlSubject.set("area", params.get("areaid"));
        knowlSubject.set("name", subject.getString("name"));
        knowlSubject.set("number", subject.getString("number"));
        knowlSubject.set("subjectnum", subject.getString("number"));
        // question and answer are multilingual fields, set through the OrmLocaleValue that get
        // returns; both receive the same placeholder text.
        OrmLocaleValue question = (OrmLocaleValue) knowlSubject.get("question");
        question.setLocaleValue(ResManager.loadKDString("类目初始化", "AreaInitListPlugin_4", "ssc-task-formplugin"));
        OrmLocaleValue answer = (OrmLocaleValue) knowlSubject.get("answer");
        answer.setLocaleValue(ResManager.loadKDString("类目初始化", "AreaInitListPlugin_4", "ssc-task-formplugin"));
        knowlSubject.set("subject", '1');
        knowlSubject.set("creator", params.get("userid"));
        knowlSubject.set("createtime", params.get("createtime"));
        // Categories get the same status and enable values as areas but no datasource or org, and
        // validate only queries the area entity, so categories never block a rerun.
        knowlSubject.set("status", 'C');
        knowlSubject.set("enable", '1');
        return knowlSubject;
    }

    /**
     * Returns the fixed seed: 9 objects, each with areaname, areanumber and a subject array of
     * name and number pairs, where each number is the area number plus a three-digit sequence, for
     * example swzx_003.
     */
    private String getDataJson() {
        return "[{\"areaname\":\"费用报销\",\"areanumber\":\"fybx\",\"subject\":[{\"name\":\"出差申请及借款\",\"number\":\"fybx_001\"},{\"name\":\"差旅费\",\"number\":\"fybx_002\"},{\"name\":\"部门活动费\",\"number\":\"fybx_003\"},{\"name\":\"福利费\",\"number\":\"fybx_004\"},{\"name\":\"福利品\",\"number\":\"fybx_005\"},{\"name\":\"加班餐费及交通费\",\"number\":\"fybx_006\"},{\"name\":\"市场活动费\",\"number\":\"fybx_007\"},{\"name\":\"员工借款\",\"number\":\"fybx_008\"},{\"name\":\"招待费\",\"number\":\"fybx_009\"},{\"name\":\"招聘费\",\"number\":\"fybx_010\"},{\"name\":\"移动电话费\",\"number\":\"fybx_011\"},{\"name\":\"市内交通费\",\"number\":\"fybx_012\"},{\"name\":\"房租物管费\",\"number\":\"fybx_013\"},{\"name\":\"内部员工交流\",\"number\":\"fybx_014\"},{\"name\":\"团队评优及奖励\",\"number\":\"fybx_015\"},{\"name\":\"客户培训费\",\"number\":\"fybx_016\"},{\"name\":\"邮费及运费\",\"number\":\"fybx_017\"},{\"name\":\"会务费\",\"number\":\"fybx_018\"},{\"name\":\"渠道费\",\"number\":\"fybx_019\"},{\"name\":\"员工培训费\",\"number\":\"fybx_020\"},{\"name\":\"专业服务费\",\"number\":\"fybx_021\"},{\"name\":\"广告费\",\"number\":\"fybx_022\"},{\"name\":\"项目合作费\",\"number\":\"fybx_023\"},{\"name\":\"投标保证金\",\"number\":\"fybx_024\"},{\"name\":\"工资奖金及社保\",\"number\":\"fybx_025\"},{\"name\":\"外包人员工资\",\"number\":\"fybx_026\"},{\"name\":\"车辆费\",\"number\":\"fybx_027\"},{\"name\":\"行政办公费\",\"number\":\"fybx_028\"},{\"name\":\"外包服务费\",\"number\":\"fybx_029\"},{\"name\":\"水电费\",\"number\":\"fybx_030\"},{\"name\":\"网络费用\",\"number\":\"fybx_031\"},{\"name\":\"维修保养费\",\"number\":\"fybx_032\"},{\"name\":\"电话通讯费\",\"number\":\"fybx_033\"},{\"name\":\"罚款_捐赠及非常损失\",\"number\":\"fybx_034\"},{\"name\":\"诉讼律师费\",\"number\":\"fybx_035\"},{\"name\":\"产品及管理类咨询\",\"number\":\"fybx_036\"},{\"name\":\"猎头招聘费\",\"number\":\"fybx_037\"},{\"name\":\"外聘讲师费\",\"number\":\"fybx_038\"},{\"name\":\"退货退款\",\"number\":\"fybx_039\"},{\"name\":\"押金、保证金退款\",\"number\":\"fybx_040\"},{\"name\":\"投资款\",\"number\":\"fybx_041\"},{\"name\":\"代收代付款\",\"number\":\"fybx_042\"},{\"name\":\"第三方采购（香港）\",\"number\":\"fybx_043\"},{\"name\":\"税金\",\"number\":\"fybx_044\"},{\"name\":\"云租赁成本\",\"number\":\"fybx_045\"},{\"name\":\"董事会费\",\"number\":\"fybx_046\"}]},{\"areaname\":\"税务咨询\",\"areanumber\":\"swzx\",\"subject\":[{\"name\":\"发票开具\",\"number\":\"swzx_001\"},{\"name\":\"开票信息\",\"number\":\"swzx_002\"},{\"name\":\"最新税务政策\",\"number\":\"swzx_003\"}]},{\"areaname\":\"制度发文\",\"areanumber\":\"zdfw\",\"subject\":[{\"name\":\"核算体系\",\"number\":\"zdfw_001\"},{\"name\":\"业务核算规范指南\",\"number\":\"zdfw_002\"},{\"name\":\"共享服务中心岗位标准化操作手册\",\"number\":\"zdfw_003\"},{\"name\":\"资金结算\",\"number\":\"zdfw_004\"},{\"name\":\"资金内控管理\",\"number\":\"zdfw_005\"},{\"name\":\"RBU财务工作手册\",\"number\":\"zdfw_006\"},{\"name\":\"费用报销\",\"number\":\"zdfw_007\"},{\"name\":\"全面预算管理制度\",\"number\":\"zdfw_008\"},{\"name\":\"专项预算管理办法\",\"number\":\"zdfw_009\"},{\"name\":\"收入确认制度\",\"number\":\"zdfw_010\"},{\"name\":\"固定资产管理制度及细则\",\"number\":\"zdfw_011\"},{\"name\":\"员工自带笔记本电脑管理办法\",\"number\":\"zdfw_012\"},{\"name\":\"发票管理制度\",\"number\":\"zdfw_013\"},{\"name\":\"应收账款管理规范\",\"number\":\"zdfw_014\"},{\"name\":\"应收账款管理细则\",\"number\":\"zdfw_015\"}]},{\"areaname\":\"资金管理\",\"areanumber\":\"zjgl\",\"subject\":[{\"name\":\"资金支付\",\"number\":\"zjgl_001\"},{\"name\":\"账户管理\",\"number\":\"zjgl_002\"},{\"name\":\"现金管理\",\"number\":\"zjgl_003\"},{\"name\":\"资金结算\",\"number\":\"zjgl_004\"},{\"name\":\"资金预算管理\",\"number\":\"zjgl_005\"},{\"name\":\"理财与融资管理\",\"number\":\"zjgl_006\"},{\"name\":\"票据、印鉴管理\",\"number\":\"zjgl_007\"}]},{\"areaname\":\"收入收款\",\"areanumber\":\"srgl\",\"subject\":[{\"name\":\"直销收入收款\",\"number\":\"srgl_001\"},{\"name\":\"分销收入收款\",\"number\":\"srgl_002\"}]},{\"areaname\":\"资产管理\",\"areanumber\":\"zcgl\",\"subject\":[{\"name\":\"采购应付\",\"number\":\"zcgl_001\"},{\"name\":\"存货\",\"number\":\"zcgl_002\"},{\"name\":\"固定资产\",\"number\":\"zcgl_003\"},{\"name\":\"物流核算\",\"number\":\"zcgl_004\"}]},{\"areaname\":\"总账管理\",\"areanumber\":\"zzgl\",\"subject\":[{\"name\":\"薪酬核算\",\"number\":\"zzgl_001\"},{\"name\":\"费用分类\",\"number\":\"zzgl_002\"},{\"name\":\"员工离职交接流程（财务）\",\"number\":\"zzgl_003\"},{\"name\":\"备用金、押金、保证金管理\",\"number\":\"zzgl_004\"}]},{\"areaname\":\"应收管理\",\"areanumber\":\"ysgl\",\"subject\":[{\"name\":\"应收合同款\",\"number\":\"ysgl_001\"},{\"name\":\"债权应收\",\"number\":\"ysgl_002\"},{\"name\":\"发票应收\",\"number\":\"ysgl_003\"},{\"name\":\"函证与异常应收管理\",\"number\":\"ysgl_004\"},{\"name\":\"考核管理\",\"number\":\"ysgl_005\"}]},{\"areaname\":\"预算申报\",\"areanumber\":\"yssb\",\"subject\":[{\"name\":\"项目分类说明\",\"number\":\"yssb_001\"},{\"name\":\"权限开通申请\",\"number\":\"yssb_002\"},{\"name\":\"项目立项操作指引\",\"number\":\"yssb_003\"},{\"name\":\"项目立项完成后调整预算操作\",\"number\":\"yssb_004\"},{\"name\":\"项目关闭操作\",\"number\":\"yssb_005\"},{\"name\":\"项目立项报错自查操作\",\"number\":\"yssb_006\"},{\"name\":\"项目团队调整操作\",\"number\":\"yssb_007\"},{\"name\":\"预算使用情况查询\",\"number\":\"yssb_008\"},{\"name\":\"内部额度调剂\",\"number\":\"yssb_009\"},{\"name\":\"新建月度损益预测\",\"number\":\"yssb_010\"}]}]";
    }

}
