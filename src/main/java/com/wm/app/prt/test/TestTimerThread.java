package com.wm.app.prt.test;

import com.wm.util.timer.Timer;
import com.wm.util.timer.TimerTask;
import com.wm.util.timer.TimerThread;

/**
 * Starts a <code>com.wm.util.timer.TimerThread</code>.  Note that the
 * TimerThread is never stopped.
 */
public class TestTimerThread {

    /**
     * This class defines a task that prints its message every time the alarm fires.
     */
    private static class Message implements TimerTask {
        private String myMessage;

        public Message(String theMessage) { this.myMessage = theMessage; }

        /**
         * Runs each time the timer fires and prints the message passed to the constructor.
         */
        @Override
        public void action(Timer theTimer) {
            System.out.println(myMessage);
        }
        
        @Override
        public String status() { return "foobar"; }
    }
    
    /**
     * Only starts the thread; no Message task is scheduled, and anything thrown while creating or
     * starting it is printed to standard error.
     */
    public static void main(String args[]) {
        try {
            TimerThread theTimerThread = new TimerThread();
            theTimerThread.start();
        } catch(Throwable t) {
            System.err.println("com.wm.util.timer.TimerThread: Uncaught exception");
            t.printStackTrace(System.err);
        }
    }
}
