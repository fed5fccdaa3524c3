// Stand-in for Tencent MSDK's observer interface (MSDK is not here).
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
    void OnLoginNotify(LoginRet ret);

    void OnShareNotify(ShareRet ret);

    void OnRelationNotify(RelationRet ret);

    String OnCrashExtMessageNotify();

    void OnWakeupNotify(WakeupRet ret);
}
