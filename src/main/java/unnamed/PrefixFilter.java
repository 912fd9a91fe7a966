/*
 * Record store filter that accepts only non-empty records whose first byte equals the prefix given
 * at construction.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class PrefixFilter implements RecordFilter {
    
    private byte prefix;

    public PrefixFilter(final byte newPrefix) {
        this.prefix = newPrefix;
    }

    public boolean matches(final byte[] candidate) {
        if (candidate[0] == this.prefix) {
            return true;
        }
        return false;
    }

}
