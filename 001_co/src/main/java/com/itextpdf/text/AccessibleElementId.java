/*
 * Gives each new instance a sequential int drawn from a static counter, starting at 1. Equality,
 * hash code, ordering and string form all come from that single number, so ids sort by creation
 * order.
 */
package com.itextpdf.text;

import java.io.Serializable;

public class AccessibleElementId implements Comparable<AccessibleElementId>, Serializable {
    private static final long serialVersionUID = 5083672054584165039L;
    private static int id_counter = 0;
    private int id = 0;

    public AccessibleElementId() {
        // The counter is pre-incremented, so the first id is 1 and the field's initial 0 is always
        // replaced.
        id = ++id_counter;
    }      

    @Override
    public String toString() {
        return Integer.toString(id);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        if ((o instanceof AccessibleElementId) && id == ((AccessibleElementId)o).id)
            return true;
        return false;
    }

    public int compareTo(final AccessibleElementId elementId) {
        if (id < elementId.id) {
            return -1;
        }
        else if (id > elementId.id) {
            return 1;
        }
        else {
            return 0;
        }
    }
}
