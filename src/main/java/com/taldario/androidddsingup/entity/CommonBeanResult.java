package com.taldario.androidddsingup.entity;

import java.util.HashMap;
import java.util.List;

/**
 * The server's reply envelope: keyed results in infoMap, list rows in resultList. Jackson fills
 * it, so both start null until the reply carries them.
 */
public class CommonBeanResult<T> {
	private HashMap<String, Object> infoMap;
	private List<T> resultList;
	public HashMap<String, Object> getInfoMap() {
		return infoMap;
	}
	public void setInfoMap(HashMap<String, Object> infoMap) {
		this.infoMap = infoMap;
	}
	public List<T> getResultList() {
		return resultList;
	}
	public void setResultList(List<T> resultList) {
		this.resultList = resultList;
	}
}
