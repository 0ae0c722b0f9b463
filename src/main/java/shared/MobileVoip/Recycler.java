/*
 * Pools reusable objects in one stack per class, with every access locked on the shared map. Get
 * pops a pooled object, or creates one through the no-argument constructor, and passes args to
 * Recycle to reinitialise it. Recycle pushes an object back, and FlushAll drops every pool.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.util.HashMap;
import java.util.Stack;

/* uses the object's class as key */
public class Recycler 
{
	private static final HashMap<Class<? extends Recycable>, Stack<Recycable>>	mRecycleStacks = new HashMap<Class<? extends Recycable>, Stack<Recycable>>();


	public static Object Get(Class< ? extends Recycable> cls, Object... args)
	{
		synchronized (mRecycleStacks) 
		{
			Stack<Recycable> stk = mRecycleStacks.get(cls);
			if ( stk == null || stk.isEmpty() )
			{
				CLock.getInstance().myLock();
				try
				{
					// Creation needs an accessible no-argument constructor; any failure is logged
					// and Get returns null.
					Recycable rc = cls.newInstance();
					rc.Recycle(args);
					Debug.Trace("Recycler.Get - New Instance Created of %s", cls.toString());
					return rc; 
				} 
				catch (Throwable t)
				{
					Debug.Trace("Recycler.Get - cls=%s caught exception: %s", cls.toString(), t.toString());
					Log.e("MobileVoip", "", t);
				}
				finally 
				{
					CLock.getInstance().myUnlock();
				}
				return null;
			}
			else
			{
				Recycable rc = stk.pop();
				rc.Recycle(args);
				return rc;
			}
		}
	}

	public static void Recycle(Recycable obj)
	{
		synchronized (mRecycleStacks)
		{
			// This is keyed by the runtime class, so Get only hands the object out again when
			// asked for that exact class.
			Stack<Recycable> stk = mRecycleStacks.get(obj.getClass());
			if ( stk == null )
			{
				stk = new Stack<Recycable>();
				mRecycleStacks.put(obj.getClass(), stk);
			}
			stk.add(obj);
		}
	}

	public static void FlushAll() 
	{
		synchronized( mRecycleStacks ) 
		{
			mRecycleStacks.clear();
		}
	}
}
