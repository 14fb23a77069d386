/*
 * Acts both as the ABSupportedDevice for this family and as the ABDeviceHandler that the registry
 * tests scans against. The constructor wraps a new ABDaasRx inside ABDaasAttributes. Most later
 * methods fetch that receiver through gatt.GetHandler(). They forward to it only when it is an
 * ABDaasRx; otherwise getters return 0 or false and setters change nothing. handleConnected and
 * type() parse the model from BluetoothLeService.rangefinderName, so they reflect whatever name is
 * stored there when they are called.
 */
package com.telradex.common.bluetooth.devices.daas;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.bluetooth.devices.ABCharacteristicMatcher;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;

import java.util.UUID;

public class ABDaasDevice extends ABSupportedDevice implements ABDeviceHandler {
   private Context context;
   public ABDaasDevice(Context context, Integer nID, String szName, String szID, String type) {
      // The receiver is built here with the same context, and it is the object that every
      // forwarding method below reaches.
      super(nID, szName, szID, type, 5, deviceBrandList.DAAS, new ABDaasAttributes(new ABDaasRx(context)));
      this.context = context;
   }

    // Derives the unlock code from the characters of the unlock key
    public int getUnlockCode(String szUnlockKey) {
        byte[] ubKey = szUnlockKey.getBytes();
        int length = szUnlockKey.length(), k = 0, unlock = 0;
        for (; length > 0; k++, length--) {
            // Each step adds (byte + running total + (total % 34) * 11 + 7) * 570 to the total,
            // and int arithmetic may wrap. Example for the key "A" (byte 65): 0 + (65 + 0 + 0 + 7)
            // * 570 = 41040, which is tripled below to 123120.
            unlock += (ubKey[k] + unlock + (unlock % 34) * 11 + 7) * 570;
        }
        unlock *= 3;
        // Wrapping can leave the total negative, so a negative total has its sign flipped here.
        if (unlock < 0) {
            unlock *= -1;
        }
        return unlock;
    }

   public int getMaxProfiles() {
      // Solver levels 0 to 3 allow 5 profiles and levels 4 and up allow 30;
      // DeviceData.device_solver_level is read on every call.
      if (DeviceData.device_solver_level < 4)
         return 5;
      return 30;
   }
   public void pairDevice() {

   }
   public boolean useCustomPairing() {
      return false;
   }
   public int getUnlockWaitTime() {
      return 750;
   }
   public boolean requiresPinCode() {
      return false;
   }


   public void handleConnected() {
      // Base connection handling runs first, then the receiver is told its model, parsed from the
      // connected rangefinder name.
      super.handleConnected();

      BluetoothRX rx = gatt.GetHandler();
      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).setModel(ABDaasType.fromName(BluetoothLeService.rangefinderName));
      }
   }

   public boolean isCompatible(BTDevice device, ScanResult scanResult) {
      // Two checks must both pass. The name must map to a known ABDaasType, and the scan must
      // advertise GattAttributes.CHAR_RT_SER. The matcher is new on each call, but its UUID cache
      // is static, so a scan without service UUIDs can still match using an earlier scan of the
      // same address.
      ABDaasType type = ABDaasType.fromName(device.name);

      if (type != ABDaasType.UNKNOWN) {
         ABCharacteristicMatcher matcher = new ABCharacteristicMatcher(UUID.fromString(GattAttributes.CHAR_RT_SER));
         return matcher.matches(device, scanResult);
      }

      return false;
   }
   public GattAttributesBase getGattAttributes() {
      return gatt;
   }
   
   public ABSupportedDevice getType() {
      // Rewrites deviceType on every call before returning this same object.
      deviceType = 5;
      return this;
   }
   public boolean hasSensors() {
      return false;
   }
   
   public void sendEnvironment(GunProfile profile, Environment env) {
      BluetoothRX rx = gatt.GetHandler();
      boolean daas = rx instanceof ABDaasRx;
      
      
   }
   
   public void sendTempOverride(double cel, boolean isOn) {
      BluetoothRX rx = gatt.GetHandler();
      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).sendTempOverride(cel, isOn);
      }
      
   }

   public ABDaasType type() {
      // Parsed again from the current rangefinder name on every call; nothing is cached.
      return ABDaasType.fromName(BluetoothLeService.rangefinderName);
   }

   public void sync() {
      BluetoothRX rx = gatt.GetHandler();
      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).sync();
      }
   }
   public void sendResetNRF() {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).reset(3);
      }
   }


   public void hackRedraw() {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).forceRedrawHack();
      }
   }

   public double getXPos() {
      BluetoothRX rx = gatt.GetHandler();

      // Returns 0 when the handler is not an ABDaasRx, and the setter below then does nothing; the
      // accessor pairs that follow work the same way.
      if (rx instanceof ABDaasRx) {
        return ((ABDaasRx)rx).x_pos;
      }
      return 0;
   }

   public void setXPos(double pos) {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).x_pos = pos;
      }
   }

   public double getYPos() {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         return ((ABDaasRx)rx).y_pos;
      }
      return 0;
   }

   public void setyPos(double pos) {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).y_pos = pos;
      }
   }

   public boolean getShow() {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         return ((ABDaasRx)rx).show;
      }
      return false;
   }

   public void setShow(boolean show) {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
          ((ABDaasRx)rx).show = show;
      }
   }

   public int getElement() {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         return ((ABDaasRx)rx).element;
      }
      return 0;
   }

   public void setElement(int e) {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).element = e;
      }
   }

   public int getFont() {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         return ((ABDaasRx)rx).font;
      }
      return 0;
   }

   public void setFont(int font) {
      BluetoothRX rx = gatt.GetHandler();

      if (rx instanceof ABDaasRx) {
         ((ABDaasRx)rx).font = font;
      }
   }
}
