package com.fenberen.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 碰一碰请求里带的设备信息：基站、IP、WIFI热点。取不到时返回空串。
 */
public class HardwareInfo {

	/**
	 * 当前基站的id（GSM 为 cid，CDMA 为 baseStationId）
	 */
	public static String getCellId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation location = tm.getCellLocation();
			if (location instanceof GsmCellLocation) {
				return String.valueOf(((GsmCellLocation) location).getCid());
			}
			if (location instanceof CdmaCellLocation) {
				return String.valueOf(((CdmaCellLocation) location).getBaseStationId());
			}
		} catch (Exception e) {
			LogUtil.e("HardwareInfo", "getCellId", e);
		}
		return "";
	}

	/**
	 * 本机第一个非回环的IPv4地址
	 */
	public static String getIPAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("HardwareInfo", "getIPAddress", e);
		}
		return "";
	}

	/**
	 * 当前WIFI连接的信息：type 为 1 时是热点的MAC地址(BSSID)，否则是本机WIFI网卡的MAC地址
	 */
	public static String getWifiInfo(Context context, int type) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info != null) {
				String value = type == 1 ? info.getBSSID() : info.getMacAddress();
				if (value != null) {
					return value;
				}
			}
		} catch (Exception e) {
			LogUtil.e("HardwareInfo", "getWifiInfo", e);
		}
		return "";
	}
}
