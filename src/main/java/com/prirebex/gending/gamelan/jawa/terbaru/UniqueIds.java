package com.prirebex.gending.gamelan.jawa.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

// request codes that differ from each other within a run of the app
public class UniqueIds 
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
