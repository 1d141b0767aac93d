/*
 * Maps each API endpoint to a request URL. Most endpoints append a fixed path to the server base
 * URL from ServerConfig, which is read on every call, so a change of server takes effect on the
 * next call. Three endpoints use absolute URLs passed through fixed(), so one system property can
 * redirect them.
 */
package com.velvovia.vpn.background;

import co.mellevel.lib.device.ServerConfig;

public class ApiUrls {
	public enum ApiEndpoint {
		BUY, BONUS, CONN_INFO, APP_LIST, ORDER_LIST, BONUS_LIST, DAILY_SIGN, PING_TEST, BIND_PC, VPN_AD, APP_INFO
	}

	/**
	 * The string is built anew on each call by plain concatenation. For BUY it is the current base
	 * followed by /service/buy/, so a base ending in a slash yields a double slash.
	 */
	public static String buildUrl(ApiEndpoint endpoint) {
		String url;
		switch (endpoint) {
		case BUY:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/service/buy/").toString();
			break;
		case BONUS:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/service/bonus/").toString();
			break;
		case CONN_INFO:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/service/servers_conn_info/").toString();
			break;
		case APP_LIST:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/query/support_apps/").toString();
			break;
		case ORDER_LIST:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/query/orders/").toString();
			break;
		case BONUS_LIST:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/query/bonus/").toString();
			break;
		case DAILY_SIGN:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/service/signin/").toString();
			break;
		case PING_TEST:
			url = fixed("http://203.0.113.10/vpnmaster_result/");
			break;
		case BIND_PC:
			url = new StringBuilder().append(ServerConfig.getCurrentUrl())
					.append("/service/pc_mobile/bind/").toString();
			break;
		case VPN_AD:
			url = fixed("http://promo.service.example/get_list");
			break;
		case APP_INFO:
			url = fixed("http://monitor.service.example/dial/collect_info/");
			break;
		default:
			url = ServerConfig.getCurrentUrl();
			break;
		}

		return url;
	}

	/**
	 * The system property api.fixed.base, when set, replaces the scheme and host of a fixed URL.
	 */
	private static String fixed(String url) {
		String base = System.getProperty("api.fixed.base");
		return base == null ? url : base + url.substring(url.indexOf('/', "http://".length()));
	}
}
