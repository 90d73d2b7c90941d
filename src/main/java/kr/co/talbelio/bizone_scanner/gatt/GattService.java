/*
 * Looks up a characteristic of a service by its UUID.
 */
package kr.co.talbelio.bizone_scanner.gatt;

import java.util.UUID;

public interface GattService {
    GattCharacteristic getCharacteristic(UUID uuid);
}
