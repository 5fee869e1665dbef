package com.brimevia.services;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131755046;
        public static final int box_services_url = 2131755050;
        public static final int device_info_free_ram = 2131755084;
        public static final int device_info_uptime = 2131755085;
        public static final int device_info_uptime_unknown = 2131755086;
        public static final int isp_access = 2131755118;
        public static final int isp_services_url = 2131755119;
        public static final int mac_network_interface = 2131755165;
        public static final int services_url = 2131755247;
        public static final int socket_io_services_url = 2131755248;
        public static final int store_magic = 2131755255;
        public static final int store_services_url = 2131755256;

        private string() {}
    }

    public static final class integer {
        public static final int expiration_time = 2131361800;

        private integer() {}
    }

    public static final class bool {
        public static final int accept_all_ssl_certificates = 2130968578;
        public static final int has_secure_authentication_token = 2130968587;
        public static final int socket_io_has_heartbeat = 2130968592;

        private bool() {}
    }
}
