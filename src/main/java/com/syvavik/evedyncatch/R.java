package com.syvavik.evedyncatch;

public final class R {

    public static final class color {
        public static int black = 2131099681;
        public static int purple_200 = 2131099731;
        public static int purple_500 = 2131099732;
        public static int purple_700 = 2131099733;
        public static int teal_200 = 2131099746;
        public static int teal_700 = 2131099747;
        public static int white = 2131099752;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230896;
        public static int ic_launcher_foreground = 2131230897;
        public static int logo = 2131230898;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int ble_config_service = 2131755039;
        public static int ble_grant_permission = 2131755040;
        public static int ble_need_permission = 2131755041;
        public static int ble_no_devices_found = 2131755042;
        public static int ble_no_enabled = 2131755043;
        public static int ble_no_support = 2131755044;
        public static int ble_permission_desc = 2131755045;
        public static int ble_permission_required = 2131755046;
        public static int ble_scan_title = 2131755047;
        public static int ble_scanning = 2131755048;
        public static int ble_start_scan = 2131755049;
        public static int ble_stop_scan = 2131755050;
        public static int ble_tap_to_scan = 2131755051;
        public static int bond_state_bonded = 2131755052;
        public static int bond_state_bonding = 2131755053;
        public static int bond_state_none = 2131755054;
        public static int bond_state_unknown = 2131755055;
        public static int comm_back_disconnect = 2131755065;
        public static int comm_char_count = 2131755066;
        public static int comm_char_label = 2131755067;
        public static int comm_char_not_writable = 2131755068;
        public static int comm_clear_data = 2131755069;
        public static int comm_command_label = 2131755070;
        public static int comm_connected = 2131755071;
        public static int comm_connecting = 2131755072;
        public static int comm_connecting_device = 2131755073;
        public static int comm_data_label = 2131755074;
        public static int comm_device_disconnected = 2131755075;
        public static int comm_disconnected = 2131755076;
        public static int comm_no_parsed_data = 2131755077;
        public static int comm_no_received_data = 2131755078;
        public static int comm_no_services = 2131755079;
        public static int comm_on_tcp_mark = 2131755080;
        public static int comm_parsed_receive_data = 2131755081;
        public static int comm_receive_data_hex = 2131755082;
        public static int comm_reconnect = 2131755083;
        public static int comm_select_characteristic = 2131755084;
        public static int comm_select_service = 2131755085;
        public static int comm_send = 2131755086;
        public static int comm_send_command = 2131755087;
        public static int comm_send_data_hex = 2131755088;
        public static int comm_send_placeholder = 2131755089;
        public static int comm_service_label = 2131755090;
        public static int comm_switch_char = 2131755091;
        public static int comm_unsupported_device = 2131755092;
        public static int config_cancel = 2131755093;
        public static int config_connect = 2131755094;
        public static int config_ip_label = 2131755095;
        public static int config_ip_placeholder = 2131755096;
        public static int config_port_label = 2131755097;
        public static int config_port_placeholder = 2131755098;
        public static int config_save = 2131755099;
        public static int config_title = 2131755100;
        public static int device_bond_state = 2131755103;
        public static int device_collapse = 2131755104;
        public static int device_connect = 2131755105;
        public static int device_connectable = 2131755106;
        public static int device_expand = 2131755107;
        public static int device_manufacturer_data = 2131755108;
        public static int device_no = 2131755109;
        public static int device_service_uuid = 2131755110;
        public static int device_signal_strength = 2131755111;
        public static int device_tx_power = 2131755112;
        public static int device_type = 2131755113;
        public static int device_type_classic = 2131755114;
        public static int device_type_dual = 2131755115;
        public static int device_type_le = 2131755116;
        public static int device_type_unknown = 2131755117;
        public static int device_unknown = 2131755118;
        public static int device_yes = 2131755119;
        public static int error_connection_failed = 2131755121;
        public static int permission_bluetooth_desc = 2131755244;
        public static int permission_checking = 2131755245;
        public static int permission_error_title = 2131755246;
        public static int permission_grant_button = 2131755247;
        public static int permission_granted = 2131755248;
        public static int permission_granted_entering = 2131755249;
        public static int permission_location_desc = 2131755250;
        public static int permission_notification_desc = 2131755251;
        public static int permission_required_desc = 2131755252;
        public static int permission_required_title = 2131755253;
        public static int permission_retry = 2131755254;
        public static int permission_title = 2131755255;
        public static int pkg_acc = 2131755256;
        public static int pkg_data_type = 2131755257;
        public static int pkg_eda = 2131755258;
        public static int pkg_frame_count = 2131755259;
        public static int pkg_o2 = 2131755260;
        public static int pkg_ppg = 2131755261;
        public static int rssi_level_excellent = 2131755264;
        public static int rssi_level_good = 2131755265;
        public static int rssi_level_medium = 2131755266;
        public static int rssi_level_weak = 2131755267;
        public static int service_uuid_none = 2131755270;
        public static int start_debug_model = 2131755272;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EveDynCatch = 2131820846;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
