/*
 * Attribute set whose receive handler is the application-wide ABMobile.milRxHandler, the same one
 * the other attribute classes here return.
 */
package com.tellelio.appliedballistics.supportdevices.mil.pal;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.MilDeviceRx;
import com.telradex.common.bluetooth.GattAttributes;

public class PalAttributes extends GattAttributes {
	@Override
	public MilDeviceRx GetHandler() {
		return ABMobile.milRxHandler;
	}
}
