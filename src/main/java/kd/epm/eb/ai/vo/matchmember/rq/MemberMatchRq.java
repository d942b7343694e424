/*
 * Carries a member-match request as three JSON-mapped strings, a model number, a user id and the
 * user's question text, with setters that return the instance for chaining.
 */
package kd.epm.eb.ai.vo.matchmember.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MemberMatchRq {
	
	/**
	 * 模型编码
	 */
    @JsonProperty(value = "modelNumber")
    private String modelNumber;
    
    /**
     * 用户ID
     */
    @JsonProperty(value = "userId")
    private String userId;
    
    /**
     * 用户问题
     */
    @JsonProperty(value = "userQuestion")
    private String userQuestion;
    
	/**
	 * modelNumber uses the same JSON key and String type as the modelNumber of ModelItem.
	 */
	public String getModelNumber() {
		return modelNumber;
	}
	public MemberMatchRq setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
		return this;
	}
	public String getUserId() {
		return userId;
	}
	public MemberMatchRq setUserId(String userId) {
		this.userId = userId;
		return this;
	}
	public String getUserQuestion() {
		return userQuestion;
	}
	public MemberMatchRq setUserQuestion(String userQuestion) {
		this.userQuestion = userQuestion;
		return this;
	}
    
}
