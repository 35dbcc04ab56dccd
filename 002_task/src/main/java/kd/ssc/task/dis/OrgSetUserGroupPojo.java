package kd.ssc.task.dis;

import java.util.HashSet;
import java.util.Set;

/**
 * One group entry of a distribution rule: the orgs whose tasks it takes and the user group they
 * go to.
 */
public class OrgSetUserGroupPojo {

    /**
     * Org ids from the entry's orgrange; empty when the range has no rows.
     */
    private Set<Long> orgSet = new HashSet<>();

    private long group;

    /**
     * Enable flag of the user group, not of the entry.
     */
    private boolean enable;

    public Set<Long> getOrgSet() {
        return orgSet;
    }

    public void setOrgSet(Set<Long> orgSet) {
        this.orgSet = orgSet;
    }

    public long getGroup() {
        return group;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
