/*
 * Base for a worker that owns one thread and a queue of commands sent from other threads. Subclass
 * run loops call processCommands_ to drain and execute the queue on the worker thread; stop queues
 * a command that clears run_ and interrupts the thread so a blocked wait or sleep returns. start
 * may be called only once, as Thread.start throws on a second call.
 */
package mibenor.util;

import java.util.Vector;

public abstract class Stoppable implements Runnable
{
	private final Vector commandQueue_ = new Vector();

	private final Thread thread_;

	protected static final long BLOCKING = 0L;
	/**
	 * BLOCKING waits with no time limit, since wait(0) has none; NONBLOCKING skips waiting and
	 * drains whatever is queued.
	 */
	protected static final long NONBLOCKING = -1L;

	protected Stoppable(String threadName)
	{
		thread_ = new Thread(this, threadName);
	}

	public void start()
	{
		thread_.start();
	}

	public void start(int priority)
	{
		thread_.setPriority(priority);
		thread_.start();
	}

	protected void interrupt()
	{
		try
		{
			thread_.interrupt();
		}
		catch (Exception e)
		{
		}
	}

	protected void processCommands_(long timeout) throws Exception
	{
		final Vector commandQueueCopy = new Vector();
		synchronized (commandQueue_)
		{
			if (timeout != NONBLOCKING)
			{
				try
				{
					// A timed wait that expires with the queue still empty waits again, so only a
					// command or an interrupt ends it; after an interrupt the batch may be empty.
					while (commandQueue_.size() == 0)
					{
						commandQueue_.wait(timeout);
					}
				}
				catch (InterruptedException ie)
				{
				}
			}
			for (int i = 0; i < commandQueue_.size(); ++i)
			{
				commandQueueCopy.addElement(commandQueue_.elementAt(i));
			}
			commandQueue_.removeAllElements();
		}
		// Commands run outside the lock, so other threads can keep queueing while they execute.
		// Each command of the batch runs; the first failure is thrown once all have run.
		Exception failure = null;
		for (int i = 0; i < commandQueueCopy.size(); ++i)
		{
			try
			{
				((Command) commandQueueCopy.elementAt(i)).execute();
			}
			catch (Exception e)
			{
				if (failure == null)
					failure = e;
			}
		}
		if (failure != null)
			throw failure;
	}

	protected void sendCommand_(Command command)
	{
		synchronized (commandQueue_)
		{
			commandQueue_.addElement(command);
			commandQueue_.notify();
		}
	}

	protected void sendCommand_(Command command, long timeout)
	{
		// Each delayed command gets its own thread, which sleeps and then queues it; an
		// interrupted sleep queues it early.
		new Thread(new ScheduledCommand(command, timeout), command.getClass()
				.getName()).start();
	}

	public interface Command
	{
		void execute() throws Exception;
	}

	private class ScheduledCommand implements Runnable
	{
		public ScheduledCommand(Command command, long timeout)
		{
			command_ = command;
			timeout_ = timeout;
		}

		public void run()
		{
			try
			{
				Thread.sleep(timeout_);
			}
			catch (InterruptedException ie)
			{
			}
			sendCommand_(command_);
		}

		final private Command command_;

		final private long timeout_;
	};
    
    // keeps the main run loop going
    
    protected boolean run_ = true;

	private class Stop implements Command
	{
		public void execute()
		{
			run_ = false;
		}
	};

	public class StopExtender extends Stop
    {
        public void execute()
        {
            super.execute();
        }
    };

	public void stop()
	{
		sendCommand_(new Stop());
		// Stop takes effect when the worker next processes commands.
		interrupt();
	}

	public void run()
	{
		while (run_)
		{
			try
			{
				processCommands_(BLOCKING);
			}
			catch (Exception e)
			{
				System.err.println(e.toString());
			}
		}
	}
};
