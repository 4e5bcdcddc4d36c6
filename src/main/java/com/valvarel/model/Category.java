/*
 * Gson model of a node in a category tree: each Category holds its child categories in list, so
 * nesting can go as deep as the JSON does, plus search parameters for that category.
 */
package com.valvarel.model;

import com.valvarel.model.result.SearchParamVO;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 类目
 * 
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1420763533136220618L;

	private int id;
	/**
	 * pid is a boxed Integer, so a missing or null parent_id stays null rather than becoming 0.
	 */
	@SerializedName(value = "parent_id")
	private Integer pid;
	private int level;
	private String name;
	@SerializedName(value = "pic_url")
	private String picUrl;
	/**
	 * param has no annotation and is read from the key param as a SearchParamVO.
	 */
	private SearchParamVO param;

	/**
	 * Child categories; null when the JSON has no list key, so callers must check before
	 * iterating.
	 */
	@SerializedName(value = "list")
	private List<Category> list;

	public int getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public List<Category> getList() {
		return list;
	}

	public String getName() {
		return name;
	}

	public SearchParamVO getParam() {
		return param;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public Integer getPid() {
		return pid;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setList(List<Category> list) {
		this.list = list;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParam(SearchParamVO param) {
		this.param = param;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setPid(Integer pid) {
		this.pid = pid;
	}

}
