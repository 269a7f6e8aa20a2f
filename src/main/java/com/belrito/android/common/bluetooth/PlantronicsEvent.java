package com.belrito.android.common.bluetooth;

/**
 * A Plantronics headset's vendor-specific event (the arguments of an +XEVENT AT command, as
 * BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS gives them): the event name, then
 * numbers. A BUTTON event's last number tells the press: 1 a press, 2 a long press.
 */
public class PlantronicsEvent {

    private static final String EVENT_BUTTON = "BUTTON";
    private static final int PRESS_SHORT = 1;
    private static final int PRESS_LONG = 2;

    private final String name;
    private final int[] values;

    /**
     * @throws IllegalArgumentException when there is no name or a value is not a number
     */
    public PlantronicsEvent(Object[] vendorArgs) {
        if (vendorArgs == null || vendorArgs.length == 0 || vendorArgs[0] == null) {
            throw new IllegalArgumentException("No vendor event");
        }
        name = vendorArgs[0].toString().trim();
        values = new int[vendorArgs.length - 1];
        for (int i = 1; i < vendorArgs.length; i++) {
            values[i - 1] = Integer.parseInt(String.valueOf(vendorArgs[i]).trim());
        }
    }

    /**
     * @return BluetoothReceiver.ACTION_BUTTON_CALL_PRESS or ACTION_BUTTON_CALL_LONG_PRESS for a
     *         button press, ACTION_UNKNOWN for anything else
     */
    public int toActionCode() {
        if (EVENT_BUTTON.equalsIgnoreCase(name) && values.length > 0) {
            int press = values[values.length - 1];
            if (press == PRESS_SHORT) {
                return BluetoothReceiver.ACTION_BUTTON_CALL_PRESS;
            } else if (press == PRESS_LONG) {
                return BluetoothReceiver.ACTION_BUTTON_CALL_LONG_PRESS;
            }
        }
        return BluetoothReceiver.ACTION_UNKNOWN;
    }
}
