/*
 * Collects plotter frames in insertion order; getLastFrame returns the latest one and throws
 * IndexOutOfBoundsException when none was added.
 */
package de.dalrero.mathdsp.plotter;

import java.util.ArrayList;

public final class PlotterFrameList {

	private ArrayList<PlotterFrame> frames;
	
	public PlotterFrameList()
	{
		super();
		frames=new ArrayList<PlotterFrame>();
	}
	
	public void addFrame(PlotterFrame plotter)
	{
		frames.add(plotter);
	}
	
	public PlotterFrame getLastFrame()
	{
		return frames.get(frames.size()-1);
	}
	
	
}
