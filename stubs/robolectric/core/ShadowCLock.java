package core;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CLock;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.CLock. The core's lock is one process-wide reentrant mutex: nested
 * locking on one thread counts, other threads wait.
 */
@Implements(CLock.class)
public class ShadowCLock
{
   private static volatile ReentrantLock lock = new ReentrantLock();

   @Implementation
   protected void Lock()
   {
      lock.lock();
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
      lock = new ReentrantLock();
   }
}
