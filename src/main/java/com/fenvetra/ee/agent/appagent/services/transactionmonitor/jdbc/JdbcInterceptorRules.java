package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class JdbcInterceptorRules extends InstrumentationSession
{
    private static final Logger logger;
    private static final String[] strings;
    
    static {
        strings = new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    public JdbcInterceptorRules() {
        super(JdbcInterceptorRules.logger, TransactionMonitorService3.getTransactionMonitor().getBciEngine(), true);
    }

    public void registerInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SqlInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor2());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetConnectionInterceptor());
        try {
            super.begin();
            InterceptorBinding b = new InterceptorBinding(new ClassMatchRule2(JdbcInterceptorRules.strings[11], MethodDescriptorFactory.create(this.buildCriteria())), JdbcIdentificationInterceptor.class);
            b.setType(JdbcInterceptorRules.strings[9]);
            b.markRetransform();
            super.addBinding(b);
            b = new InterceptorBinding(new StringMatchRule(new StringMatch(StringMatchType.CONTAINS, JdbcInterceptorRules.strings[6]), MethodDescriptorFactory.create(this.buildCriteria())), JdbcIdentificationInterceptor.class);
            b.setType(JdbcInterceptorRules.strings[9]);
            b.markRetransform();
            super.addBinding(b);
            b = new InterceptorBinding(new ClassMatchRule2(JdbcInterceptorRules.strings[8], MethodDescriptorFactory.create(this.buildDefaultCriteria())), JdbcIdentificationInterceptor.class);
            b.setType(JdbcInterceptorRules.strings[4]);
            b.markRetransform();
            super.addBinding(b);
            b = new InterceptorBinding(new StringMatchRule(new StringMatch(StringMatchType.CONTAINS, JdbcInterceptorRules.strings[5]), MethodDescriptorFactory.create(this.buildDefaultCriteria())), JdbcIdentificationInterceptor.class);
            b.setType(JdbcInterceptorRules.strings[4]);
            b.markRetransform();
            super.addBinding(b);
            b = new InterceptorBinding(new ClassMatchRule2(JdbcInterceptorRules.strings[3], this.createInListMatcher()), JdbcIdentificationInterceptor.class);
            b.setType(JdbcInterceptorRules.strings[7]);
            b.markRetransform();
            super.addBinding(b);
            b = new InterceptorBinding(new StringMatchRule(new StringMatch(StringMatchType.CONTAINS, JdbcInterceptorRules.strings[10]), this.createInListMatcher()), JdbcIdentificationInterceptor.class);
            b.setType(JdbcInterceptorRules.strings[7]);
            b.markRetransform();
            super.addBinding(b);
            super.commit();
        }
        catch (InstrumentationException e) {
            e.log(JdbcInterceptorRules.logger, this.getClass().getSimpleName() + JdbcInterceptorRules.strings[2]);
        }
    }
    
    private StringMatch createInListMatcher() {
        return new StringMatch(StringMatchType.INLIST, JdbcInterceptorRules.strings[24]);
    }
    
    private List<MethodSignature> buildDefaultCriteria() {
        final List<MethodSignature> ret = new ArrayList<MethodSignature>();
        ret.add(new MethodSignature(JdbcInterceptorRules.strings[17], JdbcInterceptorRules.strings[21]));
        ret.add(new MethodSignature(JdbcInterceptorRules.strings[19], JdbcInterceptorRules.strings[20]));
        ret.add(new MethodSignature(JdbcInterceptorRules.strings[23], JdbcInterceptorRules.strings[18]));
        return ret;
    }

    public void addConnectionRules(final String className, final InterceptorBinding binding) {
        removeBinding(binding);
        try {
            super.begin();
            super.addBinding(new InterceptorBinding(new MethodMatchRule(className, MethodDescriptorFactory.create(this.buildDefaultCriteria())), PreparedStatementInterceptor.class));
            super.commit();
        }
        catch (InstrumentationException e) {
            e.log(JdbcInterceptorRules.logger, this.getClass().getSimpleName() + JdbcInterceptorRules.strings[25]);
        }
    }

    public void addResultSetRules(final String className, final InterceptorBinding binding) {
        removeBinding(binding);
        try {
            super.begin();
            MethodMatchRule r = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, JdbcInterceptorRules.strings[14]));
            super.addBinding(new InterceptorBinding(r, SqlInterceptor.class));
            r = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, JdbcInterceptorRules.strings[13]));
            super.addBinding(new InterceptorBinding(r, SqlInterceptor.class));
            r = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, JdbcInterceptorRules.strings[16]));
            super.addBinding(new InterceptorBinding(r, JdbcResultSetInterceptor.class));
            r = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, JdbcInterceptorRules.strings[12]));
            super.addBinding(new InterceptorBinding(r, JdbcRollbackInterceptor.class));
            super.commit();
        }
        catch (InstrumentationException e) {
            e.log(JdbcInterceptorRules.logger, this.getClass().getSimpleName() + JdbcInterceptorRules.strings[15]);
        }
    }

    @Override
    public void removeBinding(final InterceptorBinding binding) {
        try {
            super.begin();
            super.removeBinding(binding);
            super.commit();
        }
        catch (InstrumentationException e) {
            e.log(JdbcInterceptorRules.logger, this.getClass().getSimpleName() + JdbcInterceptorRules.strings[0]);
        }
    }

    public void addStatementRules(final String className, final InterceptorBinding binding) {
        removeBinding(binding);
        try {
            super.begin();
            super.addBinding(new InterceptorBinding(new MethodMatchRule(className, MethodDescriptorFactory.create(this.buildCriteria())), StatementInterceptor.class));
            super.commit();
        }
        catch (InstrumentationException e) {
            e.log(JdbcInterceptorRules.logger, this.getClass().getSimpleName() + JdbcInterceptorRules.strings[1]);
        }
    }
    
    private List<MethodSignature> buildCriteria() {
        final List<MethodSignature> ret = new ArrayList<MethodSignature>();
        MethodSignature e = new MethodSignature(JdbcInterceptorRules.strings[23], JdbcInterceptorRules.strings[18]);
        e.setReturnType(JdbcInterceptorRules.strings[22]);
        ret.add(e);
        ret.addAll(RuleFactory.createCallRules(JdbcInterceptorRules.strings[17], JdbcInterceptorRules.strings[21]));
        ret.addAll(RuleFactory.createCallRules(JdbcInterceptorRules.strings[19], JdbcInterceptorRules.strings[20]));
        return ret;
    }
    
    private static char[] decodeChars(final String str) {
        final char[] cArray = str.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x4;
        }
        return cArray;
    }
    
    // XOR-decodes the characters with a repeating five-value key.
    private static String decodeString(final char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            cArray[i] ^= switch (i % 5) {
                case 0 -> '-';
                case 1 -> '#';
                case 2 -> ':';
                case 3 -> '\u001e';
                default -> '\u0004';
            };
        }
        return new String(cArray).intern();
    }
}
