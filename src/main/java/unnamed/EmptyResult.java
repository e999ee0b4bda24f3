/*
 * NodeData with no content: every getter returns zero, except -1 for the error and null for the
 * message, and it equals no object, itself included.
 */
package unnamed;

public final class EmptyResult implements NodeData {
    public final boolean equals(Object obj) {
        return false;
    }

    public final int getStatus() {
        return 0;
    }

    public final int getError() {
        return -1;
    }

    public final String getMessage() {
        return null;
    }

    public final int getCount() {
        return 0;
    }

    public final int getIndex() {
        return 0;
    }

    public final int getFlags() {
        return 0;
    }
}
