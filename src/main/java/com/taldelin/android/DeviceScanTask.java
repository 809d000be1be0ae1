/*
 * Feeds the id of each input device the system reports to the manager's add callback, so
 * controllers already attached before listening began are still picked up.
 */
package com.taldelin.android;

import android.view.InputDevice;

class DeviceScanTask implements Runnable {
    final XboxInputManager manager;

    DeviceScanTask(XboxInputManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Always try to handle existing devices initially
        for (int id : InputDevice.getDeviceIds()) {
            manager.onInputDeviceAdded(id);
        }
    }
}
