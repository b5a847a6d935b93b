/*
 * Stand-in for the outside controller service: the real one is another app that talks to Bluetooth controllers.
 * This one keeps the service's bookkeeping for real (controllers in range, saved controllers, connected ones with
 * their player numbers, autoconnect, a running scan) and reports it to every registered callback. Its device side
 * (putInRange, controllerInput) is where the host plays the controllers. The state is static, as the real
 * service's outlives a binding.
 */
package com.greenthrottle.gcs.api;

import static com.greenthrottle.gcs.api.ServiceStatusEvent.StatusCode.*;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInControllerService extends Service {
    /** how long one discovery scan runs */
    public static final long SCAN_MILLIS = 5000;

    /** controllers in range: address to {name, version} */
    public static final Map<String, String[]> inRange = new LinkedHashMap<String, String[]>();
    public static final Set<String> saved = new LinkedHashSet<String>();
    /** connected controllers: address to player number */
    public static final Map<String, Integer> connected = new LinkedHashMap<String, Integer>();
    public static boolean autoconnect = false;
    public static boolean scanning = false;
    public static RemoteCallbackList<IGTControllerCallback> callbacks = new RemoteCallbackList<IGTControllerCallback>();

    /** Device side: a controller comes into range. */
    public static void putInRange(String btAddress, String name, String version) {
        inRange.put(btAddress, new String[] { name, version });
    }

    /** Device side: a button or stick on a connected controller; analog values only for a stick. */
    public static void controllerInput(String btAddress, String code, String action, Float... analogData) {
        if (connected.containsKey(btAddress)) {
            ControllerEvent event = new ControllerEvent(btAddress, code, action, Arrays.asList(analogData));
            report(callback -> callback.controllerEvent(event));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IGTController.Stub() {
            public void registerCallback(IGTControllerCallback callback) {
                callbacks.register(callback);
            }

            public void unregisterCallback(IGTControllerCallback callback) {
                callbacks.unregister(callback);
            }

            public void querySavedControllers() {
                reportInfo(saved);
            }

            public void queryCurrentBindings() {
                for (String btAddress : connected.keySet()) {
                    reportBinding(btAddress);
                }
            }

            // a request while a scan runs is ignored
            public void queryRescanOnly() {
                if (!scanning) {
                    scanning = true;
                    status(CONTROLLER_DISCOVERYSCAN_STARTED, "");
                    for (String btAddress : inRange.keySet()) {
                        if (!connected.containsKey(btAddress)) {
                            status(NEW_CONTROLLER_FOUND, btAddress);
                        }
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        scanning = false;
                        status(CONTROLLER_DISCOVERYSCAN_FINISHED, "");
                    }, SCAN_MILLIS);
                }
            }

            public void commandEnableAutoconnect(boolean enable) {
                autoconnect = enable;
                status(enable ? AUTOCONNECT_ENABLED : AUTOCONNECT_DISABLED, "");
                if (enable) {
                    List<String> due = new ArrayList<String>();
                    for (String btAddress : saved) {
                        if (inRange.containsKey(btAddress) && !connected.containsKey(btAddress)) {
                            due.add(btAddress);
                        }
                    }
                    if (due.isEmpty()) {
                        status(AUTOCONNECT_SKIP, "");
                    } else {
                        status(AUTOCONNECT_BEGIN, "");
                        for (String btAddress : due) {
                            connect(btAddress, false);
                        }
                        status(AUTOCONNECT_END, "");
                    }
                }
            }

            public void commandSavedControllerAdd(String btAddress) {
                setSaved(btAddress, true);
            }

            public void commandSavedControllerRemove(String btAddress) {
                setSaved(btAddress, false);
            }

            public void commandSavedControllersClear() {
                List<String> forgotten = new ArrayList<String>(saved);
                saved.clear();
                reportInfo(forgotten);
            }

            public void commandConnectController(String commandId, String btAddress, boolean save) {
                connect(btAddress, save);
            }

            public void commandDisconnectController(String commandId, String btAddress) {
                disconnect(btAddress);
            }

            public void commandDisconnectAllControllers(String commandId) {
                for (String btAddress : new ArrayList<String>(connected.keySet())) {
                    disconnect(btAddress);
                }
            }
        };
    }

    private static void connect(String btAddress, boolean save) {
        status(CONTROLLER_CONNECT_ATTEMPT, btAddress);
        if (!inRange.containsKey(btAddress)) {
            status(CONTROLLER_CONNECT_FAILED, btAddress);
            return;
        }
        if (save) {
            setSaved(btAddress, true);
        }
        if (!connected.containsKey(btAddress)) {
            int player = 1;
            while (connected.containsValue(player)) {
                player++;
            }
            connected.put(btAddress, player);
        }
        status(CONTROLLER_CONNECTED, btAddress + "=player_" + connected.get(btAddress));
        reportBinding(btAddress);
    }

    private static void disconnect(String btAddress) {
        if (connected.remove(btAddress) != null) {
            status(CONTROLLER_DISCONNECTED, btAddress);
        }
    }

    private static void setSaved(String btAddress, boolean save) {
        if (save ? saved.add(btAddress) : saved.remove(btAddress)) {
            reportInfo(Collections.singleton(btAddress));
        }
    }

    private static void reportBinding(String btAddress) {
        status(QUERY_BOUND_CONTROLLERS_VALUE, btAddress + "=player_" + connected.get(btAddress));
        status(CONTROLLER_VERSION, btAddress + "=" + inRange.get(btAddress)[1]);
    }

    private static void reportInfo(Collection<String> btAddresses) {
        List<ControllerInfo> infos = new ArrayList<ControllerInfo>();
        for (String btAddress : btAddresses) {
            String[] device = inRange.get(btAddress);
            Integer player = connected.get(btAddress);
            infos.add(new ControllerInfo(btAddress, device == null ? null : device[0],
                    player == null ? null : "player_" + player,
                    player != null ? "CONNECTED" : device != null ? "IN_RANGE" : "OUT_OF_RANGE",
                    saved.contains(btAddress)));
        }
        ControllerInfo[] reported = infos.toArray(new ControllerInfo[0]);
        report(callback -> callback.controllerInfo(reported));
    }

    private static void status(ServiceStatusEvent.StatusCode code, String encodedData) {
        ServiceStatusEvent event = new ServiceStatusEvent(code, encodedData);
        report(callback -> callback.serviceStatusUpdateEvent(event));
    }

    private interface Report {
        void to(IGTControllerCallback callback) throws RemoteException;
    }

    private static void report(Report report) {
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                report.to(callbacks.getBroadcastItem(i));
            } catch (RemoteException e) {
                // the list drops a client whose process has died
            }
        }
        callbacks.finishBroadcast();
    }
}
