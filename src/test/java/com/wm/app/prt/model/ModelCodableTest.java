/*
 * Checks that model objects keep their fields through the XML coding used for fragment files, and
 * that model and fragment identifiers compare correctly. reread wraps an object in an IData,
 * encodes it to bytes, decodes it and takes it back out. The step and output tests then compare
 * the reread copy, while the identifier test compares freshly built values without any coding.
 */
package com.wm.app.prt.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.wm.app.prt.FragmentIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import org.junit.jupiter.api.Test;

class ModelCodableTest {

    /** Writes the object to a model file's XML and reads it back, as saving and reading a fragment does. */
    @SuppressWarnings("unchecked")
    private static <T extends IDataCodable> T reread(T obj) throws Exception {
        IDataXMLCoder coder = new IDataXMLCoder();
        // The coder works on IData, so the object goes in under the key x and is taken back out of
        // the decoded record by the same key.
        IData read = coder.decodeFromBytes(coder.encodeToBytes(IDataFactory.create(new Object[][] { { "x", obj } })));
        return (T) IDataUtil.get(read.getCursor(), "x");
    }

    /**
     * Fails unless the step has exactly one transition input, using the step id as the message.
     * The cast fails if that input is another kind.
     */
    private static String source(BaseStep step) {
        assertEquals(1, step.getTransitionInputs().size(), step.getStepId());
        return ((PRTTransitionInputDef) step.getTransitionInputs().get(0)).getSourceStepId();
    }

    @Test
    void stepsAndOutputsKeepTheirFieldsThroughSaveAndReload() throws Exception {
        // the one transition input of a post step names the step its id follows, on every reload
        PRTPostTDEStep tde = new PRTPostTDEStep();
        // The id is the post-TDE prefix followed by S12, and the expected source is S12. Rereading
        // twice checks that the single input stays single and unchanged across repeated saves.
        tde.setStepId(PRTStepDef.POSTTDE_STR + "S12");
        assertEquals("S12", source(reread(reread(tde))));
        PRTPostWfStep wf = new PRTPostWfStep();
        wf.setStepId(PRTStepDef.POSTWF_STR + "S12");
        // Checked before any coding too, so the input already exists on a freshly built step, not
        // only after a reload.
        assertEquals("S12", source(wf));
        assertEquals("S12", source(reread(reread(wf))));

        BaseStep step = new BaseStep();
        step.setStepId("S1");
        // Setting false explicitly lets the reread show that a false flag comes back as false.
        step.setLogPipe(false);
        assertFalse(reread(step).getLogPipe());

        PRTBizDocOutputDef out = new PRTBizDocOutputDef();
        out.docName = "invoice";
        out.senderRole = "Buyer";
        out.receiverRole = "Seller";
        out.attribs = new String[] { "Amount", "Currency" };
        out.senderFields = new String[] { "DUNS" };
        out.receiverFields = new String[] { "Name", "DUNS" };
        PRTBizDocOutputDef back = reread(out);
        assertEquals("invoice", back.docName);
        assertEquals("Buyer", back.senderRole);
        assertEquals("Seller", back.receiverRole);
        // assertArrayEquals compares by content, so each array's length and order must survive the
        // coding.
        assertArrayEquals(out.attribs, back.attribs);
        assertArrayEquals(out.senderFields, back.senderFields);
        assertArrayEquals(out.receiverFields, back.receiverFields);
    }

    @Test
    void modelIdentifiersAreEqualByIdAndVersion() {
        // Equality ignores the spaces around the id.
        assertEquals(new ModelIdentifier("Order1", "12"), new ModelIdentifier(" Order1 ", "12"));
        // Order1/12 and Order11/2 both read Order112 if id and version are simply joined, so
        // equality must keep the two parts apart.
        assertNotEquals(new ModelIdentifier("Order1", "12"), new ModelIdentifier("Order11", "2"));
        // "Aa" and "BB" have the same String hash code
        assertNotEquals(new ModelIdentifier("Aa", "1"), new ModelIdentifier("BB", "1"));
        // The same check one level up: fragment identifiers built on the colliding model ids, with
        // the same server, must also differ.
        assertNotEquals(new FragmentIdentifier(new ModelIdentifier("Aa", "1"), "Server1"),
                new FragmentIdentifier(new ModelIdentifier("BB", "1"), "Server1"));
    }
}
