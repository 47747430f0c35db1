/*
 * Serializable record of one badge a user holds: its own ID, the user and badge IDs, the reason,
 * the time received and the type. It also carries display fields for the name and icons, each
 * behind a plain getter and setter. getDisableicon and getBicon carry Jackson's @JsonIgnore, so
 * those two properties are left out when Jackson serializes the object, while the rest are
 * written.
 */
package com.taldario.androidddsingup.entity;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserBadge implements Serializable {


	private Integer ubid;   //获取的徽章id
    private Integer fkuser; //拥有徽章的用户ID
    private Integer fkbid;	//徽章的基本信息
    private String getreason;	//获得徽章的理由
    /**
     * java.util.Date is mutable and getRecDate returns this same instance, so changing the
     * returned Date changes the time stored in this badge.
     */
    private Date recDate;		//获得徽章的时间
    private String btype ;		//徽章类型
    
    private String disableicon ; //徽章未点亮图片
    private String icon ;        //点亮图片
    private String bname;       //徽章名称
    private String bicon ; 	// 提示小图标
    
    
	public String getBtype() {
		return btype;
	}

	

	@JsonIgnore
	public String getDisableicon() {
		return disableicon;
	}



	public void setDisableicon(String disableicon) {
		this.disableicon = disableicon;
	}



	public String getIcon() {
		return icon;
	}



	public void setIcon(String icon) {
		this.icon = icon;
	}



	public String getBname() {
		return bname;
	}



	public void setBname(String bname) {
		this.bname = bname;
	}



	
	@JsonIgnore
	public String getBicon() {
		return bicon;
	}



	public void setBicon(String bicon) {
		this.bicon = bicon;
	}



	public void setBtype(String btype) {
		this.btype = btype;
	}



	public Integer getUbid() {
		return ubid;
	}



	public void setUbid(Integer ubid) {
		this.ubid = ubid;
	}



	public Integer getFkuser() {
		return fkuser;
	}



	public void setFkuser(Integer fkuser) {
		this.fkuser = fkuser;
	}



	public Integer getFkbid() {
		return fkbid;
	}



	public void setFkbid(Integer fkbid) {
		this.fkbid = fkbid;
	}



	public Date getRecDate() {
		return recDate;
	}



	public void setRecDate(Date recDate) {
		this.recDate = recDate;
	}



	public String getGetreason() {
		return getreason;
	}



	public void setGetreason(String getreason) {
		this.getreason = getreason;
	}

    
}
