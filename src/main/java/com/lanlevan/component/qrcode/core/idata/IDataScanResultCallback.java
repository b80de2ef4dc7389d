/*
 * Receives each non-empty barcode string that IDataScan's broadcast receiver decodes.
 */
package com.lanlevan.component.qrcode.core.idata;

public interface IDataScanResultCallback {

	/**
	 * @param code 扫描成功，返回条码
	 */
	void onIDataScanResult(String code);

}
