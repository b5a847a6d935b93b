package com.lannero.gtcontrollertestapp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int phonejoy=0x7f020001;
        public static final int phonejoysmall=0x7f020002;
    }
    public static final class id {
        public static final int BoundControllerList=0x7f06000c;
        public static final int NewControllerList=0x7f06000a;
        public static final int button1=0x7f060015;
        public static final int buttonClearCache=0x7f060003;
        public static final int buttonControllerDisconnect=0x7f060011;
        public static final int buttonNewConnect=0x7f06001a;
        public static final int checkboxSaved=0x7f06001b;
        public static final int checkedConnecting=0x7f060006;
        public static final int checkedControllerConnect=0x7f06000e;
        public static final int checkedScanning=0x7f060005;
        public static final int checkedServiceBound=0x7f060004;
        public static final int controllerBTAddress=0x7f06000f;
        public static final int controllerEvent=0x7f060012;
        public static final int controllerName=0x7f06000d;
        public static final int controllerVersion=0x7f060010;
        public static final int feedback_panel=0x7f060016;
        public static final int menu_settings=0x7f06001c;
        public static final int newControllerName=0x7f060019;
        public static final int rootView=0x7f060000;
        public static final int switchAutoconnect=0x7f060001;
        public static final int switchScan=0x7f060002;
        public static final int textAttempting=0x7f060007;
        public static final int textBoundControllers=0x7f06000b;
        public static final int textFailed=0x7f060008;
        public static final int textNewControllers=0x7f060009;
        public static final int title_left_text=0x7f060013;
        public static final int title_right_text=0x7f060014;
        public static final int view1=0x7f060017;
        public static final int view2=0x7f060018;
    }
    public static final class layout {
        public static final int activity_stub=0x7f030000;
        public static final int controller_info=0x7f030001;
        public static final int custom_title=0x7f030002;
        public static final int main=0x7f030003;
        public static final int new_controller=0x7f030004;
    }
    public static final class menu {
        public static final int activity_stub=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int hello_world=0x7f040002;
        public static final int menu_settings=0x7f040003;
        public static final int title_controller_test=0x7f040004;
    }
}
