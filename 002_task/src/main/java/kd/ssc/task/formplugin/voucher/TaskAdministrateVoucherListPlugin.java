/*
 * Adds voucher number and voucher status columns to a task list. When both the ai_daptracker and
 * gl_voucher entities exist, the list gets an inner data provider that loads each page as usual
 * and then fills the two columns. For the page's task ids it reads each task's bill id and bill
 * type number and groups the bill ids by bill type. It then asks the "fi"/"ai" DapQueryDataService
 * for the vouchers linked to each bill and reads those vouchers' numbers and statuses from
 * gl_voucher. Results go into a map keyed by bill id, which each page row reaches through its
 * task's bill id.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.Voucher.algo.BillStatusAggFunction;
import kd.ssc.Voucher.algo.JoinIdAggFunction;
import kd.ssc.task.formplugin.util.MetadataUtil;

public class TaskAdministrateVoucherListPlugin extends AbstractListPlugin {

    /**
     * Dynamic property added to the page rows to hold the bill's voucher numbers joined with ';'.
     */
    private static final String LISTNUM = "voucherno";

    /**
     * Dynamic property added to the page rows to hold the combined statuses of the bill's
     * vouchers.
     */
    private static final String LISTSTA = "voucherstat";



    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        // If either entity is absent, the default provider stays in place and the two voucher
        // columns are never filled.
        final boolean aiTracker = MetadataUtil.existEntity("ai_daptracker");
        final boolean glVoucher = MetadataUtil.existEntity("gl_voucher");
        if(aiTracker && glVoucher) {
            args.setListDataProvider(new MyListDataProvider());
        }
    }


    /**
     * Fills voucherno and voucherstat on the given rows in place; ids are the rows' primary keys,
     * and entityName is the entity queried for their bill id and bill type. An empty collection
     * returns at once without querying.
     */
    private void setVoucherFields(String entityName,DynamicObjectCollection rows, List<Long> ids) {

        if (!rows.isEmpty()) { //由于报表每次生成时，实时生成字段。所以此处报表返回的行列对象有可能设置过。
            // The two properties are added only when the row type has neither of them, so repeated
            // page loads on the same type do not add them twice.
            if (!rows.get(0).getDataEntityType().getProperties().containsKey(LISTNUM) && !rows.get(0).getDataEntityType().getProperties().containsKey(LISTSTA)) {
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(LISTNUM, String.class, null)); // 追加凭证号、凭证状态字段到rows中
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(LISTSTA, String.class, null));
            }
        }else {
            return;
        }


        Map<Long,String> taskIdBillIdMap = new HashMap<>(ids.size());
        //结果集
        Map<String,Map<String,String>> resultMap = new HashMap<>(ids.size());

        String algoKey = this.getPluginName() + ".setVoucherFields()";
        QFilter idsFilter = new QFilter("id", "in", ids);
        //根据 ids 查询 taskId，billId，单据类型编码
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,billid,billtype.bindbill.number billtypenumber",
                new QFilter[] {idsFilter}, null)){

            // The copy feeds the grouping, so the original data set can still be iterated to build
            // the task-to-bill map. Grouping by billtypenumber gives one row per bill type, with
            // its bill ids aggregated into joinids, so the voucher service is called once per bill
            // type rather than once per bill.
            try (DataSet copyDataSet = dataSet.copy();
                 DataSet groupBillTypeDataSet = copyDataSet.select("billid,billtypenumber")
                    .groupBy(new String[]{"billtypenumber"}).agg(new JoinIdAggFunction(), "billid", "joinids").finish()) {
                if(dataSet.hasNext()) {
                    //获取taskIdBillIdMap
                    for (Row r : dataSet){
                        taskIdBillIdMap.put(r.getLong("id"), r.getString("billid"));
                    }

                    //根据billTypeNum,billIds查询billVoucherMap
                    for (Row item : groupBillTypeDataSet){
                        String bilTypeNum = item.getString("billtypenumber");
                        String joinIds = item.getString("joinids");
                        // Each call adds entries to the shared resultMap, so bill ids from
                        // different bill types end up in the same map.
                        queryVoucherInfo(bilTypeNum, joinIds, resultMap);
                    }
                }

            }
        }
        //遍历rows,填入voucherno，voucherstat
        for (DynamicObject row : rows){
            // The primary key must be numeric text, otherwise Long.valueOf throws
            // NumberFormatException.
            Long taskId = Long.valueOf(row.getPkValue().toString());
            //判断resultMap.get(taskIdBillIdMap.get(taskId))是否为空，如果为空则不赋值。
            if (resultMap.get(taskIdBillIdMap.get(taskId)) != null) {
                String billnos = resultMap.get(taskIdBillIdMap.get(taskId)).get("billnos");
                String status = resultMap.get(taskIdBillIdMap.get(taskId)).get("status");
                row.set(LISTNUM, billnos);
                row.set(LISTSTA, status);
            }
        }
    }

    /**
     * Looks up the vouchers for a set of bills of one type and puts into resultMap, for each bill
     * id found, a map holding "billnos" and "status".
     */
    private void queryVoucherInfo(String billTypeNum, String joinBillIds, Map<String, Map<String, String>> resultMap) {
        //如果billIds为空，则不需要后续的查询
        if(StringUtils.isEmpty(joinBillIds)){
            return;
        }
        // joinBillIds is split on commas, so for example "11,12,11" becomes the set {11, 12} and a
        // repeated id is queried once. A non-numeric piece throws NumberFormatException.
        Set<Long> billIds = Arrays.stream(joinBillIds.split(",")).map(Long::valueOf).collect(Collectors.toSet());

        Object object = DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getVoucherInfofromBill", new Object[]{billTypeNum,billIds});

        // The service reply is cast to a map from bill id to the ids of its vouchers; voucherIds
        // flattens all of them so gl_voucher is queried once.
        Map<Long, Set<Long>> billVoucherIds = (Map<Long, Set<Long>>) object;
        //查找 gl_voucher 表，获取billno,billstatus

        List<Long> voucherIds = new ArrayList<>(billIds.size());
        billVoucherIds.values().forEach(voucherIds::addAll);

        String algoKey = this.getClass() + ".queryVoucherInfo()_0";

        try (DataSet billVoucherDs = createBillVoucherIdDataSet(billVoucherIds);
             //gl_voucher
             DataSet voucherDs = QueryServiceHelper.queryDataSet(algoKey, "gl_voucher", "id, billno, billstatus",
                     new QFilter("id", "in", voucherIds).toArray(), null);
             //joinDs:billid、billno、billstatus
             DataSet joinDs = billVoucherDs.fullJoin(voucherDs).on("voucherid","id").select(new String [] {"billid","billno","billstatus"}).finish();
             // group by bill、concat billno、join billstatus
             DataSet resultDs = joinDs.groupBy(new String[]{"billid"}).groupConcat("billno","billnos",";").agg(new BillStatusAggFunction(';'), "billstatus", "status").finish()) {
            for (Row row : resultDs) {
                Map<String, String> reMap = new HashMap<>(2);
                reMap.put("billnos",row.getString("billnos"));
                reMap.put("status",row.getString("status"));
                //返回按 billid 分组拼接后的单据号，单据状态
                resultMap.put(row.getString("billid"), reMap);
            }
        }
    }

    /**
     * Turns the bill-to-vouchers map into a two-column data set with one (billid, voucherid) row
     * per pair. For example, {11: {501, 502}} gives the rows (11, 501) and (11, 502), and a bill
     * with an empty set adds no rows.
     */
    private DataSet createBillVoucherIdDataSet(Map<Long, Set<Long>> billVoucherIds) {
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("billid", DataType.LongType), new Field("voucherid", DataType.LongType)});
        DataSetBuilder dsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Set<Long>> entry : billVoucherIds.entrySet()) {
            for (Long voucherId : entry.getValue()) {
                dsBuilder.append(new Object[] {entry.getKey(), voucherId});
            }
        }
        return dsBuilder.build();
    }

    class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int arg0, int arg1) {
            // For a query entity the underlying entity name is used, because setVoucherFields
            // queries that entity by id.
            EntityType entityType = getEntityType();
            String entityName = entityType.getName();
            if (entityType instanceof QueryEntityType) {
                entityName = ((QueryEntityType) entityType).getEntityName();
            }

            DynamicObjectCollection rows = super.getData(arg0, arg1);
            List<Long> ids = new ArrayList<>();
            rows.forEach(v -> {
                ids.add(Long.valueOf(v.getPkValue().toString()));
            });


            // An empty page skips all queries and is returned unchanged.
            if (ids.size() > 0) {
                setVoucherFields(entityName,rows, ids);
            }

            return rows;
        }
    }
}
