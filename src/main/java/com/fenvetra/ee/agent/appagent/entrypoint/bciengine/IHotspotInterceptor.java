package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

/** Records a hotspot method's entry and exit into the current thread's hotspot record. */
public interface IHotspotInterceptor {

    /** Records the entry of the hotspot of this index; 1 when recorded, 0 on an error. */
    int methodStart(int ignored, int hotspotIndex, BootHotspotData data);

    /** Records the exit of the hotspot entered last, storing {@code objectRet} (its negative index) as its id. */
    void methodEnd(int objectRet, int monitorId, BootHotspotData data);
}
