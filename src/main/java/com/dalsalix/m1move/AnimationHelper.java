package com.dalsalix.m1move;

import com.dalsalix.map.type.GPoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AnimationHelper 
{
	private static AnimationHelper _instance = null;
	
	private boolean _isStarted = false;
	private boolean _continue = false;
	private ArrayList<TimerTask> _tasks = new ArrayList<TimerTask>();
	
	private static Timer _timer;
	
	public static AnimationHelper Instance()
	{
		if (_instance == null)
			_instance = new AnimationHelper();
		
		return _instance;
	}	
	
	
	private AnimationHelper() 
	{
		_timer = new Timer();
	}
	
	public void Start()
	{
		// A cancelled java.util.Timer cannot schedule new tasks, so each Start after Cancel needs
		// a fresh Timer; the one before it is cancelled so that its thread and tasks end.
		_timer.cancel();
		_timer = new Timer();
		_isStarted = true;
		_continue = true;		
	}
	
	public void Cancel()
	{
		_continue = false;
		_timer.cancel();
	}
	
	public void Move(final GPoint obj, final int x, final int y)
	{
		final int stepX = obj.getX() - x;
		final int stepY = obj.getY() - y;
		
		TimerTask task = new TimerTask() 
		{
			@Override
			public void run() 
			{									
				obj.setX(obj.getX() - stepX);
				obj.setY(obj.getY() - stepY);
				
				if (Math.abs(obj.getX()) == Math.abs(x))
					cancel();
			}
		};				
		
		_tasks.add(task);
		
		// The task runs once right away, which moves the point onto the target, and so cancels
		// itself before its scheduled runs (after 200 ms, then every 1000 ms).
		_timer.scheduleAtFixedRate(task, 200, 1000);
		task.run();
	}
}
