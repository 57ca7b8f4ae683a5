package com.welbetro.core.mobile;

/**
 * Callback: build takes name, routes, MTU and DNS, and returns a long or throws.
 */
public interface TunBuilder {
	long build(String tunName, String routes, long mtu, String dns) throws Exception;
}
