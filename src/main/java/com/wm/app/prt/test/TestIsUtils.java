/*
 * Console check of IsUtils name lookup. It builds a pipeline of three nested documents holding one
 * string field, prints it, and reads the field directly as a baseline. It then resolves the same
 * field through accessVariableInQName and accessStringVariableInQName from each nesting level and
 * prints every result for comparison by eye. Nothing is asserted.
 */
package com.wm.app.prt.test;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IsUtils;

public class TestIsUtils {

    public TestIsUtils() {
    }

    public static void main(String[] argv) {

        // Test 1: accessVariableInQName
        // setup test pipe definition
        IData pipe = IDataFactory.create();
        // The nesting to build is pipe holds doc0, doc0 holds doc1, doc1 holds doc2, and doc2
        // holds field with the string value.
        String name0 = "doc0";
        IData doc0 = IDataFactory.create();
            String name1 = "doc1";
            IData doc1 = IDataFactory.create();
                String name2 = "doc2";
                IData doc2 = IDataFactory.create();
                    String name3 = "field";
                    String field = "value";

        // setup cursors
        IDataCursor doc2Cursor = doc2.getCursor();
        IDataCursor doc1Cursor = doc1.getCursor();
        IDataCursor doc0Cursor = doc0.getCursor();
        IDataCursor pipeCursor = pipe.getCursor();

        // insert scenario
        IDataUtil.put( doc2Cursor, name3, field);
        IDataUtil.put( doc1Cursor, name2, doc2);
        IDataUtil.put( doc0Cursor, name1, doc1);
        IDataUtil.put( pipeCursor, name0, doc0);

        // destroy cursors
        doc1Cursor.destroy();
        doc0Cursor.destroy();
        pipeCursor.destroy();

        System.out.println("*PIPELINE***********************************************************************");
        System.out.println("pipe = [" + pipe + "]");
        System.out.println("********************************************************************************");

        // A direct read from doc2 gives the known value, so the qualified-name results below can
        // be compared against it.
        String testValue = IDataUtil.getString( doc2Cursor, name3);
        doc2Cursor.destroy();

        System.out.println("*TESTVALUE***********************************************************************");
        System.out.println("doc2 = [" + doc2 + "]");
        System.out.println("testValue = [" + testValue + "]");
        System.out.println("********************************************************************************");

        // run tests
        String qName = "doc0.doc1.doc2:field";

        // The same path is resolved from pipe and from each inner document, where the leading
        // names no longer match the top level. The last call uses the bare field name on doc2.
        Object variableObj0 = IsUtils.accessVariableInQName(pipe, qName);
        Object variableObj1 = IsUtils.accessVariableInQName(doc2, qName);
        Object variableObj2 = IsUtils.accessVariableInQName(doc1, qName);
        Object variableObj3 = IsUtils.accessVariableInQName(doc0, qName);
        Object variableObj4 = IsUtils.accessVariableInQName(doc2, name3);

        System.out.println("*ACCESSVARIABLEINQNAME**********************************************************");
        System.out.println("variable = [" + variableObj0 + "]");
        System.out.println("variable = [" + variableObj1 + "]");
        System.out.println("variable = [" + variableObj2 + "]");
        System.out.println("variable = [" + variableObj3 + "]");
        System.out.println("variable = [" + variableObj4 + "]");
        System.out.println("********************************************************************************");

        // The five lookups repeat with the string-returning variant in the same order, so each
        // printed line pairs with the matching line of the previous block.
        String variableString0 = IsUtils.accessStringVariableInQName(pipe, qName);
        String variableString1 = IsUtils.accessStringVariableInQName(doc2, qName);
        String variableString2 = IsUtils.accessStringVariableInQName(doc1, qName);
        String variableString3 = IsUtils.accessStringVariableInQName(doc0, qName);
        String variableString4 = IsUtils.accessStringVariableInQName(doc2, name3);

        System.out.println("*ACCESSSTRINGVARIABLEINQNAME****************************************************");
        System.out.println("variable = [" + variableString0 + "]");
        System.out.println("variable = [" + variableString1 + "]");
        System.out.println("variable = [" + variableString2 + "]");
        System.out.println("variable = [" + variableString3 + "]");
        System.out.println("variable = [" + variableString4 + "]");
        System.out.println("********************************************************************************");
    }

}
