/*
 * Serializable holder for one broadcast item with content, ID, title, link and an expiry flag,
 * each behind a plain getter and setter. All fields are String or boxed Integer, so any not set
 * read as null, and this class gives no meaning to particular isexpired values.
 */
package com.taldario.androidddsingup.entity;

import java.io.Serializable;

public class TaldarioBroadcast implements Serializable{
	private String datacontent ; //内容
	private Integer dbid ; //ID
	private String bdtitle ; //标题
	private String bdlink ; //链接
	private Integer isexpired ; //是否过期
	
	public String getDatacontent() {
		return datacontent;
	}
	public void setDatacontent(String datacontent) {
		this.datacontent = datacontent;
	}
	public Integer getDbid() {
		return dbid;
	}
	public void setDbid(Integer dbid) {
		this.dbid = dbid;
	}
	public String getBdtitle() {
		return bdtitle;
	}
	public void setBdtitle(String bdtitle) {
		this.bdtitle = bdtitle;
	}
	public String getBdlink() {
		return bdlink;
	}
	public void setBdlink(String bdlink) {
		this.bdlink = bdlink;
	}
	public Integer getIsexpired() {
		return isexpired;
	}
	public void setIsexpired(Integer isexpired) {
		this.isexpired = isexpired;
	}
}
