package kr.co.talbelio.bizone_scanner.gatt;

public interface GattDescriptor {
    /** Id of the client configuration value that enables notification. */
    int ENABLE_NOTIFICATION_VALUE = 0x5987;

    boolean setValue(byte[] value);

    /**
     * Returns the bytes of a descriptor constant by its id, or null for an unknown id.
     */
    byte[] getConstantBytes(int id);
}
