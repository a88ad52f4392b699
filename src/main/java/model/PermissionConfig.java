package model;

import android.content.Context;

import org.json.JSONObject;

import app.joytronik.com.R;

/**
 * The texts and behaviour of the app's permission prompts. Messages are HTML and may link
 * href="tos" and href="privacy-policy", which the screens open as in-app dialogs. Each value comes
 * from the server config's "permissions" object, with a string resource as default.
 */
public class PermissionConfig {
    private final Location location;
    private final Camera camera;

    private PermissionConfig(Location location, Camera camera) {
        this.location = location;
        this.camera = camera;
    }

    /**
     * @param permissions the stored config's "permissions" object, or null when there is none
     */
    static PermissionConfig fromJson(Context context, JSONObject permissions) {
        JSONObject location = permissions == null ? null : permissions.optJSONObject("location");
        JSONObject camera = permissions == null ? null : permissions.optJSONObject("camera");
        return new PermissionConfig(
                new Location(
                        text(context, location, "service_disabled_message", R.string.permission_location_service_disabled),
                        text(context, location, "denied_message", R.string.permission_location_denied),
                        new Behavior(location != null && location.optBoolean("exit_on_cancel", false)),
                        new Behavior(location != null && location.optBoolean("exit_on_denied", false))),
                new Camera(
                        text(context, camera, "rationale_message", R.string.permission_camera_rationale),
                        text(context, camera, "denied_message", R.string.permission_camera_denied)));
    }

    /** The default stands only where the key is absent (or null); a given "" stays "". */
    private static String text(Context context, JSONObject json, String key, int defaultRes) {
        return json == null || json.isNull(key) ? context.getString(defaultRes) : json.optString(key);
    }

    public Location getLocation() {
        return location;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The location prompts: the dialog shown while the location service is off, and the one shown
     * when the permission is refused.
     */
    public static class Location {
        private final String serviceDisabledMessage;
        private final String deniedMessage;
        private final Behavior cancelBehavior;
        private final Behavior deniedBehavior;

        Location(String serviceDisabledMessage, String deniedMessage, Behavior cancelBehavior, Behavior deniedBehavior) {
            this.serviceDisabledMessage = serviceDisabledMessage;
            this.deniedMessage = deniedMessage;
            this.cancelBehavior = cancelBehavior;
            this.deniedBehavior = deniedBehavior;
        }

        public String getServiceDisabledMessage() {
            return serviceDisabledMessage;
        }

        public String getDeniedMessage() {
            return deniedMessage;
        }

        /** @return what happens when the user cancels a location prompt */
        public Behavior getCancelBehavior() {
            return cancelBehavior;
        }

        /** @return what happens when the user refuses the location permission */
        public Behavior getDeniedBehavior() {
            return deniedBehavior;
        }
    }

    /**
     * The camera prompts: the rationale before the request and the message after a refusal.
     */
    public static class Camera {
        private final String rationaleMessage;
        private final String deniedMessage;

        Camera(String rationaleMessage, String deniedMessage) {
            this.rationaleMessage = rationaleMessage;
            this.deniedMessage = deniedMessage;
        }

        public String getRationaleMessage() {
            return rationaleMessage;
        }

        public String getDeniedMessage() {
            return deniedMessage;
        }
    }

    /**
     * The reaction to a cancelled or refused prompt.
     */
    public static class Behavior {
        private final boolean exit;

        Behavior(boolean exit) {
            this.exit = exit;
        }

        /** @return true when the app closes */
        public boolean exitsApp() {
            return exit;
        }
    }
}
