/*
 * Holds the custom JPush message permission name as a constant, reachable as
 * Manifest.permission.JPUSH_MESSAGE.
 */
package com.welrimex.joymainvision;

/**
 * 兼容Manifest的权限等引用
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.welrimex.joymainvision.permission.JPUSH_MESSAGE";
    }
}
