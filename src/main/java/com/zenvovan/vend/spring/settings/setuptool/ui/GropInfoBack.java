/*
 * Holds one device entry for display: its physical and logical addresses, both -1 until set, and
 * the text to show, which is empty by default.
 */
package com.zenvovan.vend.spring.settings.setuptool.ui;

public class GropInfoBack {

	private int					m_iID				= -1;	// 设备所在的物理地址

	private int					m_iGrpID			= -1;	// 设备所在的逻辑地址
	private String				m_strShowText		= "";	// 要显示的内容

	public int getID() {
		return m_iID;
	}

	public void setID(int iID) {
		this.m_iID = iID;
	}

	public int getGrpID() {
		return m_iGrpID;
	}

	public void setGrpID(int iGrpID) {
		this.m_iGrpID = iGrpID;
	}

	public String getShowText() {
		return m_strShowText;
	}

	public void setShowText(String strShowText) {
		this.m_strShowText = strShowText;
	}
}
