/*
 * Base for enum-like values identified by an int plus the concrete class name. The string form is
 * the class name followed by the number in braces, and both equality and hashing use the number
 * and that string.
 */
package com.dalsalix.type;

import com.dalsalix.util.HashLib;

public abstract class EnumType {
    private int _value = 0;
    private int _hashValue = 0;
    private boolean _hashCreated = false;
    
    public EnumType(int value) {
        _value = value;
    }

    public int getNumericValue() {
        return _value;
    }
    
    public String getStringValue() {
        return getClass().getName() + "{" + String.valueOf(getNumericValue()) + "}";
    }
    
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj!=null && obj instanceof EnumType) {
            EnumType other = (EnumType)obj;
            
            // Because the string value holds the class name, two subclasses with the same number
            // are not equal.
            if(other.getNumericValue() == getNumericValue() && other.getStringValue().equals(getStringValue())) {
                result = true;
            }
        }
        
        return result;
    }
    
    public int hashCode() {
        if(!_hashCreated) {
            // Hashes the same two parts equals compares, so equal values hash alike.
            _hashValue = HashLib.hash(23, getNumericValue());
            _hashValue = HashLib.hash(_hashValue, getStringValue());
        }
        
        return _hashValue;
    }
    
    public String toString() {
        return getStringValue();
    }
}
