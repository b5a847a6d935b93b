/*
 * Drives the ControllerTest activity under Robolectric against StandInControllerService, whose
 * static collections and flags each test seeds before start and checks after acting. A test puts
 * controllers in range, saves or connects them (directly in the static collections or through a
 * second client binder), then starts the screen, works its views by id and reads back rows,
 * switches and labels. The helpers keep one order: start before any view lookup, idle after each
 * click so anything queued on the main looper runs before the asserts, and scanPeriod where a scan
 * must finish.
 */
package com.lannero.gtcontrollertestapp;

import static com.greenthrottle.gcs.api.StandInControllerService.SCAN_MILLIS;
import static com.greenthrottle.gcs.api.StandInControllerService.connected;
import static com.greenthrottle.gcs.api.StandInControllerService.inRange;
import static com.greenthrottle.gcs.api.StandInControllerService.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.greenthrottle.gcs.api.ControllerEvent;
import com.greenthrottle.gcs.api.IGTController;
import com.greenthrottle.gcs.api.ServiceStatusEvent;
import com.greenthrottle.gcs.api.StandInControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

/** What the screen does, each worked as a user would, against the stand-in service as Robolectric binds it. */
@RunWith(RobolectricTestRunner.class)
public class ControllerScreenTest {
    /**
     * Two Bluetooth addresses; PAD is put in range in every test that uses it, while OTHER is at
     * times only saved, so a connect to it fails.
     */
    private static final String PAD = "00:11:22:33:44:01";
    private static final String OTHER = "00:11:22:33:44:02";

    /**
     * Set by start; every view helper reads it, so they work only after start.
     */
    private ActivityController<ControllerTest> screen;

    /** The stand-in's state is static and outlives a test, as the real service's outlives a binding. */
    @Before
    public void forgetTheStandInsState() {
        inRange.clear();
        saved.clear();
        connected.clear();
        StandInControllerService.autoconnect = false;
        // A scanning flag left true by a test that ended mid-scan would make queryRescanOnly
        // ignore the next scan request.
        StandInControllerService.scanning = false;
        // A fresh list drops the callback of the previous test's activity, which would otherwise
        // also get every report sent in this test.
        StandInControllerService.callbacks = new RemoteCallbackList<>();
    }

    /** Another client of the service, as another app would use it. */
    private static IGTController otherClient() {
        // Each call gives a new binder over the same static state, so commands sent through it
        // change what the screen later reads from the service.
        return IGTController.Stub.asInterface(new StandInControllerService().onBind(null));
    }

    private ControllerTest start() {
        // setup takes the activity through create, start and resume; the idle after it lets the
        // service's answers reach the screen before any view is read.
        screen = Robolectric.buildActivity(ControllerTest.class).setup();
        idle();
        return screen.get();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; delayed ones, such as the scan-finished
        // report, stay queued until the clock moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scanPeriod() {
        // Moves the main looper's clock on by SCAN_MILLIS (5000 ms), so the finish that
        // queryRescanOnly posted with that delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SCAN_MILLIS));
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Checkable) screen.get().findViewById(id)).isChecked();
    }

    /** the row under New Controllers (list NewControllerList) or Bound Controllers that shows the address */
    private View row(int listId, int addressId, String btAddress) {
        LinearLayout list = screen.get().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // addressId names the child that shows the address; a row without that child would
            // throw a NullPointerException here.
            if (((TextView) row.findViewById(addressId)).getText().toString().equals(btAddress)) {
                return row;
            }
        }
        // null means no row shows the address, which tests assert to check that a controller left
        // a list.
        return null;
    }

    private View newRow(String btAddress) {
        return row(R.id.NewControllerList, R.id.newControllerName, btAddress);
    }

    private View boundRow(String btAddress) {
        return row(R.id.BoundControllerList, R.id.controllerBTAddress, btAddress);
    }

    /** a scan switched on and off again, so the controllers in range are listed and can be connected */
    private void scanOnce() {
        // The first click starts a scan, which reports each in-range controller that is not
        // connected as found; the second switches scanning off so the connect buttons are enabled.
        click(R.id.switchScan);
        click(R.id.switchScan);
        // The scan already running still ends only through its delayed finish, so this clears the
        // service's scanning flag before the test goes on.
        scanPeriod();
    }

    @Test
    public void startListsSavedAndConnectedControllers() throws Exception {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        StandInControllerService.putInRange(OTHER, "other", "2.1");
        otherClient().commandSavedControllerAdd(PAD);
        // Connected with no one else connected, so the service gives OTHER player_1; save is
        // false, so OTHER is not saved.
        otherClient().commandConnectController("setup", OTHER, false);

        start();

        assertTrue(checked(R.id.checkedServiceBound));
        assertTrue(((Checkable) newRow(PAD).findViewById(R.id.checkboxSaved)).isChecked());
        // OTHER is connected, so it shows only under Bound Controllers, not under New Controllers.
        assertNull(newRow(OTHER));
        View bound = boundRow(OTHER);
        assertEquals("player_1", ((TextView) bound.findViewById(R.id.controllerName)).getText().toString());
        assertEquals("2.1", ((TextView) bound.findViewById(R.id.controllerVersion)).getText().toString());
        assertFalse(checked(R.id.switchAutoconnect));
    }

    @Test
    public void optionsMenuHasSettings() {
        ControllerTest activity = start();

        // The action bar's view id is looked up by name among the framework's resources.
        int actionBar = Resources.getSystem().getIdentifier("action_bar", "id", "android");
        Toolbar bar = activity.getWindow().getDecorView().findViewById(actionBar);
        assertEquals("Settings", bar.getMenu().findItem(R.id.menu_settings).getTitle().toString());
    }

    @Test
    public void scanListsControllersInRangeAndRepeatsUntilSwitchedOff() {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        start();

        click(R.id.switchScan);
        assertTrue(checked(R.id.checkedScanning));
        assertEquals("New Controllers - disable scan to allow connect", text(R.id.textNewControllers));
        // While a scan runs, connecting is locked and the heading says so.
        assertFalse(newRow(PAD).findViewById(R.id.buttonNewConnect).isEnabled());

        scanPeriod();
        // The delayed finish has set scanning to false, and only queryRescanOnly sets it true
        // again, so the screen asked for another scan when the first one finished.
        assertTrue(StandInControllerService.scanning);
        assertTrue(checked(R.id.checkedScanning));

        click(R.id.switchScan);
        // Switching off leaves the running scan to end on its own; one period lets it end, and no
        // new scan is asked for.
        scanPeriod();
        assertFalse(StandInControllerService.scanning);
        assertFalse(checked(R.id.checkedScanning));
        assertTrue(newRow(PAD).findViewById(R.id.buttonNewConnect).isEnabled());
        assertEquals("New Controllers", text(R.id.textNewControllers));
    }

    @Test
    public void connectBindsAControllerInRangeAndReportsOneOutOfRange() {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        saved.add(PAD);
        // PAD is saved and in range, OTHER only saved and out of range, so both are listed without
        // a scan but only PAD can connect.
        saved.add(OTHER);
        start();

        newRow(PAD).findViewById(R.id.buttonNewConnect).performClick();
        idle();
        assertNull(newRow(PAD));
        View bound = boundRow(PAD);
        assertEquals("player_1", ((TextView) bound.findViewById(R.id.controllerName)).getText().toString());
        assertEquals("1.0", ((TextView) bound.findViewById(R.id.controllerVersion)).getText().toString());
        // Once the connect has ended, no attempt is shown as running.
        assertEquals("(none)", text(R.id.textAttempting));
        assertFalse(checked(R.id.checkedConnecting));

        newRow(OTHER).findViewById(R.id.buttonNewConnect).performClick();
        idle();
        // connect finds OTHER out of range and reports CONNECT_FAILED; the screen shows the
        // address after a time of day in hh:mm:ss form.
        assertTrue(text(R.id.textFailed).matches("\\d\\d:\\d\\d:\\d\\d: " + OTHER));
        assertFalse(connected.containsKey(OTHER));
    }

    @Test
    public void savedBoxSavesAndForgetsAsTheServiceReports() {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        start();
        // PAD is neither saved nor connected, so only a scan lists it under New Controllers.
        scanOnce();
        View box = newRow(PAD).findViewById(R.id.checkboxSaved);

        box.performClick();
        idle();
        // Each click sends an add or a remove, and the box is read after idle to check that it
        // follows what the service reported back.
        assertTrue(saved.contains(PAD));
        assertTrue(((Checkable) box).isChecked());

        box.performClick();
        idle();
        assertFalse(saved.contains(PAD));
        assertFalse(((Checkable) box).isChecked());
    }

    @Test
    public void disconnectMovesTheControllerBackUnderNewControllers() throws Exception {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        // save is true, so PAD is also saved and, once disconnected, is listed again with its
        // saved box checked.
        otherClient().commandConnectController("setup", PAD, true);
        start();

        boundRow(PAD).findViewById(R.id.buttonControllerDisconnect).performClick();
        idle();

        assertNull(boundRow(PAD));
        assertTrue(((Checkable) newRow(PAD).findViewById(R.id.checkboxSaved)).isChecked());
        assertFalse(connected.containsKey(PAD));
    }

    @Test
    public void autoconnectConnectsSavedControllersAndLocksDisconnect() throws Exception {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        saved.add(PAD);
        start();

        // PAD is saved, in range and not connected, so enabling autoconnect connects it in the
        // service's autoconnect pass.
        click(R.id.switchAutoconnect);
        assertTrue(StandInControllerService.autoconnect);
        assertFalse(boundRow(PAD).findViewById(R.id.buttonControllerDisconnect).isEnabled());
        assertEquals("Bound Controllers - disable autoconnect to allow disconnect", text(R.id.textBoundControllers));

        click(R.id.switchAutoconnect);
        assertFalse(StandInControllerService.autoconnect);
        assertTrue(boundRow(PAD).findViewById(R.id.buttonControllerDisconnect).isEnabled());
        assertEquals("Bound Controllers", text(R.id.textBoundControllers));

        // A change made by another client reaches the switch only through the service's
        // AUTOCONNECT_ENABLED report.
        otherClient().commandEnableAutoconnect(true);
        idle();
        assertTrue(checked(R.id.switchAutoconnect));
    }

    @Test
    public void clearCacheForgetsAndDisconnectsEverything() {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        StandInControllerService.putInRange(OTHER, "other", "2.1");
        saved.add(PAD);
        saved.add(OTHER);
        start();
        click(R.id.switchAutoconnect);
        // Both addresses are saved and in range, so the autoconnect pass connects them as player_1
        // and player_2.
        assertEquals(2, connected.size());

        click(R.id.buttonClearCache);

        assertFalse(checked(R.id.switchAutoconnect));
        assertFalse(StandInControllerService.autoconnect);
        assertTrue(saved.isEmpty());
        assertTrue(connected.isEmpty());
        assertEquals(0, ((LinearLayout) screen.get().findViewById(R.id.BoundControllerList)).getChildCount());
        // PAD is still in range, so it stays under New Controllers, with its saved box cleared.
        assertFalse(((Checkable) newRow(PAD).findViewById(R.id.checkboxSaved)).isChecked());
    }

    @Test
    public void controllerInputShowsOnItsRow() throws Exception {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        otherClient().commandConnectController("setup", PAD, false);
        start();
        TextView event = boundRow(PAD).findViewById(R.id.controllerEvent);

        // controllerInput reports only for connected addresses; a button press carries no analog
        // values, so the row shows just code and action.
        StandInControllerService.controllerInput(PAD, "BUTTON_A", "PRESSED");
        idle();
        assertEquals("BUTTON_A - PRESSED", event.getText().toString());

        // The two stick values follow "analog:" in List.toString form.
        StandInControllerService.controllerInput(PAD, "LEFT_STICK", "MOVED", 0.5f, -0.25f);
        idle();
        assertEquals("LEFT_STICK - MOVED analog: [0.5, -0.25]", event.getText().toString());
    }

    /** Reports the service may send about addresses the bound list holds, or doesn't. */
    @Test
    public void reportsChangeOnlyTheirOwnBoundRow() throws Exception {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        otherClient().commandConnectController("setup", PAD, false);
        start();
        View bound = boundRow(PAD);

        // Item 0 is the screen's callback, the only one registered since the list was replaced
        // before this test; reports are sent to it directly, not through the service.
        StandInControllerService.callbacks.getRegisteredCallbackItem(0).serviceStatusUpdateEvent(new ServiceStatusEvent(
                ServiceStatusEvent.StatusCode.QUERY_BOUND_CONTROLLERS_VALUE, PAD + "=player_3"));
        // OTHER has no bound row, so its input must not land on PAD's row, whose event text stays
        // empty.
        StandInControllerService.callbacks.getRegisteredCallbackItem(0).controllerEvent(
                new ControllerEvent(OTHER, "BUTTON_B", "PRESSED", Collections.<Float>emptyList()));
        // A version for OTHER must leave PAD's version at 1.0.
        StandInControllerService.callbacks.getRegisteredCallbackItem(0).serviceStatusUpdateEvent(new ServiceStatusEvent(
                ServiceStatusEvent.StatusCode.CONTROLLER_VERSION, OTHER + "=3.0"));
        idle();

        assertEquals(1, ((LinearLayout) screen.get().findViewById(R.id.BoundControllerList)).getChildCount());
        // The bound-controllers report renames PAD's row from player_1 to player_3.
        assertEquals("player_3", ((TextView) bound.findViewById(R.id.controllerName)).getText().toString());
        assertEquals("", ((TextView) bound.findViewById(R.id.controllerEvent)).getText().toString());
        assertEquals("1.0", ((TextView) bound.findViewById(R.id.controllerVersion)).getText().toString());
    }

    /** With the service lost, the screen's controls send nothing and don't fail. */
    @Test
    public void serviceLostClearsServiceBoundAndTheControlsStayUsable() {
        StandInControllerService.putInRange(PAD, "pad", "1.0");
        saved.add(PAD);
        saved.add(OTHER);
        start();
        // Autoconnect connects PAD; OTHER is saved but out of range, so it is skipped.
        click(R.id.switchAutoconnect);
        Application app = RuntimeEnvironment.getApplication();
        // The screen's connection is the first and only one the application has bound.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);

        // Called directly, as Android would if the service's process died.
        connection.onServiceDisconnected(null);
        assertFalse(checked(R.id.checkedServiceBound));

        // Every control is worked with the service lost; none may throw, and the asserts below
        // show nothing reached the service: autoconnect stays on, both addresses stay saved and
        // PAD stays connected.
        click(R.id.switchScan);
        click(R.id.switchScan);
        click(R.id.switchAutoconnect);
        boundRow(PAD).findViewById(R.id.buttonControllerDisconnect).performClick();
        newRow(OTHER).findViewById(R.id.buttonNewConnect).performClick();
        newRow(OTHER).findViewById(R.id.checkboxSaved).performClick();
        click(R.id.buttonClearCache);
        assertTrue(StandInControllerService.autoconnect);
        assertEquals(2, saved.size());
        assertTrue(connected.containsKey(PAD));
    }

    @Test
    public void closingUnregistersAndUnbinds() {
        start();

        screen.destroy();
        idle();

        // No callback left registered shows the screen unregistered itself on destroy.
        assertEquals(0, StandInControllerService.callbacks.getRegisteredCallbackCount());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
