/*
 * Activity that binds to the controller service, shows discovered and bound controllers in two
 * lists keyed by Bluetooth address, and turns switch and button presses into service commands.
 * Service callbacks arrive on the InputHandler, which posts each one as a Runnable onto the thread
 * that created it; those Runnables then change the two maps, the list views and the scan and
 * autoconnect flags. mService stays null until onServiceConnected runs and is set back to null on
 * disconnect, so most command methods check it first. onCreate must look up both list views before
 * binding, because callback handlers add rows to them.
 */
package com.lannero.gtcontrollertestapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.greenthrottle.gcs.api.ControllerEvent;
import com.greenthrottle.gcs.api.ControllerInfo;
import com.greenthrottle.gcs.api.IGTController;
import com.greenthrottle.gcs.api.IGTControllerCallback;
import com.greenthrottle.gcs.api.ServiceStatusEvent;

import java.util.Date;
import java.util.HashMap;

public class ControllerTest extends Activity {
	static private String logContext = "GTControllerTest";

	/**
	 * Remote service interface; it is set only in onServiceConnected and cleared in
	 * onServiceDisconnected.
	 */
	private IGTController mService = null;
    /**
     * Becomes true as soon as bindService accepts the request, before the connection exists, which
     * is why doUnbindService still checks mService for null.
     */
    private boolean mServiceIsConnected = false;
    /**
     * One object acts both as the ServiceConnection passed to bindService and as the callback
     * registered with the service.
     */
    private InputHandler mHandler;
    /**
     * Bound controllers keyed by Bluetooth address; each value holds the row view that is shown in
     * boundControllerList.
     */
    private HashMap<String, BoundController> controllers = new HashMap<String, BoundController>();
    /**
     * Discovered controllers keyed by Bluetooth address; each value holds the row view that is
     * shown in newControllerList.
     */
    private HashMap<String, NewController> newControllers = new HashMap<String, NewController>();
    private LinearLayout newControllerList = null;
    private LinearLayout boundControllerList = null;
    private boolean m_autoConnectSetting = false;  // user setting for autoconnect/rescan
    /**
     * User's scan switch; while it is on, onScanState asks for another rescan after every scan
     * event, so scanning repeats.
     */
    private boolean m_scanSetting = false;
    private boolean m_scanActive;  // always a function of service scan status
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GTLogger.initLogger(logContext + ".log", logContext, false);
		// The handler is built here, on the UI thread, so the Handler it creates in its field
		// initializer posts callback work to this thread.
		mHandler = new InputHandler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stub);
        newControllerList = (LinearLayout)findViewById(R.id.NewControllerList);
        boundControllerList = (LinearLayout)findViewById(R.id.BoundControllerList);
              
        // Binding comes last so that every view the callbacks touch has already been looked up.
        doBindService();
	}
	
	@Override
	public void onDestroy() {
		 GTLogger.e(logContext, "DESTRUCTION!");
		 // Unregisters the callback and unbinds, so the service does not keep a reference to this
		 // destroyed activity.
		 doUnbindService(); 
		 super.onDestroy();
	}

	private String getTid() {
		// Built from the process id, not a thread id, so every command from this process carries
		// the same tag; for example, pid 4321 gives "tid_4321".
		return String.format("tid_%d", android.os.Process.myPid());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stub, menu);
		return true;
	}
	
	public void doBindService() {
        GTLogger.e(logContext, "BIND SERVICE");
        if(!mServiceIsConnected) {
            // The intent action is the interface's fully qualified class name; the matching
            // service is then resolved and targeted by package and class name.
            Intent intent = new Intent(IGTController.class.getName());
            ServiceInfo service = getPackageManager().resolveService(intent, 0).serviceInfo;
            intent.setClassName(service.packageName, service.name);
            // Stores whether the bind request was accepted; onServiceConnected sets the flag to
            // true again once the binder actually arrives.
            mServiceIsConnected = bindService(intent, mHandler, Context.BIND_AUTO_CREATE);
        }
    }

	
    public void doUnbindService() {
        if (mServiceIsConnected) {
            // the binding may still be pending, so the service interface can be missing
            if (mService != null) {
                try {
                    // The callback is removed before unbinding, while the binder can still be
                    // reached.
                    mService.unregisterCallback(mHandler);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            try
            {
                // Any exception from unbindService is caught and ignored, so the flag below is
                // still cleared.
                unbindService(mHandler);
            }
            catch (Exception e)
            {
            }
            mServiceIsConnected = false;
        }
    }
    
    public void doScanToggle(View v) {
    	Switch s = (Switch)v;
		// The field has to be updated first, because onScanState reads it when the next scan event
		// arrives.
		m_scanSetting = s.isChecked();
		GTLogger.e(logContext, "Search for new controllers: " + m_scanSetting);
		try {
			if (m_scanSetting == true) {
				// the service may not be bound yet, or may be lost
				if (mService != null) {
					mService.queryRescanOnly();
				}
			} else {
				// If a scan is still running, the session is not ended here; when the finished
				// event arrives, onScanState sees the switch is off and ends the session then.
				if (!m_scanActive) {
					onScanSessionEnded();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    // tells the service that we always want to save this controller when found.
    public void setControllerSaved(String btAddress, boolean saved) {
    	// Only the service is told here; the row's m_saved and checkbox change later, when the
    	// service reports controller info that passes through updateControllerSaved.
    	GTLogger.e(logContext, "SAVE CONTROLLER " + btAddress + " " + saved);
    	if (mService != null) {
    		try {
    			if (saved) {
    				mService.commandSavedControllerAdd(btAddress);
    			} else {
    				mService.commandSavedControllerRemove(btAddress);
    			}
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public void doAutoconnectToggle(View v) {
    	Switch s = (Switch)v;
		m_autoConnectSetting = s.isChecked();
		GTLogger.e(logContext, "Autoconnect: enable: ");
		if (mService != null) {
			try {
				// The service is told the new value only if it is bound, but the button state
				// below changes either way.
				mService.commandEnableAutoconnect(m_autoConnectSetting);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// if autoconnect enabled -> disable bound controller disconnect buttons
		//                disabled -> enabled
		setDisconnectButtonsEnabled(!m_autoConnectSetting);
    }
    
    private void setDisconnectButtonsEnabled(boolean state) {
    	// Disconnect buttons are enabled only when autoconnect is off; the header text tells the
    	// user why they are greyed out.
    	for (BoundController b : controllers.values()) {
			b.connectToggleButton.setEnabled(state);
		}
    	String boundControllersHeader = "Bound Controllers";
    	if (!state) {
    		boundControllersHeader += " - disable autoconnect to allow disconnect";
    	} 
    	TextView v = (TextView)findViewById(R.id.textBoundControllers);
    	v.setText(boundControllersHeader);
    }
    
    /**
     * The three commands run in this order: autoconnect is turned off first, so the service does
     * not reconnect controllers while the saved list is being cleared and every controller is
     * disconnected.
     */
    public void doClearCache(View v) {
    	GTLogger.e(logContext, "Clear controller cache");
    	if (mService != null) {
    		try {
				// make sure autoconnect is disabled
				mService.commandEnableAutoconnect(false);
				// make sure this setting is sync'd up in our UI
				Switch s = (Switch)findViewById(R.id.switchAutoconnect);
				// setChecked does not fire the switch's click handler, so the stored setting is
				// updated by hand on the next line.
				s.setChecked(false);
				m_autoConnectSetting = false;
				// clear the cache
				mService.commandSavedControllersClear();
				// disconnect all controllers
				mService.commandDisconnectAllControllers(getTid());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Only logs the text; no view is updated.
     */
    private void setServiceStatusText(String s) {
    	GTLogger.e(logContext, s);
    }
    
    /**
     * Only logs the text, like setServiceStatusText.
     */
    private void setServiceConnectStatusText(String s) {
    	GTLogger.e(logContext, s);
    }
    
    /**
     * A failed attempt clears the shared "connecting" indicator and records the time and address,
     * for example "02:15:07: <address>".
     */
    private void onConnectFailed(String controllerId) {
    	CheckedTextView chkBox = (CheckedTextView)findViewById(R.id.checkedConnecting);
		chkBox.setChecked(false);
		TextView v = (TextView)findViewById(R.id.textAttempting);
		v.setText("(none)");
		
		v = (TextView)findViewById(R.id.textFailed);
    	v.setText(getTimestamp() + ": " + controllerId);
    	
    	GTLogger.e(logContext, "Connect failed: " + controllerId);
    }
    
    /**
     * Only one attempt is shown at a time; a new attempt overwrites the address shown for the
     * previous one.
     */
    private void onConnectAttempt(String controllerId) {
    	CheckedTextView chkBox = (CheckedTextView)findViewById(R.id.checkedConnecting);
		chkBox.setChecked(true);
		TextView v = (TextView)findViewById(R.id.textAttempting);
		v.setText(controllerId);
		
		GTLogger.e(logContext, "Connect attempt begin: " + controllerId);
    }
    
    /**
     * Clears the indicator set by onConnectAttempt; the bound list is filled in separately, by
     * QUERY_BOUND_CONTROLLERS_VALUE.
     */
    private void onConnectSuccess(String controllerId) {
    	CheckedTextView chkBox = (CheckedTextView)findViewById(R.id.checkedConnecting);
		chkBox.setChecked(false);
		TextView v = (TextView)findViewById(R.id.textAttempting);
		v.setText("(none)");
		
		GTLogger.e(logContext, "Connect succeeded: " + controllerId);
    }
    
    private void onScanState(boolean state) {
    	CheckedTextView chkBox = (CheckedTextView)findViewById(R.id.checkedScanning);
		chkBox.setChecked(state);
		GTLogger.e(logContext, "Scan active: " + state);
		
		// Stored so that NewController rows created during a scan start with their connect button
		// disabled.
		m_scanActive = state;
		
		// When a scan finishes with the switch off, the session ends; with the switch on, only the
		// connect buttons are re-enabled.
		if (!state) {  // scan state changed to not active
			if (!m_scanSetting) {
				onScanSessionEnded();
			} 
			setConnectButtonsEnabled(true);
		} else {
			setConnectButtonsEnabled(false);
		}
		
		// if we have scan mode on, restart
		if (m_scanSetting) {
			try {
				mService.queryRescanOnly();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }
    
    private void setConnectButtonsEnabled(boolean state) {
		// Connect buttons on discovered rows are enabled only while no scan is running.
		for (NewController b : newControllers.values()) {
			b.connectButton.setEnabled(state);
		}
		String newControllersHeader = "New Controllers";
    	if (!state) {
    		newControllersHeader += " - disable scan to allow connect";
    	} 
    	TextView v = (TextView)findViewById(R.id.textNewControllers);
    	v.setText(newControllersHeader);
	}
    
    /**
     * Re-applies the user's autoconnect choice; nothing is sent when that choice is off.
     */
    private void onScanSessionEnded() {
    	// set autoconnect to previous state (meaning, since scan button keeps scanning, previous state
		// would have been disabled
		Switch s = (Switch)findViewById(R.id.switchAutoconnect);
		if (m_autoConnectSetting) {
			if (mService != null) {
				try {
					mService.commandEnableAutoconnect(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			s.setChecked(true);
		}
		
		s.setEnabled(true);
		setConnectButtonsEnabled(true);
	}
    
    private void onAutoConnectEnabled(boolean state) {
    	// Shows the service's reported state on the switch without changing m_autoConnectSetting,
    	// so the user's own choice is kept.
    	Switch s = (Switch)findViewById(R.id.switchAutoconnect);
    	s.setChecked(state);
    	GTLogger.e(logContext, "Autoconnect enabled: " + state);
    }
    
    public String getTimestamp() {
    	Date now = new Date();
  		// "hh" is the 12-hour clock with no AM/PM marker, so 14:05:09 becomes "02:05:09".
  		String stamp = (String)DateFormat.format("hh:mm:ss", now);
  		return stamp;
    }
    
    /**
     * Returns false for an address that is already listed, and leaves that row untouched; callers
     * use false to switch to an update instead.
     */
    public boolean addNewController(String btaddr, boolean saved) {
    	boolean ret = false;
    	// Only newControllers is checked, so an address can be in both maps at once;
    	// QUERY_BOUND_CONTROLLERS_VALUE removes it from this map afterwards.
    	if (!newControllers.containsKey(btaddr)) {
    		NewController nc = new NewController(btaddr, saved);
    		newControllers.put(btaddr, nc);
    		newControllerList.addView(nc.newControllerView);
			ret = true;
    	} 
    	return ret;
    }
    
    /**
     * Removes both the row view and the map entry; returns false if the address is not in the map.
     */
    public boolean removeNewController(String btaddr) {
    	boolean ret = false;
    	if (newControllers.containsKey(btaddr)) {
    		NewController nc = newControllers.get(btaddr);
    		newControllerList.removeView(nc.newControllerView);
    		newControllers.remove(btaddr);
    		ret = true;
    	} 
    	return ret;
    }
    
    /**
     * A new row is shown as connected at once; returns false for a duplicate, and the caller then
     * updates the player name instead.
     */
    public boolean addBoundController(String btaddr, String player) {
    	boolean ret = false;
    	if (!controllers.containsKey(btaddr)) {
			BoundController bc = new BoundController(btaddr, player);
			controllers.put(btaddr, bc);
			boundControllerList.addView(bc.controllerView);
			bc.connectedCheckTextView.setChecked(true);
			ret = true;
		}
    	return ret;
    }
    
    /**
     * Returns true if the address is in either map, but only discovered rows take the new saved
     * state.
     */
    public boolean updateControllerSaved(String btaddr, boolean saved) {
    	boolean ret = false;
    	if (newControllers.containsKey(btaddr)) {
    		NewController nc = newControllers.get(btaddr);
    		nc.setSaved(saved);
    		ret = true;
    	} else if (controllers.containsKey(btaddr)) {
			// TODO - do something about bound controllers?
			ret = true;
		}
    	return ret;
    }
    
    public boolean removeBoundController(String btaddr) {
    	boolean ret = false;
    	if (controllers.containsKey(btaddr)) {
			BoundController bc = controllers.get(btaddr);
			// Marks the row disconnected before its view is removed, so the row object is left in
			// a consistent state.
			bc.onDisconnect();
			boundControllerList.removeView(bc.controllerView);
			controllers.remove(btaddr);
			ret = true;
		}
    	return ret;
    }

	/**
	 * Row for a bound controller; its button disconnects while connected is true and connects
	 * otherwise.
	 */
	public class BoundController {
		public String btAddress = null;
		public String bindName = null; 
		public View controllerView = null;
		public TextView eventText = null;
		public TextView playerNameView = null;
		public TextView versionView = null;
		private boolean m_saved = false;
		public Button connectToggleButton = null;
		public CheckedTextView connectedCheckTextView = null;
		/**
		 * Starts as true because a row is created only when the service reports the controller as
		 * bound; only onDisconnect sets it to false.
		 */
		public boolean connected = true;
		public BoundController(String address, String name) {
			this.btAddress = address;
			this.bindName = name;
			// create the controller view;
			LayoutInflater inflater = (LayoutInflater)ControllerTest.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
			// Inflated without a parent; addBoundController attaches the view to
			// boundControllerList.
			controllerView = inflater.inflate(R.layout.controller_info, null);
			
			playerNameView = (TextView)controllerView.findViewById(R.id.controllerName);
			playerNameView.setText(this.bindName);
			
			versionView = (TextView)controllerView.findViewById(R.id.controllerVersion);
			
			// set the btaddress
			TextView tv = (TextView)controllerView.findViewById(R.id.controllerBTAddress);
			tv.setText(btAddress);
			
			// get the connected checkbox
			connectedCheckTextView = (CheckedTextView)controllerView.findViewById(R.id.checkedControllerConnect);
			
			eventText = (TextView)controllerView.findViewById(R.id.controllerEvent);
			
			connectToggleButton = (Button)controllerView.findViewById(R.id.buttonControllerDisconnect);
			// if autoconnect enabled, disable the disconnect button
			if (m_autoConnectSetting) {
				connectToggleButton.setEnabled(false);
			}
			
			connectToggleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The action is chosen at click time from connected, so the same button serves
					// both purposes.
					if (connected) {
						doControllerDisconnect();
					} else {
						doControllerConnect();
					}
				}
			});
		}
		
		public void onDisconnect() {
			connected = false;
			connectedCheckTextView.setChecked(false);
			// The label changes here, but the click handler decides its action from connected, not
			// from the label.
			connectToggleButton.setText("Connect");
		}
		
		public void doControllerDisconnect() {
			GTLogger.e(logContext, "DISCONNECT CONTROLLER " + btAddress);
			if (mService != null) {
				try {
					mService.commandDisconnectController(getTid(), this.btAddress);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		public void doControllerConnect() {
			GTLogger.e(logContext, "CONNECT CONTROLLER " + this.btAddress);
			try {
				mService.commandConnectController(getTid(), this.btAddress, true);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		
		public void updateEventText(String newText) {
			if (eventText != null) {
				eventText.setText(newText);
			}
		}
		
		public void updatePlayerName(String newName) {
			// The view is rewritten only when the name is first set or has changed; for example,
			// "Player_1" to "Player_2" updates the view, and "Player_2" again does nothing.
			if ((bindName == null) || (!bindName.equals(newName))) {
				bindName = newName;
				playerNameView.setText(bindName);
			}
		}
		
		public void updateVersion(String version) {
			versionView.setText(version);
		}
	}

	/**
	 * Row for a discovered, not yet bound controller; it lets the user connect it or mark it as
	 * saved.
	 */
	public class NewController {
		public String btAddress = null;
		public View newControllerView = null;
		public Button connectButton = null;
		/**
		 * Mirrors the service's saved state; the checkbox click sends the opposite of this value.
		 */
		private boolean m_saved = false;
		CheckBox savedCheckbox;
		public NewController(String address, boolean saved) {
			btAddress = address;
			// create the controller view;
			LayoutInflater inflater = (LayoutInflater)ControllerTest.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
			newControllerView = inflater.inflate(R.layout.new_controller, null);
			
			// set the btaddress
			TextView tv = (TextView)newControllerView.findViewById(R.id.newControllerName);
			tv.setText(btAddress);
			
			connectButton = (Button)newControllerView.findViewById(R.id.buttonNewConnect);
			// set disable state (on scan)
			connectButton.setEnabled(!m_scanActive);
			connectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doControllerConnect();
				}
			});
			
			savedCheckbox = (CheckBox)newControllerView.findViewById(R.id.checkboxSaved);
			// set state
			setSaved(saved);
			savedCheckbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Requests the change from the service and does not set m_saved locally; the
					// value is corrected when the service's update reaches updateControllerSaved.
					setControllerSaved(btAddress, !m_saved);
				}
			});
		}
		
		public void setSaved(boolean saved) {
			m_saved = saved;
			savedCheckbox.setChecked(saved);
		}
		
		public void doControllerConnect() {
			GTLogger.e(logContext, "CONNECT CONTROLLER " + this.btAddress);
			if (mService != null) {
				try {
					mService.commandConnectController(getTid(), this.btAddress, true);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Binder callbacks run on binder threads, so each one only posts a Runnable here and every
	 * view or map change happens on the UI thread.
	 */
	public class InputHandler extends IGTControllerCallback.Stub implements ServiceConnection
	{

        /**
         * The no-argument Handler binds to the looper of the thread that constructs this object,
         * which is the UI thread in onCreate.
         */
        Handler mCallbackHandler = new Handler();
        @Override
        public void controllerEvent(ControllerEvent e) throws RemoteException {
    	    mCallbackHandler.post(new ControllerEventHandler(e));
        }

        public void valueChanged(int value) throws RemoteException {
            // Posts an empty Runnable, so the value is dropped.
            mCallbackHandler.post(new Runnable() {
                public void run() {
                }
            });
        }

        @Override
        public void commandAck(String commandId, String result) throws RemoteException {
        }

		@Override
		public void serviceStatusUpdateEvent(ServiceStatusEvent e) throws RemoteException {
			if(e!=null){
                // Only the encoded data string and the status code go to the UI thread; a null
                // event is dropped.
                mCallbackHandler.post(new StatusUpdateEventHandler(e.encodedData(),
                                                                 e.code()));
            }
		}

        @Override
        public void controllerInfo(ControllerInfo[] infos) throws RemoteException {
            mCallbackHandler.post(new ControllerInfoHandler(infos));
        }

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			GTLogger.e(logContext, "SERVICE CONNECTED");
			// Wraps the binder in the interface proxy before it is used.
			mService = IGTController.Stub.asInterface(service);
            try {
                // The callback is registered before the queries, so their replies reach this
                // handler.
                mService.registerCallback(this);
                // Autoconnect is turned off at connect time to match m_autoConnectSetting, which
                // starts as false.
                mService.commandEnableAutoconnect(false);
                // query saved controllers and local bindings
                mService.querySavedControllers();
                mService.queryCurrentBindings();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mServiceIsConnected = true;
            CheckedTextView chkBox = (CheckedTextView)findViewById(R.id.checkedServiceBound);
            chkBox.setChecked(true);
		}

		/**
		 * mService is cleared here, so later UI commands send nothing until a new bind
		 * connects.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			GTLogger.e(logContext, "SERVICE DISCONNECTED");
			mService = null;
            mServiceIsConnected = false;

            CheckedTextView chkBox = (CheckedTextView)findViewById(R.id.checkedServiceBound);
            chkBox.setChecked(false);
		}

		/**
		 * Decodes one status event; for most codes the data is a controller address, sometimes
		 * followed by "=" and a second value.
		 */
		public class StatusUpdateEventHandler implements Runnable{
            String mControllerId = null;
            String mPlayer = null;
            /**
             * Set only when the second value contains an underscore.
             */
            int mPlayerId = -1;
            ServiceStatusEvent.StatusCode mStatus = ServiceStatusEvent.StatusCode.INVALID;

			public StatusUpdateEventHandler(String controllerId, ServiceStatusEvent.StatusCode status){
				this.mControllerId = controllerId;
				this.mStatus = status;
			}

            /**
             * Splits "address=value" in place; for example, "AA:BB=Player_2" gives the address
             * "AA:BB", the player "Player_2" and the id 2. Data with no "=" leaves mPlayer null.
             */
            void splitControllerAndPlayer() {
                String delims = "[=]";
                String[] list;

                if (mControllerId.contains("=")) {
                    list = mControllerId.split(delims);
                    mControllerId = list[0];
                    mPlayer = list[1];
                    if(mPlayer.contains("_")) {
                        mPlayerId = Integer.parseInt(mPlayer.split("_")[1]);
                    }
                }
            }
			
			@Override
			public void run() {
				switch(mStatus){
				// The log line runs before the split, so it shows the raw data.
				case NEW_CONTROLLER_FOUND:{
					GTLogger.i(logContext, "Received NEW_CONTROLLER_FOUND with data: " + mControllerId);
                    splitControllerAndPlayer();
                    addNewController(this.mControllerId, false);
					setServiceConnectStatusText("Found: " + mControllerId);
					break;
				}
				case CONTROLLER_CONNECTED:{
                    splitControllerAndPlayer();
					GTLogger.i(logContext, "Received CONTROLLER_CONNECTED with data: " + mControllerId + " player: " + mPlayer);
					onConnectSuccess(mControllerId);
					break;
				}
				// No split happens here, so the data is taken as a plain address; the controller
				// goes back to the discovered list marked as saved.
				case CONTROLLER_DISCONNECTED:{
                    setServiceConnectStatusText("Disconnected: " + this.mControllerId);
                    removeBoundController(mControllerId);
					// now, remove from "bound" list and move to new controllers list
					addNewController(this.mControllerId, true);
					break;
				}
				case CONTROLLER_DISCOVERYSCAN_STARTED:{
					onScanState(true);
					break;
				}
				case CONTROLLER_DISCOVERYSCAN_FINISHED:{
					onScanState(false);
					break;
				}
				// Adds a bound row, or updates the player name on an existing one, then removes
				// the address from the discovered list.
				case QUERY_BOUND_CONTROLLERS_VALUE:{
                    splitControllerAndPlayer();
					GTLogger.i(logContext, "Received QUERY_BOUND_CONTROLLERS_VALUE with data: " + mControllerId + " player: " + mPlayer);
					if (!addBoundController(mControllerId, mPlayer)) {
						BoundController bc = controllers.get(mControllerId);
						bc.updatePlayerName(mPlayer);
					}
					removeNewController(mControllerId);
					break;
				}

                // These cases pass the raw data through as the controller id, without splitting
                // it.
                case CONTROLLER_CONNECT_ATTEMPT: {
                    onConnectAttempt(mControllerId);
                    break;
                }

                case CONTROLLER_CONNECT_FAILED: {
                    onConnectFailed(mControllerId);
                    break;
                }

                // The three autoconnect progress codes are only logged.
                case AUTOCONNECT_BEGIN: {
                    setServiceStatusText("Beginning autoconnect");
                    break;
                }

                case AUTOCONNECT_END: {
                    setServiceStatusText("Ending autoconnect");
                    break;
                }

                case AUTOCONNECT_SKIP: {
                    setServiceStatusText("Skipped autoconnect");
                    break;
                }

                // These two codes only move the switch, through onAutoConnectEnabled.
                case AUTOCONNECT_ENABLED: {
                    onAutoConnectEnabled(true);
                    break;
                }

                case AUTOCONNECT_DISABLED: {
                    onAutoConnectEnabled(false);
                    break;
                }

                // Expects the data as address=version; a version for an address not in the bound
                // map is dropped.
                case CONTROLLER_VERSION:{
                    //version split into btaddr=version, so player variable is version
                    splitControllerAndPlayer();
                    GTLogger.i(logContext, "Received CONTROLLER_VERSION with data: " + mControllerId + " version: " + mPlayer);
                    BoundController c = controllers.get(mControllerId);
                    if (c != null) {
                        c.updateVersion(mPlayer);
                    }
                    break;
                }

                // Any other status code is ignored.
                default:
                    break;

				}
			}
		}

        /**
         * Shows the latest input event on the matching bound row.
         */
        public class ControllerEventHandler implements Runnable{
            ControllerEvent mEvent = null;

            public ControllerEventHandler(ControllerEvent e){
                this.mEvent= e;
            }

            @Override
            public void run() {
                // Events from addresses that have no bound row are logged and dropped.
                if (controllers.containsKey(mEvent.id())) {
                    // Text is "<code> - <action>", with " analog: " and the analog values appended
                    // when analog data is present.
                    String eventText = mEvent.cCode().toString() + " - " + mEvent.action().toString();
                    if (!mEvent.analogData().isEmpty())
                        eventText += " analog: " + mEvent.analogValuesToString();

                    controllers.get(mEvent.id()).updateEventText(eventText);
                } else {
                    GTLogger.e(logContext, "Failed to find controller with id " + mEvent.id());
                }
            }
        }

        /**
         * Handles a controller info reply by adding each address to the discovered list or
         * refreshing its saved flag.
         */
        public class ControllerInfoHandler implements Runnable{
            ControllerInfo[] mInfos = null;

            public ControllerInfoHandler(ControllerInfo[] infos){
                this.mInfos= infos;
            }
            @Override
            public void run() {
                // Each entry is logged, with null names printed as "(null)", then merged into the
                // discovered list.
                for(ControllerInfo ctrlInfo : mInfos) {
                    GTLogger.i(logContext,
                            "controller bt address = " + ctrlInfo.btAddress()
                                    + " controller name = " + ((ctrlInfo.name() == null) ? "(null)" : ctrlInfo.name())
                                    + " controller cname = " + ((ctrlInfo.sysCName() == null) ? "(null)" : ctrlInfo.sysCName())
                                    + " status = " + ctrlInfo.state().toString()
                                    + " saved =" + ctrlInfo.isSaved());

                    //add controllers not bound already to the new controllers list
                    if(!addNewController(ctrlInfo.btAddress(), ctrlInfo.isSaved())) {
                        // addNewController fails only when the address is already in
                        // newControllers, so this call always takes that map's branch and
                        // refreshes the checkbox.
                        updateControllerSaved(ctrlInfo.btAddress(), ctrlInfo.isSaved());
                    }
                }

                GTLogger.i(logContext, "(no more controller info objects in message)");

            }
        }


	}

}
