/*
 * Single-method hook that receives a package name to check.
 */
package com.velvovia.vpn.callback;

public interface CheckP2pBinder {
    void setPackageName(String packageName);
}
