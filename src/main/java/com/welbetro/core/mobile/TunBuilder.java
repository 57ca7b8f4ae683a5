package com.welbetro.core.mobile;

/**
 * Callback: build takes address, gateway, MTU and DNS, and returns a long or throws.
 */
public interface TunBuilder {
	long build(String address, String gateway, long mtu, String dns) throws Exception;
}
