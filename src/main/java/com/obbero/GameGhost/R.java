package com.obbero.GameGhost;

/**
 * Wrapper class for application resources.
 *
 * <p>
 * This class contains static definitions for all application resources,
 * including colors, drawables, mipmaps, strings, styles, and XML files.
 * Each resource type is organized into its own nested static class.
 * </p>
 */
public final class R {

    /**
     * Contains resource IDs for all color definitions.
     */
    public static final class color {

        /**
         * Solid black color.
         */
        public static int black = 0x7f050021;

        /**
         * Background color for the launcher icon.
         */
        public static int ic_launcher_background = 0x7f050041;

        /**
         * Primary purple color - 200.
         */
        public static int purple_200 = 0x7f050058;

        /**
         * Primary purple color - 500.
         */
        public static int purple_500 = 0x7f050059;

        /**
         * Primary purple color - 700.
         */
        public static int purple_700 = 0x7f05005a;

        /**
         * Primary teal color - 200.
         */
        public static int teal_200 = 0x7f050067;

        /**
         * Primary teal color - 700.
         */
        public static int teal_700 = 0x7f050068;

        /**
         * Solid white color.
         */
        public static int white = 0x7f05006d;

        private color() {
            // Not instantiable
        }
    }

    /**
     * Contains resource IDs for all drawable definitions.
     */
    public static final class drawable {

        /**
         * Background drawable for the launcher icon.
         */
        public static int ic_launcher_background = 0x7f070072;

        /**
         * Foreground drawable for the launcher icon.
         */
        public static int ic_launcher_foreground = 0x7f070073;

        private drawable() {
            // Not instantiable
        }
    }

    /**
     * Contains resource IDs for all mipmap definitions.
     */
    public static final class mipmap {

        /**
         * Application launcher icon.
         */
        public static int ic_launcher = 0x7f0c0000;

        /**
         * Foreground of the application launcher icon.
         */
        public static int ic_launcher_foreground = 0x7f0c0001;

        /**
         * Round variant of the application launcher icon.
         */
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
            // Not instantiable
        }
    }

    /**
     * Contains resource IDs for all string definitions.
     */
    public static final class string {

        /**
         * Application name.
         */
        public static int app_name = 0x7f0d001c;

        private string() {
            // Not instantiable
        }
    }

    /**
     * Contains resource IDs for all style definitions.
     */
    public static final class style {

        /**
         * GameServer Android theme.
         */
        public static int Theme_GameServer_Android = 0x7f0e010f;

        /**
         * QR code scanner theme.
         */
        public static int Theme_QRCodeScanner = 0x7f0e0110;

        private style() {
            // Not instantiable
        }
    }

    /**
     * Contains resource IDs for all xml definitions.
     */
    public static final class xml {

        /**
         * Backup rules XML file.
         */
        public static int backup_rules = 0x7f100000;

        /**
         * Data extraction rules XML file.
         */
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
            // Not instantiable
        }
    }

    private R() {
        // Not instantiable
    }
}
