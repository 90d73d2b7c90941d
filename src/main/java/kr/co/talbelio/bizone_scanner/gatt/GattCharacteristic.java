/*
 * Read-only view of a characteristic: its UUID, value bytes and descriptors.
 */
package kr.co.talbelio.bizone_scanner.gatt;

import java.util.UUID;

public interface GattCharacteristic {
    UUID getUuid();

    byte[] getValue();

    GattDescriptor getDescriptor(UUID uuid);
}
