package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

import java.util.List;

public class ExitCallRuleRegistrar {

    private static final Logger LOG;

    private InstrumentationContext engine;

    private static final String[] strings;

    public ExitCallRuleRegistrar(InstrumentationContext engine) {
        this.engine = engine;
        InterceptorClassRegistryBoot.bindClass(CustomReceiverExitCallInterceptor.class.getName(), CustomReceiverExitCallInterceptor.class);
    }


    public void registerRules(List<ExitCallRule> transactionDetectionRules) {
        boolean alive = AgentFlags.loopFlag != 0;
        ExitCallMatcher.setRules(transactionDetectionRules);
        for (ExitCallRule rule : transactionDetectionRules) {
            registerRule(rule);
            if (alive) {
                break;
            }
        }
    }

    private void registerRule(ExitCallRule rule) {
        boolean alive = AgentFlags.loopFlag != 0;
        POJOMatchType matchType = rule.getMatchType();
        String cname = rule.getClassName();
        String mname = rule.getMethodName();

        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[2] + matchType + "");
        }
        switch (RegistrarSwitchMap.matchTypes[matchType.ordinal()]) {
            case 1:
                MethodMatchRule matchRule = new MethodMatchRule(cname, new StringMatch(StringMatchType.EQUALS, mname));
                System.out.println(strings[1] + cname + strings[3] + mname);
                register(matchRule);
                if (!alive) {
                    return;
                }

            case 2:
                register(new ClassMatchRule2(cname, new StringMatch(StringMatchType.EQUALS, mname)));
                if (!alive) {
                    return;
                }

            case 3:
                register(new ClassMatchRule3(cname, new StringMatch(StringMatchType.EQUALS, mname)));
                if (!alive) {
                    return;
                }

            case 4:
                register(new SuffixMatchRule(cname, new StringMatch(StringMatchType.EQUALS, mname)));
                return;

            default:
                return;

        }

    }

    private void register(MatchCriteria2 mc) {
        InterceptorBinding binding = new InterceptorBinding(mc, CustomReceiverExitCallInterceptor.class);
        try {
            engine.getInterceptorRegistry().register(binding);
        } catch (Throwable t) {
            LOG.warn(strings[0], t);
        }
    }

    static {
        String[] values = new String[4];
        char[] charArray = "".toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '\u001a';
        }
        int i = 0;
        int length = charArray.length;
        while (length > i) {
            char c = charArray[i];
            char temp;
            switch (i % 5) {
                case 0:
                    temp = '6';
                    break;
                case 1:
                    temp = '\u0018';
                    break;
                case 2:
                    temp = 'x';
                    break;
                case 3:
                    temp = '\u0002';
                    break;
                default:
                    temp = '\u001a';
                    break;
            }
            charArray[i] = (char) (c ^ temp);
            i += 1;
        }
        values[0] = new String(charArray).intern();
        char[] charArray2 = "".toCharArray();
        if (charArray2.length == 1) {
            charArray2[0] ^= '\u001a';
        }
        int i2 = 0;
        int length2 = charArray2.length;
        while (length2 > i2) {
            char c2 = charArray2[i2];
            char temp2;
            switch (i2 % 5) {
                case 0:
                    temp2 = '6';
                    break;
                case 1:
                    temp2 = '\u0018';
                    break;
                case 2:
                    temp2 = 'x';
                    break;
                case 3:
                    temp2 = '\u0002';
                    break;
                default:
                    temp2 = '\u001a';
                    break;
            }
            charArray2[i2] = (char) (c2 ^ temp2);
            i2 += 1;
        }
        values[1] = new String(charArray2).intern();
        char[] charArray3 = "".toCharArray();
        if (charArray3.length == 1) {
            charArray3[0] ^= '\u001a';
        }
        int i3 = 0;
        int length3 = charArray3.length;
        while (length3 > i3) {
            char c3 = charArray3[i3];
            char temp3;
            switch (i3 % 5) {
                case 0:
                    temp3 = '6';
                    break;
                case 1:
                    temp3 = '\u0018';
                    break;
                case 2:
                    temp3 = 'x';
                    break;
                case 3:
                    temp3 = '\u0002';
                    break;
                default:
                    temp3 = '\u001a';
                    break;
            }
            charArray3[i3] = (char) (c3 ^ temp3);
            i3 += 1;
        }
        values[2] = new String(charArray3).intern();
        char[] charArray4 = "".toCharArray();
        if (charArray4.length == 1) {
            charArray4[0] ^= '\u001a';
        }
        int i4 = 0;
        int length4 = charArray4.length;
        while (length4 > i4) {
            char c4 = charArray4[i4];
            char temp4;
            switch (i4 % 5) {
                case 0:
                    temp4 = '6';
                    break;
                case 1:
                    temp4 = '\u0018';
                    break;
                case 2:
                    temp4 = 'x';
                    break;
                case 3:
                    temp4 = '\u0002';
                    break;
                default:
                    temp4 = '\u001a';
                    break;
            }
            charArray4[i4] = (char) (c4 ^ temp4);
            i4 += 1;
        }
        values[3] = new String(charArray4).intern();
        strings = values;
        char[] charArray5 = "".toCharArray();
        if (charArray5.length == 1) {
            charArray5[0] ^= '\u001a';
        }
        int i5 = 0;
        int length5 = charArray5.length;
        while (length5 > i5) {
            char c5 = charArray5[i5];
            char temp5;
            switch (i5 % 5) {
                case 0:
                    temp5 = '6';
                    break;
                case 1:
                    temp5 = '\u0018';
                    break;
                case 2:
                    temp5 = 'x';
                    break;
                case 3:
                    temp5 = '\u0002';
                    break;
                default:
                    temp5 = '\u001a';
                    break;
            }
            charArray5[i5] = (char) (c5 ^ temp5);
            i5 += 1;
        }
        LOG = Logger.getLogger(new String(charArray5).intern());
    }
}
