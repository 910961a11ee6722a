/*
 * Holds one Service. In-process clients get it back through getService and cast it to the concrete
 * class.
 */
package com.bellatro.workout_music;

import android.app.Service;
import android.os.Binder;

/** Local binder of the app's services: hands the bound service out in-process. */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
