// Stand-in for Umeng update's UmengUpdateListener; status 0 update, 1 none, 2 not on Wi-Fi, 3 no answer.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
