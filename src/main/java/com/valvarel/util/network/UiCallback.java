package com.valvarel.util.network;

/**
 * 与 ResponseHandler.UiCallback 相同的回调
 */
public interface UiCallback extends ResponseHandler.UiCallback {
}
