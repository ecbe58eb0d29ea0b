// The same one-method interface as MicroEmulator's org.microemu.cldc.ClosedConnection (microemulator-2.0.4.jar),
// declared here so that the sms:// stand-in compiles against the MIDP/CLDC API and the JDK only.
// MicroEmulator's ConnectorImpl opens "SCHEME://..." through new org.microemu.cldc.SCHEME.Connection().open(name).
package org.microemu.cldc;

import java.io.IOException;

public interface ClosedConnection {
    javax.microedition.io.Connection open(String name) throws IOException;
}
