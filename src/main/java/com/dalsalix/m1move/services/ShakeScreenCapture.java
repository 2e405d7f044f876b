/*
 * Detects shaking from the accelerometer and logs it. initInstance builds one shared instance and
 * looks up the default accelerometer, and start and stop register and unregister it as listener;
 * both do nothing before init or when already in that state. onSensorChanged samples at most every
 * 100 ms and logs when the scaled change exceeds the threshold. releaseInstance stops listening
 * and clears the instance so initInstance can build another.
 */
package com.dalsalix.m1move.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalsalix.util.LogLib;

public class ShakeScreenCapture implements SensorEventListener {
	public static ShakeScreenCapture _singleInstance = null;
	public static boolean _isInstanceCreated = false;
	
	private Context _context = null;
	private Sensor _accelerometer = null;
	private boolean _isStarted = false;
	private boolean _isInit = false;
	private SensorManager _sensorManager = null;

	private static final int SHAKE_THRESHOLD = 800;    
	private long _lastUpdate = 0;
    private float _x = 0;
    private float _y = 0;
    private float _z = 0;
    private float _last_x = 0;
    private float _last_y = 0;
    private float _last_z = 0;	
	
	protected void init(Context context){
		if(!_isInit){
			_context = context;
			_sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
			_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			_isInit = true;
		}
	}
	
	/**
	 * Stops first, so the listener is unregistered while the sensor manager is still held.
	 */
	protected void release(){
		if(_isInit){
			stop();
			
			_sensorManager = null;
			_accelerometer = null;
			_context = null;
			
			_isInit = false;
		}
	}
	
	public void start(){
		if(_isInit && !_isStarted){
			_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			_isStarted = true;
		}
	}
	
	public void stop(){
		if(_isStarted){
			_sensorManager.unregisterListener(this, _accelerometer);
			_isStarted = false;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
        float[] values = event.values;
        
        if (type == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();

            // Readings within 100 ms of the last accepted one are dropped, which also keeps
            // diffTime above 100 so the division never hits zero.
            if ((curTime - _lastUpdate) > 100) {
                long diffTime = (curTime - _lastUpdate);
                _lastUpdate = curTime;
   
                _x = values[0];
                _y = values[1];
                _z = values[2];
                
                // Absolute change of x+y+z per millisecond times 10000: a sum going from 9.8 to
                // 21.8 over 120 ms gives 12/120*10000 = 1000, above 800, so it is logged; 9.8 to
                // 11.0 over 200 ms gives 60.
                float speed = (Math.abs(_x+_y+_z - _last_x-_last_y-_last_z) / diffTime) * 10000;
                
                if (speed > SHAKE_THRESHOLD) {
                	LogLib.Instance().insertLog(getClass().getName(), "Table shaked w/ speed: " + String.valueOf(speed));
                }
                _last_x = _x;
                _last_y = _y;
                _last_z = _z;
            }
        }
	}

	public static void initInstance(Context context){
		if(!_isInstanceCreated){
			_singleInstance = new ShakeScreenCapture();
			_singleInstance.init(context);
			_isInstanceCreated = true;
		}		
	}
	
	public static void releaseInstance(){
		if(_isInstanceCreated){
			_singleInstance.release();
			_singleInstance = null;
			_isInstanceCreated = false;
		}
	}
	
	public static ShakeScreenCapture Instance(){
		return _singleInstance;
	}
}
