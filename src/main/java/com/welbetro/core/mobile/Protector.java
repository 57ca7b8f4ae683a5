/*
 * Client callback: protect gets a descriptor and returns a boolean.
 */
package com.welbetro.core.mobile;

public interface Protector {
	boolean protect(long fd);
}
