/*
 * Turns protobuf allocation elements from the PHP agent into controller AllocationElement DTOs,
 * one flat element per input, with byte fields read as UTF-8 and child links left null. convertAll
 * walks the list given to the constructor and hands each item to convertElement, which uses
 * toCallType for the type mapping. Two private helpers build a resolved backend from a backend
 * identifier and a readable label for a call element. String constants are unmasked once at class
 * load by prepare followed by decode.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.javaspecific.CompatList;
import org.apache.log4j.Logger;

import java.util.List;

public class AllocationConverter {

    /**
     * Unmasked once at class load; in describeCall, index 0 follows the class name and index 1
     * follows the method name.
     */
    private static final String[] STRINGS = { decode(prepare("")), decode(prepare("")) };
    static final Logger logger = Logger.getLogger(decode(prepare("")));
    private final List<PHPAgentProtobufs.AllocationElement> elements;

    AllocationConverter(List<PHPAgentProtobufs.AllocationElement> elements) {
        this.elements = elements;
    }

    /**
     * The halted flag is read once, before the loop. If it is already set, only the first element
     * is converted and returned. Otherwise the result has one entry per input, in input order, and
     * an empty input gives an empty list.
     */
    public CompatList<AllocationElement> convertAll() {
        boolean halted = AgentFlags.halted;
        CompatList<AllocationElement> converted = new CompatList<AllocationElement>();
        for (PHPAgentProtobufs.AllocationElement r : elements) {
            converted.add(convertElement(r));
            if (halted) {
                break;
            }
        }
        return converted;
    }

    /**
     * Only JS has a counterpart; every other protobuf type becomes UNDEFINED.
     */
    private CallType toCallType(PHPAgentProtobufs.AllocationElement.Type type) {
        switch(type) {
            case JS:
                return CallType.JS;
            default:
                return CallType.UNDEFINED;
        }
    }

    public AllocationElement convertElement(PHPAgentProtobufs.AllocationElement r) {
        AllocationElement n = new AllocationElement();

        n.setKlass(r.getKlass().toStringUtf8());
        n.setLineNumber(r.getLineNumber());
        n.setMethod(r.getMethod().toStringUtf8());
        n.setType(toCallType(r.getType()));
        n.setCount(r.getCount());
        n.setFileName(r.getFileName().toStringUtf8());
        n.setNumChildren(r.getNumChildren());
        n.setSize(r.getSize());
        // Children are not linked here. numChildren still carries the count from the input, so the
        // tree shape survives only as a number.
        n.setChildren(null);

        return n;
    }

    private ResolvedBackend toBackend(PHPAgentProtobufs.BackendIdentifier backend) {
        // A registered backend is resolved without exit call details. Any other type carries an
        // unregistered backend, whose exit call info is converted first and passed along.
        boolean requiresBackend = backend.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo info = null;
        if (!requiresBackend) {
            info = ExitCallHelper.toExitCallInfo(backend.getUnregisteredBackend().getExitCallInfo());
        }
        ResolvedBackend b = AgentProxyService.resolveBackend(requiresBackend,
                                                     backend,
                                                     false,
                                                     info);
        return b;
    }

    /**
     * Builds klass, a separator, method, a second marker and the formatted file name. Absent
     * fields are skipped, but STRINGS[1] is always appended, so an element with no fields yields
     * just that marker.
     */
    private String describeCall(PHPAgentProtobufs.CallElement elem) {
        StringBuilder builder = new StringBuilder();
        if (elem.hasKlass()) {
            builder.append(elem.getKlass().toStringUtf8()).append(STRINGS[0]);
        }
        if (elem.hasMethod()) {
            builder.append(elem.getMethod().toStringUtf8());
        }
        builder.append(STRINGS[1]);
        if (elem.hasFileName()) {
            builder.append(ExitCallHelper.formatFileName(elem.getFileName().toStringUtf8()));
        }
        return builder.toString();
    }

    // First stage of unmasking an embedded string literal.
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only a one-character input gets this extra XOR, so that character is masked twice in
        // total: here and again by decode's key for index 0.
        if (chars.length == 1) {
            chars[0] ^= 9;
        }
        return chars;
    }

    // Second stage: reverses the XOR masking and interns the result.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters; for example, character 7 uses the key for
            // remainder 2.
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
