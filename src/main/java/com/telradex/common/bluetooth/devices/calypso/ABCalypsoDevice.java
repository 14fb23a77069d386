package com.telradex.common.bluetooth.devices.calypso;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;

/**
 * Calypso wind meter ("WDOT..."). Replies are parsed by the handler in its attributes: :BA battery,
 * :CC paired rangefinder status, :VR firmware version, :WU wind. Every request is queued and
 * checksummed.
 */
public class ABCalypsoDevice extends ABSupportedDevice {

   public ABCalypsoDevice(Integer id, String identifier, String fullName, String model, int deviceType, deviceBrandList deviceBrand) {
      super(id, identifier, fullName, model, deviceType, deviceBrand);
   }

   public ABCalypsoDevice(Integer id, String identifier, String fullName, String model, int deviceType, deviceBrandList deviceBrand, GattAttributesBase gatt) {
      super(id, identifier, fullName, model, deviceType, deviceBrand, gatt);
   }

   // Derives the unlock code from the characters of the unlock key
   @Override
   public int getUnlockCode(String szUnlockKey) {
      byte[] ubKey = szUnlockKey.getBytes();
      int length = szUnlockKey.length(), k = 0, unlock = 0;
      for (; length > 0; k++, length--) {
         unlock += (ubKey[k] + unlock + (unlock % 34) * 11 + 7) * 570;
      }
      unlock *= 3;
      if (unlock < 0) {
         unlock *= -1;
      }
      return unlock;
   }

   /**
    * Asks for the battery level; the reply arrives as a CALYPSO_BATTERY broadcast.
    */
   public void checkBattery() {
      BluetoothLeService.sendMessage(":BA", ":BA");
   }

   /**
    * Asks for the paired rangefinder's status; the reply arrives as a CALYPSO_STATUS broadcast.
    */
   public void checkStatus() {
      BluetoothLeService.sendMessage(":CC,G", ":CC,G");
   }

   /**
    * Asks for the firmware version, stored in DeviceData.device_fw_version by the handler.
    */
   public void checkVersion() {
      BluetoothLeService.sendMessage(":VR", ":VR");
   }

   public void clearPairedLRF() {
      BluetoothLeService.sendMessage(":CC,C", ":CC,C");
   }

   /**
    * Pairs the meter with the rangefinder of the given name.
    */
   public void sendPairedLRF(String lrfName) {
      BluetoothLeService.sendMessage(":CC,S", ":CC,S," + lrfName);
   }
}
