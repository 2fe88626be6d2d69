// Stand-in for the OAID SDK (com.bun.miitmdid), a device identifier service: only the members
// the app calls.
package com.bun.miitmdid.interfaces;

/** Hands out the device's identifiers; "" when there is none. */
public interface IdSupplier {
    String getOAID();
}
