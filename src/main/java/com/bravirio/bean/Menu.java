/*
 * Holds one home menu entry as mutable fields: an order tag, background and logo as Integer
 * values, a title, a jj text, a message count and a class string naming where the entry leads. The
 * getters and setters pass values through with no checks. The boxed Integer fields can hold null.
 */
package com.bravirio.bean;

/**
 * Home菜单选择
 */
public class Menu{
	
	//菜单序号
	private Integer tag;
	//背景图
	private Integer bg;
	//LOGO
	private Integer pic;
	//菜单标题
	private String title;
	
	//菜单简介
	private String jj;
	
	//消息数目
	private Integer num;
	
	//跳转类目
	private String cls;
	
	/**
	 * Stores all seven arguments as given, nulls included. Unboxing a null tag, bg, pic or num
	 * into an int later would throw.
	 */
	public Menu(Integer tag, Integer bg, Integer pic, String title,
			String jj, Integer num, String cls) {
		this.tag = tag;
		this.bg = bg;
		this.pic = pic;
		this.title = title;
		this.jj = jj;
		this.num = num;
		this.cls = cls;
	}
	
	public Integer getTag() {
		return tag;
	}
	public void setTag(Integer tag) {
		this.tag = tag;
	}
	public Integer getBg() {
		return bg;
	}
	public void setBg(Integer bg) {
		this.bg = bg;
	}
	public Integer getPic() {
		return pic;
	}
	public void setPic(Integer pic) {
		this.pic = pic;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getJj() {
		return jj;
	}
	public void setJj(String jj) {
		this.jj = jj;
	}
	public Integer getNum() {
		return num;
	}
	public void setNum(Integer num) {
		this.num = num;
	}
	public String getCls() {
		return cls;
	}
	public void setCls(String cls) {
		this.cls = cls;
	}

}
