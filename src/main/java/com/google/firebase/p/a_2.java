/*
 * Immutable pair of a non-null library name and version, read through b() and c(), whose equality
 * and hash depend on both strings.
 */
package com.google.firebase.p;

import javax.annotation.Nonnull;

final class a_2 extends f {
    private final String libraryName;
    private final String version;

    /**
     * The null checks run in order, so a null libraryName is reported before version is checked.
     */
    a_2(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        } else {
            this.libraryName = libraryName;
            if (version == null) {
                throw new NullPointerException("Null version");
            } else {
                this.version = version;
            }
        }
    }

    @Nonnull
    public String b() {
        return this.libraryName;
    }

    @Nonnull
    public String c() {
        return this.version;
    }

    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj == this) {
            return true;
        }
        // Compares through f's accessors, so any f with equal name and version is equal, not only
        // another a_2.
        if (obj instanceof f) {
            f other = (f) obj;
            if (!(this.libraryName.equals(other.b()) && this.version.equals(other.c()))) {
                equal = false;
            }
            return equal;
        }
        return false;
    }

    public int hashCode() {
        // Mixing with 1000003 makes swapped name and version usually hash differently, while
        // staying consistent with equals.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // For name x and version 1.0 this yields LibraryVersion{libraryName=x, version=1.0}.
        stringBuilder.append("LibraryVersion{libraryName=");
        stringBuilder.append(this.libraryName);
        stringBuilder.append(", version=");
        stringBuilder.append(this.version);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
