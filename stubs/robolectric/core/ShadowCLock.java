package core;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CLock;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.CLock. The core's lock is one process-wide reentrant mutex: nested
 * locking on one thread counts, other threads wait. A thread that dies of an uncaught exception
 * ends the app's process on a phone, and the lock with it; here the process goes on, so a lock
 * whose holder has ended is given up.
 */
@Implements(CLock.class)
public class ShadowCLock
{
   private static final class CoreLock extends ReentrantLock
   {
      boolean holderEnded()
      {
         Thread holder = getOwner();
         return holder != null && !holder.isAlive();
      }
   }

   private static volatile CoreLock lock = new CoreLock();

   @Implementation
   protected void Lock()
   {
      try
      {
         while (!lock.tryLock(100, TimeUnit.MILLISECONDS))
         {
            synchronized (ShadowCLock.class)
            {
               if (lock.holderEnded())
               {
                  lock = new CoreLock();
               }
            }
         }
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }

   @Implementation
   protected void Unlock()
   {
      // A lock replaced by reset() is not held by threads that took the old one.
      if (lock.isHeldByCurrentThread())
      {
         lock.unlock();
      }
   }

   /** A fresh, free lock (between tests). */
   @Resetter
   public static void reset()
   {
      lock = new CoreLock();
   }
}
