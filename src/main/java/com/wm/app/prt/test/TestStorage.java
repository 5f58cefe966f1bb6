/*
 * Times calls against a running storage engine through the static Storage methods. It first calls
 * deleteProcess on "foo" and on pid0..pid9, the same ids the later sections use. It then pushes
 * ten suspensions for "foo", reads suspension lists back, creates ten process contexts, and reads
 * each one's model id. Each section prints the average time per call in milliseconds.
 */
package com.wm.app.prt.test;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;

import java.util.List;

/**
 * Test code that runs against an active storage engine.
 *
 */
public class TestStorage {

    public static void main(String[] args) throws Exception {

        long start;
        long total;
        int n;
        
        Storage.deleteProcess("foo");
        for(int i = 0; i < 10; i++) {
            Storage.deleteProcess("pid" + i);
        }

        // test suspensions
        System.err.println("\n*** suspension list (push)");
        total = 0;
        for(int i = 0; i < 10; i++) {
            String s = "susp" + i;
            System.err.print(s + " ");
            start = System.currentTimeMillis();
            // The pushed values are susp0..susp9, all under process "foo"; the second argument is
            // null on every call.
            Storage.pushSuspensionList("foo", null, "susp" + i);
            // Only the storage call falls inside the timed window; the printing before it is not
            // counted.
            total += System.currentTimeMillis() - start;
        }
        // Dividing by 10.0 gives a fractional average: for example, a total of 23 ms prints 2.3.
        System.err.println("\n10 calls, time = " + (total/10.0));

        // get the list
        System.err.println("\n*** suspension list (pop)");
        n = 0;
        total = 0;
        // The loop ends only when getSuspensionList returns null, and the time of that last call
        // is not added to total; n counts the calls that returned a list.
        for(;;) {
            start = System.currentTimeMillis();
            List<StepSuspension> suspensions = Storage.getSuspensionList("foo"); 
            if(suspensions == null) {
                break;
            }
            total += System.currentTimeMillis() - start;
            n++;
            System.err.print(suspensions + " ");
        }
        System.err.println("\n" + n + " calls, time = " + (total/10.0));


        // test process contexts

        System.err.println("\n*** create process ctx");
        total = 0;
        for(int i = 0; i < 10; i++) {
            String p = "pid" + i;
            ModelIdentifier modelIdentifier = new ModelIdentifier("mid" + i, "mver" + i);
            System.err.print(p + "=" + modelIdentifier.getModelId() + " " + modelIdentifier.getModelVersion());
            start = System.currentTimeMillis();
            // Process pid i is created with model id "mid"+i and version "mver"+i, which the next
            // section reads back.
            Storage.createProcessContext(p, modelIdentifier, null, false);
            total += System.currentTimeMillis() - start;
        }
        System.err.println("\n10 calls, time = " + (total/10.0));

        //test model IDs
        System.err.println("\n*** model ID (get)");
        total = 0;
        for(int i = 0; i < 10; i++) {
            String p = "pid" + i;
            start = System.currentTimeMillis();
            // If getModelId returned null for a process, the chained call would throw
            // NullPointerException. Otherwise the output can be compared with the pairs printed
            // above, for example pid3=mid3.
            String m = Storage.getModelId(p).getModelId();
            total += System.currentTimeMillis() - start;
            System.err.print(p + "=" + m + " ");
        }
        System.err.println("\n10 calls, time = " + (total/10.0));


    }
}
