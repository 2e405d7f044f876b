/*
 * Describes one tile load request by position and zoom, plus flags for clearing the matrix job and
 * downloading from the server. equals and hashCode use zoom and position only, so requests
 * differing only in flags are treated as the same tile.
 */
package com.dalsalix.map.type;

import com.dalsalix.util.HashLib;

public class LoadTileInfo {
	private GPoint _pos;
	private boolean _clearMatrixJob = false;
	private boolean _downloadFromServer = false;
	private int _zoom = 0;
	
	//**
	// constructor	
	//**
	public LoadTileInfo(final GPoint pos, final int zoom, final boolean clearMatrixJob, final boolean downloadFromServer) {
		// Copies the position into its own point so later changes to the caller's GPoint don't
		// alter this request.
		_pos = GPoint.Empty();		
		_pos.assignFrom(pos);
		_zoom = zoom;
		_clearMatrixJob = clearMatrixJob;
		_downloadFromServer = downloadFromServer;
	}
	
	//**
	// DownloadFromServer Property
	//**
	public boolean getDownloadFromServer() {
		return _downloadFromServer;
	}
	
    //**
	// Zoom
	//**	
    public int getZoom() {
    	return _zoom;
    }
    
    //**
	// ClearMatrixJob
	//**	
    public boolean getClearMatrixJob() {
    	return _clearMatrixJob;
    }

    //**
	// Pos
	//**    
    public GPoint getPos() {
    	// Returns a copy for the same reason.
    	return new GPoint(_pos.getX(), _pos.getY());
    }
    
    
	//**
	// GetHashCode
	//**
    @Override
    public int hashCode() {
    	int hash = HashLib.hash(23, _zoom);
    	hash = HashLib.hash(hash, _pos.getX());
    	hash = HashLib.hash(hash, _pos.getY());
    	return hash;	
    }
    
    
	//**
	// ToString
	//**    
    @Override
    public String toString() {
    	return String.valueOf(_zoom) + " - " + _pos.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
    	boolean result = false;
    	if(obj != null && this.getClass() == obj.getClass()) {
    		LoadTileInfo other = (LoadTileInfo)obj;
    		if(_zoom == other.getZoom() && _pos.equals(other.getPos())) {
    			result = true;	
    		}
    	}
    	
    	return result;
    }
    
	public void assignFrom(final LoadTileInfo other) {
		// Takes zoom and position but keeps this object's own flags.
		_zoom = other.getZoom();
		_pos.assignFrom(other.getPos());
	}
}
