/*
 * Collects one board response: the viewable shared-service centers (id to name), the selected
 * center, the boards the user may open, and chart data by chart code. The LinkedHashMaps keep
 * insertion order, so centers and charts come out in the order they were added. permBoard and data
 * have no setters and are filled through addPermBoard and getData.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 看板结果：可查看的共享中心、当前共享中心、有权限的看板与各图表数据。
 */
public class BoardResult {

    /** 可查看的共享中心：id -> 名称 */
    private LinkedHashMap<Long, String> org = new LinkedHashMap<>(16);
    /** 当前共享中心 */
    private String checkedOrg;
    /** 有权限的看板 */
    private List<String> permBoard = new ArrayList<>(3);
    /** 图表编码 -> 图表数据 */
    private Map<String, ChartData> data = new LinkedHashMap<>(64);

    public LinkedHashMap<Long, String> getOrg() {
        return org;
    }

    public void setOrg(LinkedHashMap<Long, String> org) {
        this.org = org;
    }

    public String getCheckedOrg() {
        return checkedOrg;
    }

    public void setCheckedOrg(String checkedOrg) {
        this.checkedOrg = checkedOrg;
    }

    public List<String> getPermBoard() {
        return permBoard;
    }

    public void addPermBoard(String board) {
        permBoard.add(board);
    }

    public Map<String, ChartData> getData() {
        return data;
    }
}
