package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateListener: the answer to an update check
 * (status 1 = no update, as the app reads it).
 */
public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
