/*
 * Carries only the current user's id, as a string under the JSON key userId, with a chainable
 * setter.
 */
package kd.epm.eb.ai.vo.model.query.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 请求模型基础信息的请求参数
 */

public class ModelRq {

    /**
     * 当前用户ID
     */
    @JsonProperty(value = "userId")
    private String userId;

    public String getUserId() {
        return userId;
    }

    public ModelRq setUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
