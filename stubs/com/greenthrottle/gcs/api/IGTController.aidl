// Stand-in: the outside controller service's interface, with the calls ControllerTest makes.
package com.greenthrottle.gcs.api;

import com.greenthrottle.gcs.api.IGTControllerCallback;

interface IGTController {
    void registerCallback(IGTControllerCallback callback);
    void unregisterCallback(IGTControllerCallback callback);
    void querySavedControllers();
    void queryCurrentBindings();
    void queryRescanOnly();
    void commandEnableAutoconnect(boolean enable);
    void commandSavedControllerAdd(String btAddress);
    void commandSavedControllerRemove(String btAddress);
    void commandSavedControllersClear();
    void commandConnectController(String commandId, String btAddress, boolean save);
    void commandDisconnectController(String commandId, String btAddress);
    void commandDisconnectAllControllers(String commandId);
}
