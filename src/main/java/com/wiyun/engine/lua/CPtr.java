/*
 * Holds a native pointer value; two holders are equal only when both are exactly CPtr and carry
 * the same pointer.
 */
package com.wiyun.engine.lua;

/**
 * Holder of a C pointer.
 */
class CPtr {
    private long peer;
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (obj.getClass() != CPtr.class) return false;
        CPtr ptr = (CPtr)obj;
        return peer == ptr.peer;
    }
    
    protected long getPeer() {
        return peer;
    }
}
