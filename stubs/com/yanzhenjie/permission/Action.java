package com.yanzhenjie.permission;

/**
 * Replacement for AndPermission's Action (not served by any registry): the callback a permission
 * request reports to, with the permissions concerned.
 */
public interface Action<T> {

    void onAction(T data);
}
