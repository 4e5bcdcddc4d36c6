/*
 * Gson model of an assistant application's state and work schedule, filled from JSON and read
 * through plain getters and setters.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class AssistantInfo  {

	/**
	 * status : 申请状态
	 * desc : 审核备注
	 * lastDays : VIP剩余天数
	 */
    private int status;
    /**
     * desc holds the audit remark; status has no annotation, so Gson reads it from the key status
     * by field name.
     */
    @SerializedName(value = "audit_remark")
    private String desc;
    @SerializedName(value = "vip_days")
    private int lastDays;
    /**
     * tip is filled from work_time and isWork from is_work_time; absent keys leave null and false.
     */
    @SerializedName(value = "work_time")
    private String tip;
    @SerializedName(value = "is_work_time")
    private boolean isWork;
    @SerializedName(value = "group_id")
    private String groupId;
    
	
    public String getDesc() {
		return desc;
	}
	public String getGroupId() {
		return groupId;
	}
	public int getLastDays() {
		return lastDays;
	}
	public int getStatus() {
		return status;
	}
	public String getTip() {
		return tip;
	}
	public boolean isWork() {
		return isWork;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	/**
	 * setIsWork and setWork both write the same isWork field, so either name can be used.
	 */
	public void setIsWork(boolean isWork) {
		this.isWork = isWork;
	}
	public void setLastDays(int lastDays) {
		this.lastDays = lastDays;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	public void setWork(boolean isWork) {
		this.isWork = isWork;
	}
    
}
