// Stand-in for the outside names library: a view's name, a namespace and a plain name.
package com.e1c.g5.datalayer.misc;

import java.util.Objects;

public final class LongName {
    private final String namespace;
    private final String namePlain;

    private LongName(String namespace, String namePlain) {
        this.namespace = namespace;
        this.namePlain = namePlain;
    }

    public static LongName fromParts(String namespace, String namePlain) {
        return new LongName(namespace, namePlain);
    }

    /** The inverse of {@link #getFullName()}. */
    public static LongName fromString(String fullName) {
        int dot = fullName.lastIndexOf('.');
        return new LongName(dot < 0 ? "" : fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getNamePlain() {
        return namePlain;
    }

    public String getFullName() {
        return namespace.isEmpty() ? namePlain : namespace + "." + namePlain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongName && ((LongName) o).namespace.equals(namespace) && ((LongName) o).namePlain.equals(namePlain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, namePlain);
    }
}
