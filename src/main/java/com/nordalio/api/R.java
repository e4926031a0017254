package com.nordalio.api;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int ugi_dialog_bounce_enter = 2130771968;
        public static final int ugi_dialog_high_tension_overshoot_interpolator = 2130771969;
        public static final int ugi_dialog_quick_fade = 2130771970;
        public static final int ugi_slide_enter_left = 2130771971;
        public static final int ugi_slide_enter_right = 2130771972;
        public static final int ugi_slide_exit_left = 2130771973;
        public static final int ugi_slide_exit_right = 2130771974;
    }

    public static final class attr {
        private attr() {
        }

        public static final int initialSelection = 2130903050;
        public static final int segments = 2130903058;
        public static final int textColorOnBackground = 2130903060;
        public static final int textColorOnThemeColor = 2130903061;
        public static final int themeColor = 2130903062;
    }

    public static final class color {
        private color() {
        }

        public static final int ugi_edit_text_border = 2131034128;
        public static final int ugi_null = 2131034129;
        public static final int ugi_ui = 2131034130;
        public static final int ugi_ui_text_color_on_theme_color_default = 2131034131;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int seekbar = 2131165199;
        public static final int ugi_battery0 = 2131165202;
        public static final int ugi_battery0_hot = 2131165203;
        public static final int ugi_battery0_warm = 2131165204;
        public static final int ugi_battery1 = 2131165205;
        public static final int ugi_battery1_hot = 2131165206;
        public static final int ugi_battery1_warm = 2131165207;
        public static final int ugi_battery2 = 2131165208;
        public static final int ugi_battery2_hot = 2131165209;
        public static final int ugi_battery2_warm = 2131165210;
        public static final int ugi_battery3 = 2131165211;
        public static final int ugi_battery3_hot = 2131165212;
        public static final int ugi_battery3_warm = 2131165213;
        public static final int ugi_battery4 = 2131165214;
        public static final int ugi_battery4_hot = 2131165215;
        public static final int ugi_battery4_warm = 2131165216;
        public static final int ugi_battery_busy = 2131165217;
        public static final int ugi_battery_busy_1 = 2131165218;
        public static final int ugi_battery_busy_2 = 2131165219;
        public static final int ugi_battery_busy_3 = 2131165220;
        public static final int ugi_battery_busy_4 = 2131165221;
        public static final int ugi_battery_charging = 2131165222;
        public static final int ugi_battery_charging_hot = 2131165223;
        public static final int ugi_battery_charging_warm = 2131165224;
        public static final int ugi_battery_connected = 2131165225;
        public static final int ugi_battery_connected_1 = 2131165226;
        public static final int ugi_battery_connected_2 = 2131165227;
        public static final int ugi_battery_connected_3 = 2131165228;
        public static final int ugi_battery_connected_4 = 2131165229;
        public static final int ugi_battery_connecting = 2131165230;
        public static final int ugi_battery_connecting_1 = 2131165231;
        public static final int ugi_battery_connecting_2 = 2131165232;
        public static final int ugi_battery_fully_charged = 2131165233;
        public static final int ugi_battery_fully_charged_hot = 2131165234;
        public static final int ugi_battery_fully_charged_warm = 2131165235;
        public static final int ugi_battery_not_connected = 2131165236;
        public static final int ugi_battery_scanning = 2131165237;
        public static final int ugi_battery_scanning_1 = 2131165238;
        public static final int ugi_battery_scanning_2 = 2131165239;
        public static final int ugi_battery_scanning_3 = 2131165240;
        public static final int ugi_battery_scanning_4 = 2131165241;
        public static final int ugi_btn_back = 2131165242;
        public static final int ugi_close = 2131165243;
        public static final int ugi_close_button = 2131165244;
        public static final int ugi_close_pressed = 2131165245;
        public static final int ugi_pd67_connected = 2131165246;
        public static final int ugi_pd67_not_connected = 2131165247;
        public static final int ugi_pd67_white_connected = 2131165248;
        public static final int ugi_pd67_white_not_connected = 2131165249;
        public static final int ugi_searching = 2131165250;
        public static final int ugi_searching_anim_1 = 2131165251;
        public static final int ugi_searching_anim_2 = 2131165252;
        public static final int ugi_searching_anim_3 = 2131165253;
        public static final int ugi_spinner_background = 2131165254;
        public static final int ugi_white_battery0 = 2131165255;
        public static final int ugi_white_battery0_hot = 2131165256;
        public static final int ugi_white_battery0_warm = 2131165257;
        public static final int ugi_white_battery1 = 2131165258;
        public static final int ugi_white_battery1_hot = 2131165259;
        public static final int ugi_white_battery1_warm = 2131165260;
        public static final int ugi_white_battery2 = 2131165261;
        public static final int ugi_white_battery2_hot = 2131165262;
        public static final int ugi_white_battery2_warm = 2131165263;
        public static final int ugi_white_battery3 = 2131165264;
        public static final int ugi_white_battery3_hot = 2131165265;
        public static final int ugi_white_battery3_warm = 2131165266;
        public static final int ugi_white_battery4 = 2131165267;
        public static final int ugi_white_battery4_hot = 2131165268;
        public static final int ugi_white_battery4_warm = 2131165269;
        public static final int ugi_white_battery_busy = 2131165270;
        public static final int ugi_white_battery_busy_1 = 2131165271;
        public static final int ugi_white_battery_busy_2 = 2131165272;
        public static final int ugi_white_battery_busy_3 = 2131165273;
        public static final int ugi_white_battery_busy_4 = 2131165274;
        public static final int ugi_white_battery_charging = 2131165275;
        public static final int ugi_white_battery_charging_hot = 2131165276;
        public static final int ugi_white_battery_charging_warm = 2131165277;
        public static final int ugi_white_battery_connected = 2131165278;
        public static final int ugi_white_battery_connected_1 = 2131165279;
        public static final int ugi_white_battery_connected_2 = 2131165280;
        public static final int ugi_white_battery_connected_3 = 2131165281;
        public static final int ugi_white_battery_connected_4 = 2131165282;
        public static final int ugi_white_battery_connecting = 2131165283;
        public static final int ugi_white_battery_connecting_1 = 2131165284;
        public static final int ugi_white_battery_connecting_2 = 2131165285;
        public static final int ugi_white_battery_fully_charged = 2131165286;
        public static final int ugi_white_battery_fully_charged_hot = 2131165287;
        public static final int ugi_white_battery_fully_charged_warm = 2131165288;
        public static final int ugi_white_battery_not_connected = 2131165289;
        public static final int ugi_white_battery_scanning = 2131165290;
        public static final int ugi_white_battery_scanning_1 = 2131165291;
        public static final int ugi_white_battery_scanning_2 = 2131165292;
        public static final int ugi_white_battery_scanning_3 = 2131165293;
        public static final int ugi_white_battery_scanning_4 = 2131165294;
    }

    public static final class id {
        private id() {
        }

        public static final int ugi_dialog_button_bar = 2131230813;
        public static final int ugi_dialog_button_divider = 2131230814;
        public static final int ugi_dialog_center_button = 2131230815;
        public static final int ugi_dialog_check_box = 2131230816;
        public static final int ugi_dialog_choices = 2131230817;
        public static final int ugi_dialog_close_button = 2131230818;
        public static final int ugi_dialog_custom_view_container = 2131230819;
        public static final int ugi_dialog_edit_text = 2131230820;
        public static final int ugi_dialog_layout = 2131230821;
        public static final int ugi_dialog_left_button = 2131230822;
        public static final int ugi_dialog_menu_item_container = 2131230823;
        public static final int ugi_dialog_message = 2131230824;
        public static final int ugi_dialog_progress_bar = 2131230825;
        public static final int ugi_dialog_right_button = 2131230826;
        public static final int ugi_dialog_title = 2131230827;
        public static final int ugi_dialog_title_row = 2131230828;
        public static final int ugi_footer_center_button = 2131230829;
        public static final int ugi_footer_divider = 2131230830;
        public static final int ugi_footer_left_button = 2131230831;
        public static final int ugi_footer_right_button = 2131230832;
        public static final int ugi_footer_view = 2131230833;
        public static final int ugi_spinner_item_text = 2131230834;
        public static final int ugi_tag_list_item_detail = 2131230835;
        public static final int ugi_tag_list_item_history = 2131230836;
        public static final int ugi_tag_list_item_title = 2131230837;
        public static final int ugi_title_bar_back_button = 2131230838;
        public static final int ugi_title_bar_bottom_line = 2131230839;
        public static final int ugi_title_bar_right_button = 2131230840;
        public static final int ugi_title_bar_searching_animation = 2131230841;
        public static final int ugi_title_bar_status_view = 2131230842;
        public static final int ugi_title_bar_title = 2131230843;
        public static final int ugi_title_bar_title_image = 2131230844;
        public static final int ugi_title_view = 2131230845;
    }

    public static final class layout {
        private layout() {
        }

        public static final int ugi_dialog = 2131361817;
        public static final int ugi_dialog_menu_button = 2131361818;
        public static final int ugi_dialog_single_list_item = 2131361819;
        public static final int ugi_footer = 2131361820;
        public static final int ugi_spinner_item = 2131361821;
        public static final int ugi_tag_list_item = 2131361822;
        public static final int ugi_tltle_view = 2131361823;
    }

    public static final class raw {
        private raw() {
        }

        public static final int android_devices = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static final int UgiAlertCancel = 2131623936;
        public static final int UgiAlertOk = 2131623937;
        public static final int UgiAndroidAudioConfigurationBody = 2131623938;
        public static final int UgiAndroidAudioConfigurationReconfigureButton = 2131623939;
        public static final int UgiAndroidAudioConfigurationSourceAuto = 2131623940;
        public static final int UgiAndroidAudioConfigurationSourceLocal = 2131623941;
        public static final int UgiAndroidAudioConfigurationSourceServer = 2131623942;
        public static final int UgiAndroidAudioConfigurationTitle = 2131623943;
        public static final int UgiAndroidAudioJackLocationAuto = 2131623944;
        public static final int UgiAndroidAudioJackLocationBottom = 2131623945;
        public static final int UgiAndroidAudioJackLocationTitle = 2131623946;
        public static final int UgiAndroidAudioJackLocationTop = 2131623947;
        public static final int UgiAndroidAutoConfigBody = 2131623948;
        public static final int UgiAndroidAutoConfigCompletedFailed = 2131623949;
        public static final int UgiAndroidAutoConfigCompletedSuccess = 2131623950;
        public static final int UgiAndroidAutoConfigTitle = 2131623951;
        public static final int UgiAndroidAutoRotationOff = 2131623952;
        public static final int UgiAndroidDeviceSpecificMessageSetButton = 2131623953;
        public static final int UgiAndroidDeviceSpecificMessageTitle = 2131623954;
        public static final int UgiAndroidNeedRecordAudioPermission = 2131623955;
        public static final int UgiAndroidVersionAlertAndroidModel = 2131623956;
        public static final int UgiAndroidVersionAlertPD67Model = 2131623957;
        public static final int UgiAndroidVolumeBody = 2131623958;
        public static final int UgiAndroidVolumeTitle = 2131623959;
        public static final int UgiAndroidWaitingLoadingDeviceInfo = 2131623960;
        public static final int UgiAndroidWarning = 2131623961;
        public static final int UgiBarcodeScanBarcodeNotSupported = 2131623962;
        public static final int UgiBarcodeScanNotConnected = 2131623963;
        public static final int UgiBarcodeScanTitle = 2131623964;
        public static final int UgiBatteryStateBatteryPercent = 2131623965;
        public static final int UgiBatteryStateBusy = 2131623966;
        public static final int UgiBatteryStateCharging = 2131623967;
        public static final int UgiBatteryStateConnected = 2131623968;
        public static final int UgiBatteryStateConnecting = 2131623969;
        public static final int UgiBatteryStateFirmwareUpdate = 2131623970;
        public static final int UgiBatteryStateFullyCharged = 2131623971;
        public static final int UgiBatteryStateNotConnected = 2131623972;
        public static final int UgiBatteryStateScanning = 2131623973;
        public static final int UgiBatteryStateTemperatureTooHot = 2131623974;
        public static final int UgiBatteryStateTemperatureWithin10 = 2131623975;
        public static final int UgiBatteryStateTemperatureWithin20 = 2131623976;
        public static final int UgiBatteryStateTemperatureWithin5 = 2131623977;
        public static final int UgiChooseOptionMustChoose = 2131623978;
        public static final int UgiDisconnectedAlertHelpButton = 2131623979;
        public static final int UgiDisconnectedAlertStateConnectingTitle = 2131623980;
        public static final int UgiDisconnectedAlertStateDisconnectedBody = 2131623981;
        public static final int UgiDisconnectedAlertStateDisconnectedTitle = 2131623982;
        public static final int UgiDisconnectedAlertStateErrorBody = 2131623983;
        public static final int UgiDisconnectedAlertStateErrorTitle = 2131623984;
        public static final int UgiFarsensTagAveragingMode = 2131623985;
        public static final int UgiFarsensTagPowerMode = 2131623986;
        public static final int UgiFarsensTagRange = 2131623987;
        public static final int UgiFarsensTagReadingOrientation = 2131623988;
        public static final int UgiFarsensTagReadingPressure = 2131623989;
        public static final int UgiFarsensTagReadingRelay = 2131623990;
        public static final int UgiFarsensTagReadingTemperature = 2131623991;
        public static final int UgiFarsensTagSettingRelay = 2131623992;
        public static final int UgiFarsensTagWriting = 2131623993;
        public static final int UgiFirmwareUpdateBody = 2131623994;
        public static final int UgiFirmwareUpdateCantLoadUpdateBody = 2131623995;
        public static final int UgiFirmwareUpdateFailed = 2131623996;
        public static final int UgiFirmwareUpdateLaterButton = 2131623997;
        public static final int UgiFirmwareUpdateStartingUpdate = 2131623998;
        public static final int UgiFirmwareUpdateSuccessful = 2131623999;
        public static final int UgiFirmwareUpdateTitle = 2131624000;
        public static final int UgiFirmwareUpdateTryAgain = 2131624001;
        public static final int UgiFirmwareUpdateUpdateButton = 2131624002;
        public static final int UgiInventoryErrorBatteryLow = 2131624003;
        public static final int UgiInventoryErrorErrorCommunicating = 2131624004;
        public static final int UgiInventoryErrorHfNotSupported = 2131624005;
        public static final int UgiInventoryErrorRegionNotSet = 2131624006;
        public static final int UgiInventoryErrorTitle = 2131624007;
        public static final int UgiInventoryErrorTooHot = 2131624008;
        public static final int UgiInventoryErrorUnknown = 2131624009;
        public static final int UgiReaderDescriptionConnected = 2131624010;
        public static final int UgiReaderDescriptionConnectedBarcode = 2131624011;
        public static final int UgiReaderDescriptionConnectedHf = 2131624012;
        public static final int UgiReaderDescriptionNotConnected = 2131624013;
        public static final int UgiRegionNameAustralia = 2131624014;
        public static final int UgiRegionNameBrazil = 2131624015;
        public static final int UgiRegionNameChina = 2131624016;
        public static final int UgiRegionNameETSI = 2131624017;
        public static final int UgiRegionNameETSI_HIGH = 2131624018;
        public static final int UgiRegionNameFCC_IC = 2131624019;
        public static final int UgiRegionNameHongKong = 2131624020;
        public static final int UgiRegionNameIndia = 2131624021;
        public static final int UgiRegionNameIndonesia = 2131624022;
        public static final int UgiRegionNameIsrael = 2131624023;
        public static final int UgiRegionNameJapanLicensed = 2131624024;
        public static final int UgiRegionNameJapanUnlicensed = 2131624025;
        public static final int UgiRegionNameLatvia = 2131624026;
        public static final int UgiRegionNameMalaysia = 2131624027;
        public static final int UgiRegionNameNewZealand = 2131624028;
        public static final int UgiRegionNamePeru = 2131624029;
        public static final int UgiRegionNamePhilippines = 2131624030;
        public static final int UgiRegionNameRussia = 2131624031;
        public static final int UgiRegionNameSingapore = 2131624032;
        public static final int UgiRegionNameSouthAfrica = 2131624033;
        public static final int UgiRegionNameSouthKorea = 2131624034;
        public static final int UgiRegionNameTaiwanIndoor = 2131624035;
        public static final int UgiRegionNameTaiwanOutdoor = 2131624036;
        public static final int UgiSetRegionChooseRegionMessage = 2131624037;
        public static final int UgiSetRegionConnectTheGrokker = 2131624038;
        public static final int UgiSetRegionConnectivityRequired = 2131624039;
        public static final int UgiSetRegionEnterPassword = 2131624040;
        public static final int UgiSetRegionFailure = 2131624041;
        public static final int UgiSetRegionIncludeTestingRegions = 2131624042;
        public static final int UgiSetRegionSetButtonText = 2131624043;
        public static final int UgiSetRegionSuccess = 2131624044;
        public static final int UgiSetRegionSuccessContinueButton = 2131624045;
        public static final int UgiSetRegionTitle = 2131624046;
        public static final int UgiSetRegionWarning = 2131624047;
        public static final int UgiTagAccessErrorGeneral = 2131624048;
        public static final int UgiTagAccessErrorInventoryStopped = 2131624049;
        public static final int UgiTagAccessErrorMemoryOverrun = 2131624050;
        public static final int UgiTagAccessErrorPasswordRequired = 2131624051;
        public static final int UgiTagAccessErrorRequiresAuthentication = 2131624052;
        public static final int UgiTagAccessErrorTagNotFound = 2131624053;
        public static final int UgiTagAccessErrorUnknown = 2131624054;
        public static final int UgiTagAccessErrorWrongPassword = 2131624055;
        public static final int UgiVersionAlertBody = 2131624056;
        public static final int UgiVersionAlertExtraInfoGrokkerProtocol = 2131624057;
        public static final int UgiVersionAlertExtraInfoSDK = 2131624058;
        public static final int UgiVersionPD67AlertBody = 2131624059;
        public static final int UgiWaitingLoadingRegions = 2131624060;
        public static final int UgiWaitingLoadingUpdate = 2131624061;
        public static final int UgiWaitingSettingRegion = 2131624062;
        public static final int UgiWaitingStoppingInventory = 2131624063;
    }

    public static final class style {
        private style() {
        }

        public static final int UgiButton = 2131689485;
        public static final int UgiCheckbox = 2131689486;
        public static final int UgiEditText = 2131689487;
        public static final int UgiFooterView = 2131689488;
        public static final int UgiHorizontalSpacerView = 2131689489;
        public static final int UgiRadioButton = 2131689490;
        public static final int UgiSeekBar = 2131689491;
        public static final int UgiSegmentedControl = 2131689492;
        public static final int UgiSpinner = 2131689493;
        public static final int UgiTextView = 2131689494;
        public static final int UgiTitleView = 2131689495;
        public static final int ugi_dialog_OvershootDialogAnimation = 2131689499;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] UgiSegmentedControl = { 2130903050, 2130903058, 2130903060, 2130903061, 2130903062 };
        public static final int UgiSegmentedControl_initialSelection = 0;
        public static final int UgiSegmentedControl_segments = 1;
        public static final int UgiSegmentedControl_textColorOnBackground = 2;
        public static final int UgiSegmentedControl_textColorOnThemeColor = 3;
        public static final int UgiSegmentedControl_themeColor = 4;
    }
}
