/*
 * Turns task_disrule records into the objects the distribution engine reads. Each rule keeps its
 * header values, one BillTypeCusFilterPojo per row of entryentity and one OrgSetUserGroupPojo per
 * row of entryentity1. Both public builders delegate to buildDisRulePOJOList and differ only in
 * whether group rows are filtered by user-group id. The list fields start empty, so a pojo made by
 * hand has no entries rather than null ones.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A distribution rule (task_disrule) as the distribution reads it: center, task type, priority,
 * its bill-type entries and its org/user-group entries.
 */
public class CusDisrulePojo {

    /**
     * CoreDistribution sorts rules by priority and then by this id, so rules with equal priority
     * run in ascending id order.
     */
    private Long id;

    private String number;

    /**
     * Smaller values are tried first, because CoreDistribution sorts ascending on it.
     */
    private int priority;

    private long sscId;

    private long taskTypeId;

    private List<BillTypeCusFilterPojo> billTypeCusFilterList = new ArrayList<>();

    private List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<>();

    /**
     * Builds the rules with only those group entries whose user group is one of groupIds.
     */
    public static ArrayList<CusDisrulePojo> buildDisRulePOJOListIncludeGroups(DynamicObject[] rules, List<Long> groupIds) {
        // A null groupIds also disables filtering, giving the same result as the exclude variant.
        return buildDisRulePOJOList(rules, groupIds);
    }

    /**
     * Builds the rules with all their group entries.
     */
    public static ArrayList<CusDisrulePojo> buildDisRulePOJOListExcludeGroups(DynamicObject[] rules) {
        return buildDisRulePOJOList(rules, null);
    }

    private static ArrayList<CusDisrulePojo> buildDisRulePOJOList(DynamicObject[] rules, List<Long> groupIds) {
        ArrayList<CusDisrulePojo> pojoList = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (rules == null) {
            return pojoList;
        }
        for (DynamicObject rule : rules) {
            CusDisrulePojo pojo = new CusDisrulePojo();
            pojo.setId(rule.getLong("id"));
            pojo.setNumber(rule.getString("number"));
            pojo.setPriority(rule.getInt("priority"));
            pojo.setSscId(rule.getLong("ssccenter.id"));
            pojo.setTaskTypeId(rule.getLong("tasktype.id"));
            List<BillTypeCusFilterPojo> billTypeCusFilterList = new ArrayList<>();
            for (DynamicObject entryBillType : rule.getDynamicObjectCollection("entryentity")) {
                BillTypeCusFilterPojo billTypeCusFilterPojo = new BillTypeCusFilterPojo();
                billTypeCusFilterPojo.setBillType(entryBillType.getLong("billtype.id"));
                billTypeCusFilterPojo.setFilterrulejson(entryBillType.getString("filterrulejson_tag"));
                billTypeCusFilterPojo.setApplycreditleveljoson(entryBillType.getString("applycreditleveljoson_tag"));
                billTypeCusFilterPojo.setBillSys(entryBillType.getString("billtype.externalerp.number"));
                billTypeCusFilterList.add(billTypeCusFilterPojo);
            }
            List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<>();
            // With a groupIds list, a group row whose user group is absent from it is dropped. For
            // example, groupIds [5] keeps only rows of group 5. The rule itself is still returned
            // even if it ends up with no group entries.
            for (DynamicObject entryGroupOrg : rule.getDynamicObjectCollection("entryentity1")) {
                long group = entryGroupOrg.getLong("usergroup.id");
                if (groupIds != null && !groupIds.contains(group)) {
                    continue;
                }
                // Org ids of the row's orgrange, where a repeated org collapses into one entry.
                Set<Long> orgSet = new HashSet<>();
                for (DynamicObject org : entryGroupOrg.getDynamicObjectCollection("orgrange")) {
                    orgSet.add(org.getLong("FBasedataId_id"));
                }
                OrgSetUserGroupPojo orgSetUserGroupPojo = new OrgSetUserGroupPojo();
                orgSetUserGroupPojo.setGroup(group);
                orgSetUserGroupPojo.setOrgSet(orgSet);
                // The flag is read from the user group itself and copied once, so later changes to
                // the group are not seen by this pojo.
                orgSetUserGroupPojo.setEnable(entryGroupOrg.getBoolean("usergroup.enable"));
                orgSetUserGroupPojoList.add(orgSetUserGroupPojo);
            }
            // The freshly built lists replace the empty defaults.
            pojo.setBillTypeCusFilterList(billTypeCusFilterList);
            pojo.setOrgSetUserGroupPojoList(orgSetUserGroupPojoList);
            pojoList.add(pojo);
        }
        return pojoList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getSscId() {
        return sscId;
    }

    public void setSscId(long sscId) {
        this.sscId = sscId;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public void setTaskTypeId(long taskTypeId) {
        this.taskTypeId = taskTypeId;
    }

    public List<BillTypeCusFilterPojo> getBillTypeCusFilterList() {
        return billTypeCusFilterList;
    }

    public void setBillTypeCusFilterList(List<BillTypeCusFilterPojo> billTypeCusFilterList) {
        this.billTypeCusFilterList = billTypeCusFilterList;
    }

    public List<OrgSetUserGroupPojo> getOrgSetUserGroupPojoList() {
        return orgSetUserGroupPojoList;
    }

    public void setOrgSetUserGroupPojoList(List<OrgSetUserGroupPojo> orgSetUserGroupPojoList) {
        this.orgSetUserGroupPojoList = orgSetUserGroupPojoList;
    }
}
