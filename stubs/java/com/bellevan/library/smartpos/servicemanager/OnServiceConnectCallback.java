package com.bellevan.library.smartpos.servicemanager;

/** Stand-in for the bellevan SDK's callback of ServiceManager.bindPosServer. */
public interface OnServiceConnectCallback {
    void onSuccess();

    void onFail(int errorCode);
}
