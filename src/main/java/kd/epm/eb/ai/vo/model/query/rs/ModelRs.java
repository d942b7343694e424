/*
 * Wraps a list of ModelItem under the JSON key modelItemList; the setter keeps the caller's list
 * reference, and the field stays null, not empty, when never set.
 */
package kd.epm.eb.ai.vo.model.query.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 请求模型基础信息的返回参数
 */

public class ModelRs {

    /**
     * 模型信息列表
     */
    @JsonProperty(value = "modelItemList")
    private List<ModelItem> modelItemList;


    public List<ModelItem> getModelItemList() {
        return modelItemList;
    }

    public ModelRs setModelItemList(List<ModelItem> modelItemList) {
        this.modelItemList = modelItemList;
        return this;
    }
}
