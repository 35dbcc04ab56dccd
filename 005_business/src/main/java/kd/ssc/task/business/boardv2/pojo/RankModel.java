/*
 * One entry in a ranking: an id, a rank value of any type and a display name. fillNames collects
 * the distinct ids and loads them in one cached batch from the named entity. It then writes each
 * entry's name from the given field.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 排名中的一项：对象ID、排名值与对象名称（名称不存入看板数据，展示时按ID取）。
 */
public class RankModel {

    private Long id;
    private Object rankValue;
    private String name;

    public RankModel() {
    }

    public RankModel(Long id, Object rankValue) {
        this.id = id;
        this.rankValue = rankValue;
    }

    public RankModel(Long id, Object rankValue, String name) {
        this.id = id;
        this.rankValue = rankValue;
        this.name = name;
    }

    /**
     * 按ID从实体取名称字段，填入各项的名称；取不到的为空字符串
     */
    public static void fillNames(List<RankModel> rankModels, String entityName, String nameField) {
        // The HashSet drops repeated ids, so each object is loaded once even when several entries
        // share it.
        Collection<Object> ids = new HashSet<>(rankModels.size());
        for (RankModel rankModel : rankModels) {
            ids.add(rankModel.getId());
        }
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityName);
        for (RankModel rankModel : rankModels) {
            DynamicObject object = objects.get(rankModel.getId());
            // An entry whose object is not found gets an empty name rather than null.
            rankModel.setName(object == null ? "" : object.getString(nameField));
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getRankValue() {
        return rankValue;
    }

    public void setRankValue(Object rankValue) {
        this.rankValue = rankValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
