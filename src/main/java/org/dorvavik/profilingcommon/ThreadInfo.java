/*
 * Captures a Thread's name and hash code at construction, so the information can be serialized
 * and compared later without holding the thread itself. A null thread gives a null name.
 */
package org.dorvavik.profilingcommon;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class stores only an information about a Thread object. It does not
 * store the thread object.
 */
public class ThreadInfo implements Serializable {

    private final String name;
    private final int hashCode;

    public ThreadInfo(Thread t) {
        this.name = t == null ? null : t.getName();
        this.hashCode = t == null ? 0 : t.hashCode();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the hash code of the thread this information was taken from.
     */
    public int gethashCode() {
        return hashCode;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * Two ThreadInfos are equal when they were taken from threads with the same name and hash
     * code, as two ThreadInfos of the same thread are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ThreadInfo other = (ThreadInfo) obj;
        return hashCode == other.hashCode && Objects.equals(name, other.name);
    }

}
