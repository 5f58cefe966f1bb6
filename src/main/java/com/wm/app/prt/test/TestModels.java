/*
 * Builds process model definitions in memory and writes each one to an XML file. Each builder
 * returns an array of PRTFragmentDef, one per server fragment. Each fragment is filled with
 * BaseStep objects wired together by step-to-step transitions, published or business-document
 * inputs, join expressions, logged fields, and error, retry and timeout transitions. main calls
 * every builder, puts each fragment into one shared IData pipeline under the key "fragment", and
 * encodes that pipeline with IDataXMLCoder into a file named modelId.fragmentId.xml.
 */
package com.wm.app.prt.test;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

/**
 *
 * Test code that builds models and writes them out as XML files.
 *
 */
public class TestModels {

    /**
     * Builds the 'SplitAndJoin' model (1 fragment).
     * 
     * <pre>
     *           +-->B1--+
     *           +-->B2--+-->C1-+
     *           +-->B3--+      |
     *    A------+              +-->D-+-->E1-+-->F1,F2,F3
     *           +-->B4--+      |     |
     *           +-->B5--+-->C2-+     +-->E2-+-->F4,F5,F6
     *           +-->B6--+
     * </pre>
     */
    public static PRTFragmentDef[] getSplitAndJoin() {
        // One fragment only, so every transition below names "Server1" as its target server, the
        // same value as this fragment's fragmentId.
        PRTFragmentDef[] models = new PRTFragmentDef[1];
        models[0] = new PRTFragmentDef();
        models[0].setModelId("SplitAndJoin");
        // main also uses fragmentId in the output file name, so this model is written as
        // SplitAndJoin.Server1.xml.
        models[0].fragmentId = "Server1";
        models[0].triggerName = "SplitAndJoin:trigger";
        
        // start step with one published input, splits to six transitions
        BaseStep step = new BaseStep();
        step.setStepId("A");
        step.setIsStart(true);
        step.addInputPublish("FirstDoc", "SplitAndJoin:doctype1", false);
        step.setServiceName("SplitAndJoin.Steps:GenericStep");
        // The arguments are the target server and the target step id; the last two are null on
        // every transition in this model.
        step.addOutputTransition("Server1", "B1", null, null);
        step.addOutputTransition("Server1", "B2", null, null);
        step.addOutputTransition("Server1", "B3", null, null);
        step.addOutputTransition("Server1", "B4", null, null);
        step.addOutputTransition("Server1", "B5", null, null);
        step.addOutputTransition("Server1", "B6", null, null);
        models[0].addStep(step);
        
        // B1..B3 go to C1, B4..B6 go to C2
        for(int i=1; i<7; i++) {
            step = new BaseStep();
            step.setStepId("B" + i);
            // Each B step names A as its input, which matches the six output transitions added to
            // A above.
            step.addInputTransition("A");
            step.setServiceName("SplitAndJoin.Steps:GenericStep");
            step.addOutputTransition("Server1", i<4 ? "C1" : "C2", null, null);
                
            // the last step of each group uses the wait step
            if(i==3 || i==6) {
                // The second setServiceName call gives B3 and B6 the WaitStep service instead of
                // GenericStep.
                step.setServiceName("SplitAndJoin.Steps:WaitStep");
            }
            
            models[0].addStep(step);
        }
        
        // join of B1, B2, B3, then go to D
        step = new BaseStep();
        step.setStepId("C1");
        // The join below refers to each of these inputs as TX-FROM- followed by the source step
        // id.
        step.addInputTransition("B1");
        step.addInputTransition("B2");
        step.addInputTransition("B3");
        // C1 joins the same three transition names as C2 does, but uses the xor form with extra
        // parameters instead of a plain and.
        step.setJoinExpression("(xor:zzzzz:5000 TX-FROM-B1 TX-FROM-B2 TX-FROM-B3)");
        step.setServiceName("SplitAndJoin.Steps:WaitStep");
        step.addOutputTransition("Server1", "D", null, null);
        models[0].addStep(step);
        
        // wait for B4+B5+B6 then go to D
        step = new BaseStep();
        step.setStepId("C2");
        step.addInputTransition("B4");
        step.addInputTransition("B5");
        step.addInputTransition("B6");
        step.setJoinExpression("(and TX-FROM-B4 TX-FROM-B5 TX-FROM-B6)");
        step.setServiceName("SplitAndJoin.Steps:WaitStep");
        step.addOutputTransition("Server1", "D", null, null);
        models[0].addStep(step);
        
        // wait for C1 & C2 then go to E1 and E2
        step = new BaseStep();
        step.setStepId("D");
        step.addInputTransition("C1");
        step.addInputTransition("C2");
        // D runs only after both C1 and C2 have arrived, and then splits again to E1 and E2.
        step.setJoinExpression("(and TX-FROM-C1 TX-FROM-C2)");
        step.setServiceName("SplitAndJoin.Steps:WaitStep");
        step.addOutputTransition("Server1", "E1", null, null);
        step.addOutputTransition("Server1", "E2", null, null);
        models[0].addStep(step);
        
        // each E step splits to three F steps
        for(int i=1; i<3; i++) {
            step = new BaseStep();
            step.setStepId("E" + i);
            step.setServiceName("SplitAndJoin.Steps:GenericStep");
            step.addOutputTransition("Server1", "F" + (i*3-2), null, null);
            step.addOutputTransition("Server1", "F" + (i*3-1), null, null);
            // Multiplication binds tighter than string concatenation, so i*3 is computed before it
            // is appended; for i=2 this gives "F6".
            step.addOutputTransition("Server1", "F" + i*3, null, null);
            models[0].addStep(step);
        }
        
        // F1..F3 come from E1, F4..F6 from E2
        for(int i=1; i<7; i++) {
            step = new BaseStep();
            step.setStepId("F" + i);
            // Integer division maps i=1..3 to (0..2)/3+1 = 1, so those steps get E1; i=4..6 maps
            // to 2, so those steps get E2.
            step.addInputTransition("E" + ((i-1)/3+1));
            step.setServiceName("SplitAndJoin.Steps:GenericStep");
            models[0].addStep(step);
        }
        
        return models;
    }


    /**
     * Builds the 'ISReceive' model (1 fragment).
     * 
     * <pre>
     *    A-->B-->C-->D
     * </pre>
     */
    public static PRTFragmentDef[] getISReceive() {
        BaseStep step = null;
        PRTFragmentDef[] models = new PRTFragmentDef[1];
        models[0] = new PRTFragmentDef();
        models[0].setModelId("ISReceive");
        models[0].fragmentId = "Server1";
        models[0].triggerName = "ISReceive:trigger";
        
        // start step, receives Document1
        step = new BaseStep();
        step.setStepId("A");
        step.setIsStart(true);                          
        step.addInputPublish("Document1", "ISReceive.Docs:Document1", false);
        // A correlation service is set only on the steps that take a published document (A, B and
        // D), not on C.
        step.setCorrelService("ISReceive.Util:Correlate");
        step.setServiceName("ISReceive.Steps:A_EstablishXref");
        step.addOutputTransition("Server1", "B", null, null);
        
        // The fourth argument is the field type (string, number, timestamp).
        step.addLoggedField("String", "StringAlias", "Document1", PRTLoggedFieldDef.TYPE_STRING, null, false, false);
        // The third argument is the step's input name, Document1, so the logged values come from
        // that input.
        step.addLoggedField("Number", "NumberAlias", "Document1", PRTLoggedFieldDef.TYPE_NUMBER, null, false, false);
        step.addLoggedField("Tstamp", "TstampAlias", "Document1", PRTLoggedFieldDef.TYPE_TSTAMP, null, false, false);
        
        models[0].addStep(step);
        
        // waits for A and Document2, publishes Document3
        step = new BaseStep();
        step.setStepId("B");
        step.setIsStart(false);
        step.addInputTransition("A");
        step.addInputPublish("Document2", "ISReceive.Docs:Document2", false);
        step.setCorrelService("ISReceive.Util:Correlate");
        // B joins the transition from A with the arrival of Document2. A published document joins
        // under its input name (EventIdentifier), not under its document type.
        step.setJoinExpression("(and TX-FROM-A Document2)");
        step.setServiceName("ISReceive.Steps:B_CreateForSend");
        step.addOutputTransition("Server1", "C", null, null);
        // The output name Document3-Out differs from D's input name Document3-In; the two are
        // linked only by the shared document type ISReceive.Docs:Document3.
        step.addOutputPublish("Document3-Out", "ISReceive.Docs:Document3", false, null);
        
        step.addLoggedField("String", "StringAlias", "Document2", PRTLoggedFieldDef.TYPE_STRING, null, false, false);
        step.addLoggedField("Number", "NumberAlias", "Document2", PRTLoggedFieldDef.TYPE_NUMBER, null, false, false);
        step.addLoggedField("Tstamp", "TstampAlias", "Document2", PRTLoggedFieldDef.TYPE_TSTAMP, null, false, false);
        
        models[0].addStep(step);
        
        step = new BaseStep();
        step.setStepId("C");
        step.setIsStart(false);
        step.addInputTransition("B");
        step.setServiceName("ISReceive.Steps:C_PrintPipe");
        step.addOutputTransition("Server1", "D", null, null);
        
        // C has no document input of its own, yet it logs fields from Document1, the input
        // received by step A.
        step.addLoggedField("String", "StringAlias", "Document1", PRTLoggedFieldDef.TYPE_STRING, null, false, false);
        step.addLoggedField("Number", "NumberAlias", "Document1", PRTLoggedFieldDef.TYPE_NUMBER, null, false, false);
        step.addLoggedField("Tstamp", "Tstamp", "Document1", PRTLoggedFieldDef.TYPE_TSTAMP, null, false, false);
        
        models[0].addStep(step);
        
        // waits for C and the published Document3
        step = new BaseStep();
        step.setStepId("D");
        step.setIsStart(false);
        step.addInputTransition("C");
        step.addInputPublish("Document3-In", "ISReceive.Docs:Document3", false);
        step.setCorrelService("ISReceive.Util:Correlate");
        // The join names the input Document3-In, which takes the type published by step B.
        step.setJoinExpression("(and TX-FROM-C Document3-In)");
        step.setServiceName("ISReceive.Steps:D_PrintPipe");
        
        step.addLoggedField("String", "StringAlias", "Document3-In", PRTLoggedFieldDef.TYPE_STRING, null, false, false);
        step.addLoggedField("Number", "NumberAlias", "Document3-In", PRTLoggedFieldDef.TYPE_NUMBER, null, false, false);
        step.addLoggedField("Tstamp", "TstampAlias", "Document3-In", PRTLoggedFieldDef.TYPE_TSTAMP, null, false, false);

        models[0].addStep(step);
        
        return models;
    }
    
    /**
     * Builds the 'TNReceive' model (1 fragment).
     * 
     * <pre>
     *    A-->B-->C
     * </pre>
     */
    public static PRTFragmentDef[] getTNReceive() {
        PRTBizDocInputDef idef = null;
        BaseStep step = null;
        PRTFragmentDef[] models = new PRTFragmentDef[1];
        models[0] = new PRTFragmentDef();
        models[0].setModelId("TNReceive");
        models[0].fragmentId = "Server1";
        models[0].triggerName = "TNReceive:trigger";
        
        // start step, receives a business document
        step = new BaseStep();
        step.setStepId("A");
        step.setIsStart(true);                          
        // A business-document input is set up field by field, unlike the published inputs, which
        // take a name, a type and a flag.
        idef = new PRTBizDocInputDef();
        idef.docName = "TNInput1";
        idef.docType = "0a031a60f70d0e6300000050";
        idef.senderRole = "Initiator";
        idef.receiverRole = "Respondent";
        // These three attribute ids are passed again, in the same order, as the last id argument
        // of the three logged fields below.
        idef.attribs = new String[] { 
            "0a031a60f70d0e5000000045",
            "0a031a60f70d0e5200000048",
            "0a031a60f70d0e540000004b"
        };
        // senderFields and receiverFields hold the same two ids, and step C repeats these same
        // values.
        idef.senderFields = new String[] { 
            "0a031a60f70d0ee50000007c",
            "0a031a60f70d0eea00000086"
        };
        idef.receiverFields = new String[] { 
            "0a031a60f70d0ee50000007c",
            "0a031a60f70d0eea00000086"
        };
        step.addInputBizDoc(idef);
        step.setServiceName("TNReceive.Steps:A_PrintPipe");
        step.addOutputTransition("Server1", "B", null, null);
        
        // The third argument matches idef.docName, and the id matches attribs[0]; the number field
        // uses attribs[1] and the date field uses attribs[2].
        step.addLoggedField("StringValue", "StringValueAlias", "TNInput1", PRTLoggedFieldDef.TYPE_STRING, "0a031a60f70d0e5000000045", false, false);
        step.addLoggedField("NumberValue", "NumberValueAlias", "TNInput1", PRTLoggedFieldDef.TYPE_NUMBER, "0a031a60f70d0e5200000048", false, false);
        step.addLoggedField("DateValue", "DateValueAlias", "TNInput1", PRTLoggedFieldDef.TYPE_TSTAMP, "0a031a60f70d0e540000004b", false, false);
        
        models[0].addStep(step);
        
        step = new BaseStep();
        step.setStepId("B");
        step.setIsStart(false);
        step.addInputTransition("A");
        step.setServiceName("TNReceive.Steps:B_CreateAndSend");
        step.addOutputTransition("Server1", "C", null, null);
        models[0].addStep(step);
        
        // waits for B and the second business document
        step = new BaseStep();
        step.setStepId("C");
        step.setIsStart(false);
        step.addInputTransition("B");
        idef = new PRTBizDocInputDef();
        idef.docName = "TNInput2";
        idef.docType = "0a031a60f70d0e710000005a";
        // The second document has the sender role Participant, where the first has Initiator; the
        // receiver role is Respondent for both.
        idef.senderRole = "Participant";
        idef.receiverRole = "Respondent";
        idef.attribs = new String[] { 
            "0a031a60f70d0e5000000045",
            "0a031a60f70d0e5200000048",
            "0a031a60f70d0e540000004b"
        };
        idef.senderFields = new String[] { 
            "0a031a60f70d0ee50000007c",
            "0a031a60f70d0eea00000086"
        };
        idef.receiverFields = new String[] { 
            "0a031a60f70d0ee50000007c",
            "0a031a60f70d0eea00000086"
        };
        step.addInputBizDoc(idef);
        // This join names the business document by its docType value, not by its docName TNInput2.
        step.setJoinExpression("(and TX-FROM-B 0a031a60f70d0e710000005a)");
        step.setServiceName("TNReceive.Steps:C_PrintPipe");
        step.addLoggedField("StringValue", "StringValueAlias", "TNInput2", PRTLoggedFieldDef.TYPE_STRING, "0a031a60f70d0e5000000045", false, false);
        step.addLoggedField("NumberValue", "NumberValueAlias", "TNInput2", PRTLoggedFieldDef.TYPE_NUMBER, "0a031a60f70d0e5200000048", false, false);
        step.addLoggedField("DateValue", "DateValueAlias", "TNInput2", PRTLoggedFieldDef.TYPE_TSTAMP, "0a031a60f70d0e540000004b", false, false);
        models[0].addStep(step);
        
        return models;
    }
    
    /**
     * Builds the 'SubprocessTest' models (2).  One server, two processes.
     */
    public static PRTFragmentDef[] getSubprocessTest() {
        PRTFragmentDef[] models = new PRTFragmentDef[2];
        
        // Index 0 becomes MainProcess and index 1 becomes Subprocess. Both run on Server1.
        for(int i=0; i<2; i++) {
            models[i] = new PRTFragmentDef();
            if(i==0)
                models[i].setModelId("MainProcess");
            else
                models[i].setModelId("Subprocess");
            models[i].fragmentId = "Server1";
            // The trigger name includes the fragment id, for example
            // "MainProcess.Server1:trigger", unlike the single-fragment models above.
            models[i].triggerName = models[i].getModelId() + "." + models[i].fragmentId + ":trigger";
        }
        
        // main process start step, publishes the subprocess start document
        BaseStep step = new BaseStep();
        step.setStepId("A");
        step.setIsStart(true);
        step.setServiceName("MainProcess.Server1:stepA");
        // This overload takes a prepared PRTPublishedDocInputDef, which lets C set subprocessExit
        // on its input further down.
        PRTPublishedDocInputDef idef = new PRTPublishedDocInputDef();
        idef.docName = "startDoc";
        idef.docType = "MainProcess.Server1:startDoc";
        step.addInputPublish(idef);
        
        // The last argument is "Subprocess", the id of models[1]. The document type is the same
        // one that step B takes as its input.
        step.addOutputPublish("outDoc", "Subprocess.Server1:startDoc", true, "Subprocess");
        models[0].addStep(step);
        
        // subprocess start step, publishes the return document
        step = new BaseStep();
        step.setStepId("B");
        // Each of the two models has its own start step: A in MainProcess and B in Subprocess.
        step.setIsStart(true);
        step.setServiceName("Subprocess.Server1:stepB");
        idef = new PRTPublishedDocInputDef();
        // The input name outDoc and the type repeat the output publish of A, so this input matches
        // what A sends.
        idef.docName = "outDoc";
        idef.docType = "Subprocess.Server1:startDoc";
        step.addInputPublish(idef);
        
        step.addOutputPublish("returnDoc", "Subprocess.Server1:returnDoc", false, null);
        models[1].addStep(step);
        
        // main process step run on the subprocess return document
        step = new BaseStep();
        step.setStepId("C");
        step.setIsStart(false);
        step.setServiceName("MainProcess.Server1:stepC");
        idef = new PRTPublishedDocInputDef();
        idef.docName = "returnDoc";
        idef.docType = "Subprocess.Server1:returnDoc";
        // C has no input transition, so in this model it is reached only through this returnDoc
        // input, which is flagged as a subprocess exit.
        idef.subprocessExit = true;
        step.addInputPublish(idef);
        
        // C belongs to MainProcess even though its input type is the one that Subprocess
        // publishes.
        models[0].addStep(step);

        return models;
    }
    
    /**
     * Builds the 'TransitionTest' models (3), one fragment per server.
     */
    public static PRTFragmentDef[] getTransitionTest() {
        // All three fragments share the model id TransitionTest and differ only by fragmentId
        // Server1..Server3, so main writes three files, TransitionTest.Server1.xml through
        // TransitionTest.Server3.xml.
        PRTFragmentDef[] models = new PRTFragmentDef[3];
        
        for(int i=0; i<3; i++) {
            models[i] = new PRTFragmentDef();
            models[i].setModelId("TransitionTest");
            models[i].fragmentId = "Server" + (i+1);
            // Every fragment gets its own default error transition object, and all three point to
            // step E, which is added to models[1] (Server2) below.
            models[i].error = new PRTTransitionOutputDef();     // generic default error transition
            models[i].error.targetServerId = "Server2";
            models[i].error.targetStepId = "E";
            models[i].triggerName = models[i].getModelId() + "." + models[i].fragmentId + ":trigger";
        }
        
        // start step
        BaseStep step = new BaseStep();
        step.setStepId("A");
        step.setIsStart(true);
        step.setServiceName("TransitionTest.Server1:stepA");  // asked to throw an exception
        // The service input is built from one key/value pair. The steps below pass the action
        // values exception, print, pipeline and pause.
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "exception" } }));
        step.setErrorTransition("Server1", "B");            // override default error transition
        PRTPublishedDocInputDef idef = new PRTPublishedDocInputDef();
        idef.docName = "inputDoc";
        idef.docType = "TransitionTest.Server1:startDoc";
        step.addInputPublish(idef);
        
        // Transitions may cross fragments: this one goes from Server1 to the Fail step held in
        // models[2].
        step.addOutputTransition("Server3", "Fail", null, null);
        models[0].addStep(step);
        
        // retry test
        step = new BaseStep();
        step.setStepId("B");
        step.setServiceName("TransitionTest.Server1:stepB");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        // After up to 2 retries, the retry transition leads to C on the same server.
        step.setRetryMax(2);
        step.setRetryTransition("Server1", "C");
        
        // The three inputs match the transitions that lead to B: A's error override, B's own
        // output back to itself, and C's output.
        step.addInputTransition("A");
        step.addInputTransition("B");
        step.addInputTransition("C");
        
        step.addOutputTransition("Server1", "B", null, null);
        models[0].addStep(step);
        
        step = new BaseStep();
        step.setStepId("C");
        step.setServiceName("TransitionTest.Server1:stepC");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        // C allows one retry before its retry transition leads to D.
        step.setRetryMax(1);
        step.setRetryTransition("Server1", "D");
        step.addInputTransition("B");
        step.addOutputTransition("Server1", "B", null, null);
        models[0].addStep(step);

        // D is asked to throw an exception
        step = new BaseStep();
        step.setStepId("D");
        step.setServiceName("TransitionTest.Server1:stepD");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "exception" } }));
        // D sets no error transition and no output, so the only error route defined for it is the
        // fragment's default, Server2/E.
        step.addInputTransition("C");
        
        models[0].addStep(step);
        
        step = new BaseStep();
        step.setStepId("E");
        // E declares no input transitions; in these models it is reached through the default error
        // transitions that all three fragments point at it.
        step.setServiceName("TransitionTest.Server2:stepE");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "pipeline" } }));
        // This is the only transition in this file with a condition string as the third argument;
        // the unconditional transition to Fail follows.
        step.addOutputTransition("Server2", "F", "%nkey5% > 4", null);
        step.addOutputTransition("Server3", "Fail", null, null);
        models[1].addStep(step);
        
        step = new BaseStep();
        step.setStepId("F");
        step.setServiceName("TransitionTest.Server2:stepF");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        step.addInputTransition("E");
        step.addOutputTransition("Server2", "G1", null, null);
        step.addOutputTransition("Server2", "G2", null, null);
        models[1].addStep(step);
        
        // both G1 and G2 send to H
        step = new BaseStep();
        step.setStepId("G1");
        step.setServiceName("TransitionTest.Server2:stepG1");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        step.addInputTransition("F");
        // Both G1 and G2 cross from Server2 to step H in models[2].
        step.addOutputTransition("Server3", "H", null, null);

        models[1].addStep(step);
        
        step = new BaseStep();
        step.setStepId("G2");
        step.setServiceName("TransitionTest.Server2:stepG2");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "pause" } }));
        step.addInputTransition("F");
        step.addOutputTransition("Server3", "H", null, null);
        models[1].addStep(step);
        
        step = new BaseStep();
        step.setStepId("H");
        step.setServiceName("TransitionTest.Server3:stepH");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        step.setTimeoutMs(10000L);                           // 10 secs
        step.setTimeoutTransition("Server3", "I");
        // Besides G1 and G2, the join names TX-FROM-ZZZ, and no step ZZZ is defined in these
        // models.
        step.setJoinExpression("(and TX-FROM-G1 TX-FROM-G2 TX-FROM-ZZZ)");
        
        step.addInputTransition("G1");
        step.addInputTransition("G2");
        step.addOutputTransition("Server3", "Fail", null, null);
        models[2].addStep(step);
        
        step = new BaseStep();
        step.setStepId("I");
        step.setServiceName("TransitionTest.Server3:stepI");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        step.addInputTransition("H");
        
        models[2].addStep(step);
        
        step = new BaseStep();
        step.setStepId("Fail");
        step.setServiceName("TransitionTest.Server3:Fail");
        step.setServiceInput(IDataFactory.create(new Object[][] { { "action", "print" } }));
        // These inputs match the three transitions that target Server3 Fail: the ones from A, E
        // and H.
        step.addInputTransition("A");
        step.addInputTransition("E");
        step.addInputTransition("H");
        
        models[2].addStep(step);
        return models;
    }
    
    
    /**
     * Writes every model fragment as XML into the directory given by the first argument, or into
     * the current directory when no argument is given.
     */
    public static void main(String args[]) throws Exception {
        File dir = new File(".");
        if(args.length > 0)
            dir = new File(args[0]);
        IDataXMLCoder x = new IDataXMLCoder();
        // One pipeline and one cursor are reused for every file that is written.
        IData pipe = IDataFactory.create();
        PRTFragmentDef[] s = null;
        
        s = getSplitAndJoin();
        IDataCursor pipeCursor = pipe.getCursor();
        for(int i=0; i<s.length; i++) {
            // Putting a value under an existing key replaces it, so each file holds only the
            // current fragment.
            IDataUtil.put(pipeCursor, "fragment", s[i]);
            
            // For example, modelId SplitAndJoin and fragmentId Server1 give
            // SplitAndJoin.Server1.xml; the name is also echoed to stderr.
            File f = new File(dir, s[i].getModelId() + "." + s[i].fragmentId + ".xml");
            System.err.println(f.getName());
            x.writeToFile(f, pipe);
            
        }
        s = getISReceive();
        for(int i=0; i<s.length; i++) {
            IDataUtil.put(pipeCursor, "fragment", s[i]);
            
            File f = new File(dir, s[i].getModelId() + "." + s[i].fragmentId + ".xml");
            System.err.println(f.getName());
            x.writeToFile(f, pipe);
            
        }
        
        s = getTNReceive();
        for(int i=0; i<s.length; i++) {
            IDataUtil.put(pipeCursor, "fragment", s[i]);
            
            File f = new File(dir, s[i].getModelId() + "." + s[i].fragmentId + ".xml");
            System.err.println(f.getName());
            x.writeToFile(f, pipe);
            
        }
        
        s = getTransitionTest();
        for(int i=0; i<s.length; i++) {
            IDataUtil.put(pipeCursor, "fragment", s[i]);
            
            File f = new File(dir, s[i].getModelId() + "." + s[i].fragmentId + ".xml");
            System.err.println(f.getName());
            x.writeToFile(f, pipe);
        }
        
        // SubprocessTest writes MainProcess.Server1.xml and Subprocess.Server1.xml.
        s = getSubprocessTest();
        for(int i=0; i<s.length; i++) {
            IDataUtil.put(pipeCursor, "fragment", s[i]);
            
            File f = new File(dir, s[i].getModelId() + "." + s[i].fragmentId + ".xml");
            System.err.println(f.getName());
            x.writeToFile(f, pipe);
        }
        
        // The cursor is released only after the last file has been written, because every loop
        // above uses it.
        pipeCursor.destroy();
    }
    
}
