package mx.com.tellalio.coolmanager;

/**
 * Connection states of the CT BLE control, as CoolManager's handler moves through them.
 */
public enum STATE {
	STATUS_CTBLE_DISCONNECTED,
	STATUS_CTBLE_CONNECTED,
	STATE_READY
}
