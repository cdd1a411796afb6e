/*
 * Stand-in for org.firebirdsql.jca.FBDes of a Firebird driver build that no registry serves;
 * hands the work to Jaybird 2.2's org.firebirdsql.gds.impl.wire.UnixCrypt.
 */
package org.firebirdsql.jca;

import org.firebirdsql.gds.impl.wire.UnixCrypt;

/**
 * Unix crypt(3) DES hashing of passwords, as the Firebird legacy wire authentication uses.
 */
public class FBDes {

    /**
     * @param password plain password
     * @param salt     two-character salt, e.g. "9z"
     * @return the salt followed by the 11-character hash, 13 characters in all
     */
    public static String crypt(String password, String salt) {
        return UnixCrypt.crypt(password, salt);
    }
}
