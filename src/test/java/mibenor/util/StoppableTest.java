/*
 * Checks that a stop queued behind a failing command still ends the run loop. The command and the
 * stop are queued before start, so the loop takes them in that order. The latch, counted down once
 * super.run returns, shows the loop ended within two seconds.
 */
package mibenor.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class StoppableTest
{
    @Test
    void AStopQueuedBehindAFailingCommandStillEndsTheLoop() throws Exception
    {
        final CountDownLatch ended = new CountDownLatch( 1 );
        Stoppable stoppable = new Stoppable( "StoppableTest" )
            {
                public void run()
                {
                    super.run();
                    ended.countDown();
                }
            };
        stoppable.sendCommand_( () -> { throw new Exception( "fails" ); } );
        stoppable.stop();
        stoppable.start();
        assertTrue( ended.await( 2, TimeUnit.SECONDS ) );
    }
}
