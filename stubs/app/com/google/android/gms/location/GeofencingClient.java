// Stand-in for Google Play services' GeofencingClient (a device service, not served here). It keeps the geofences
// registered on the device, with the pending intent each one fires, as the device's geofencing service would.
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                intents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (String id : new ArrayList<>(intents.keySet())) {
                if (intents.get(id).equals(pendingIntent)) {
                    intents.remove(id);
                    geofences.remove(id);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** The geofences registered on this device now. */
    public static List<Geofence> registered() {
        synchronized (geofences) {
            return new ArrayList<>(geofences.values());
        }
    }
}
