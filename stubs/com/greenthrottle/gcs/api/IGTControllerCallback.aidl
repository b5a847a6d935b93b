// Stand-in: how the outside controller service reports to its clients, as ControllerTest reads it.
package com.greenthrottle.gcs.api;

import com.greenthrottle.gcs.api.ControllerEvent;
import com.greenthrottle.gcs.api.ControllerInfo;
import com.greenthrottle.gcs.api.ServiceStatusEvent;

oneway interface IGTControllerCallback {
    void controllerEvent(in ControllerEvent e);
    void commandAck(String commandId, String result);
    void serviceStatusUpdateEvent(in ServiceStatusEvent e);
    void controllerInfo(in ControllerInfo[] infos);
}
