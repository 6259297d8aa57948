package dr.common;

/** A synchronization lock class that mimics the use of mutexes.
 */
public class Mutex {
    private Thread locker;
    private int lockCount; // Number of times the holding thread has locked

    public Mutex() {
	initialize();
    }

    private void initialize() {
	locker = null; // Nobody holds the lock
	lockCount = 0;
    }

    /**
     * Lock the mutex, waiting until no other thread holds it.
     * Locking more than once by the same thread fails an assertion.
     * <p>
     * The <code>Object.wait()</code> method is used to wait for the
     * lock; <code>unlock()</code> notifies a waiter when the lock
     * is released.  If we wake up and the lock is still held by
     * another thread, we wait some more.
     */
    public synchronized void lock() {
	// ASSERT: If locker is null, lock count should be 0.  If locker
	// isn't null, then lock count should be positive
	if (locker == null) {
	    Program.assert_(lockCount == 0,
		    "null locker with lockCount == "+lockCount);	
	} else {
	    Program.assert_(lockCount > 0,
		    "lockCount == "+lockCount+" with locker "+locker);
	}
	// The holding thread passes straight through, but the assertion below then fails at lockCount
	// 2, so re-locking is refused rather than counted.
	while (locker != null && !locker.equals(Thread.currentThread())) {
	    try {
		// The loop re-checks after each wakeup, because another thread may take the lock first or
		// the wakeup may be spurious.
		wait();
	    } catch (InterruptedException e) {
		// An interrupt while waiting aborts the program rather than giving up the attempt.
		Program.abort(e, "Unexpected exception in lock");
	    }
	}
	locker = Thread.currentThread();
	lockCount++;
	DRLog.log(6,
		"Thread "+locker.getName()+" locked");
	Program.assert_(lockCount < 2,
		"lockCount == "+lockCount);	
    }

	
    /**
     * Unlock the mutex.  The calling thread must hold the lock.
     */
    public synchronized void unlock() {
	// Checked before the count assertions, so an unlock by a thread that does not hold the lock
	// fails here first.
	Program.assert_(locker == Thread.currentThread(),
		"Unlock without lock");
	// ASSERT: If locker is null, lock count should be 0.  If locker
	// isn't null, then lock count should be positive
	if (locker == null) {
	    Program.assert_(lockCount == 0,
		    "null locker with lockCount == "+lockCount);	
	} else {
	    Program.assert_(lockCount > 0,
		    "lockCount == "+lockCount+" with locker "+locker);
	}
	DRLog.log(6,
		"Thread "+locker.getName()+" unlocked");
	lockCount--;
	if (lockCount == 0) {
	    // We completely release the lock
	    locker = null;
	    // Wakes only one waiter; the rest keep waiting until the next full release.
	    notify();
	}
	Program.assert_(lockCount >= 0,
		"lockCount == "+lockCount);	
    }

}
