/*
 * Mutable holder for one reference, so a callee can set a value the caller reads afterwards.
 */
package com.dalsalix.type;

public class RefObject {
    Object _value = null;
    
    public RefObject(Object value){
        _value = value;
    }
    
    public void setValue(Object value){
        _value = value;
    }
    
    public Object getValue(){
        return _value;
    }
}
