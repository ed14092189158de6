package com.quaretia.boop;

/**
 * Resource ID declarations for the app's layouts, views, colors, drawables,
 * menus, strings, styles and XML resources.
 */
public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int splashOverlay = 0x7f0801c3;
        public static int tvBrand = 0x7f08020d;
        public static int webView = 0x7f080223;
        public static int btnTopQr = 0x7f080072;
        public static int swipeRefresh = 0x7f0801d9;
        public static int offlineOverlay = 0x7f080165;
        public static int tvOfflineUrl = 0x7f080212;
        public static int btnRetryOffline = 0x7f08006e;
        public static int btnOfflineConfig = 0x7f08006d;
        public static int nav_radar = 0x7f080151;
        public static int nav_qr = 0x7f080150;
        public static int nav_direct = 0x7f08014e;
        public static int nav_feed = 0x7f08014f;
        public static int nav_clips = 0x7f08014d;
        public static int bottomFacePanel = 0x7f080063;
        public static int bottomNav = 0x7f080064;
        public static int btnCancelDoc = 0x7f080069;
        public static int btnCancelFace = 0x7f08006a;
        public static int btnCaptureDoc = 0x7f08006b;
        public static int btnCloseQr = 0x7f08006c;
        public static int btnServerMode = 0x7f08006f;
        public static int btnSubmitCode = 0x7f080070;
        public static int btnSwitchDoc = 0x7f080071;
        public static int docBottomPanel = 0x7f0800b0;
        public static int docFrame = 0x7f0800b1;
        public static int docPreviewView = 0x7f0800b2;
        public static int docTopBar = 0x7f0800b3;
        public static int etShortCode = 0x7f0800cb;
        public static int facePreviewView = 0x7f0800cf;
        public static int faceProgress = 0x7f0800d0;
        public static int ovalGuide = 0x7f080178;
        public static int qrBottomCard = 0x7f08018c;
        public static int qrPreviewView = 0x7f08018d;
        public static int qrReticle = 0x7f08018e;
        public static int qrTopCard = 0x7f08018f;
        public static int topBar = 0x7f0801fe;
        public static int topFaceCard = 0x7f0801ff;
        public static int tvDocStatus = 0x7f08020e;
        public static int tvFaceSub = 0x7f08020f;
        public static int tvLivenessHint = 0x7f080210;
        public static int tvLivenessPrompt = 0x7f080211;
        public static int tvQrStatus = 0x7f080213;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001e;
        public static int activity_qr_scanner = 0x7f0b001f;
        public static int activity_face_age = 0x7f0b001d;
        public static int activity_document_capture = 0x7f0b001c;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 0x7f0d0000;
    }

    public static final class color {
        private color() {}
        public static int boop_bg = 0x7f050021;
        public static int boop_surface = 0x7f050029;
        public static int boop_card = 0x7f050023;
        public static int boop_border = 0x7f050022;
        public static int boop_text = 0x7f05002a;
        public static int boop_muted = 0x7f050026;
        public static int boop_cyan = 0x7f050024;
        public static int boop_pink = 0x7f050027;
        public static int boop_purple = 0x7f050028;
        public static int boop_green = 0x7f050025;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        public static int bg_glass_card = 0x7f07007a;
        public static int bg_oval_guide = 0x7f07007c;
        public static int bg_doc_frame = 0x7f070079;
        public static int bg_neon_button = 0x7f07007b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int nav_radar = 0x7f1000b1;
        public static int nav_qr = 0x7f1000b0;
        public static int nav_direct = 0x7f1000ae;
        public static int nav_feed = 0x7f1000af;
        public static int nav_clips = 0x7f1000ad;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130000;
    }

    public static final class style {
        private style() {}
        public static int Theme_BoopMobile = 0x7f110221;
    }
}
