// Stand-in for the OAID SDK (com.bun.miitmdid), a device identifier service: only the members
// the app calls.
package com.bun.miitmdid.interfaces;

/** Told whether the device supports identifiers, with the supplier to read them from. */
public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier supplier);
}
