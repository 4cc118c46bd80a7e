/*
 * Plain holder for one system notification: ids for the notification, user, group and sender, plus
 * title, name, info text and a send time kept as a string. Of these, only title, name, info and
 * stime have getters.
 */
package com.bravirio.bean;

/**
 * 系统通知
 */
public class XttzVo {
	private Long id;
	private Long uid;
	private String title;
	private String name;
	private Long gid;
	private Long sendID;
	private String info;
	private String stime;

	public void setId(Long id) {
		this.id = id;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGid(Long gid) {
		this.gid = gid;
	}

	public void setSendID(Long sendID) {
		this.sendID = sendID;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}
}
