package com.taldario.android.locationa;

import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the serving and neighbouring cells that the phone sees.
 */
public class CellIDInfoManager {
	private TelephonyManager manager;

	public CellIDInfoManager(TelephonyManager manager) {
		this.manager = manager;
	}

	/**
	 * GSM, WCDMA and LTE cells; other radios are skipped. Throws without the location permission.
	 */
	public ArrayList<CellIDInfo> getCellIDInfo() {
		ArrayList<CellIDInfo> cells = new ArrayList<CellIDInfo>();
		List<CellInfo> all = manager.getAllCellInfo();
		if (all == null) {
			return cells;
		}
		for (CellInfo info : all) {
			CellIDInfo cell = new CellIDInfo();
			if (info instanceof CellInfoGsm) {
				CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
				set(cell, "gsm", id.getMcc(), id.getMnc(), id.getLac(), id.getCid());
			} else if (info instanceof CellInfoWcdma) {
				CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
				set(cell, "wcdma", id.getMcc(), id.getMnc(), id.getLac(), id.getCid());
			} else if (info instanceof CellInfoLte) {
				CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
				set(cell, "lte", id.getMcc(), id.getMnc(), id.getTac(), id.getCi());
			} else {
				continue;
			}
			cells.add(cell);
		}
		return cells;
	}

	private static void set(CellIDInfo cell, String radioType, int mcc, int mnc, int lac, int cid) {
		cell.radioType = radioType;
		cell.mobileCountryCode = mcc;
		cell.mobileNetworkCode = mnc;
		cell.locationAreaCode = lac;
		cell.cellId = cid;
	}
}
