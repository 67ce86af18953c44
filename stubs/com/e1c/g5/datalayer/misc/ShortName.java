// Stand-in for the outside names library: a field's name, a namespace and a plain name.
package com.e1c.g5.datalayer.misc;

import java.util.Objects;

public final class ShortName {
    private final String namespace;
    private final String namePlain;

    private ShortName(String namespace, String namePlain) {
        this.namespace = namespace;
        this.namePlain = namePlain;
    }

    public static ShortName fromParts(String namespace, String namePlain) {
        return new ShortName(namespace, namePlain);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getNamePlain() {
        return namePlain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShortName && ((ShortName) o).namespace.equals(namespace) && ((ShortName) o).namePlain.equals(namePlain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, namePlain);
    }
}
