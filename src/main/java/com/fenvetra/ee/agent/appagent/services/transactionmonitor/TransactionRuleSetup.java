package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Encapsulates the startup logic to create the initial set of interceptor rules
 * that are used to instrument the application's code that houses transactions.
 * 
 */
public class TransactionRuleSetup
{

    /** Logger for startup info. */
    private static final Logger LOGGER;

    /**
     * Method match string for the handler rule.
     */
    public static final String ROOT_CLASS_NAME;

    /**
     * Class name for the exit point rule.
     */
    public static final String ENTRY_POINT_NAME;

    /**
     * Class name for the entry rule.
     */
    public static final String CLASS_NAME;

    /**
     * Interface name for the entry rule.
     */
    public static final String INTERFACE_NAME;

    /**
     * Entry point method name.
     */
    public static final String TARGET_METHOD_NAME;

    /**
     * Super class name for the handler rule.
     */
    public static final String SUPER_CLASS_NAME;

    /**
     * Runtime configuration instance that determines which packages to instrument.
     */
    public static volatile String packageFilter;

    /**
     * The BCI engine.
     */
    private final InstrumentationSession bciEngine;

    private final InstrumentationSession secondaryBciEngine;

    /** Encoded message and name constants. */
    private static final String[] STRINGS;

    static
    {
        String[] strings = new String[9];
        ROOT_CLASS_NAME = decodeString(maskChars(""));
        ENTRY_POINT_NAME = decodeString(maskChars(""));
        CLASS_NAME = decodeString(maskChars(""));
        INTERFACE_NAME = decodeString(maskChars(""));
        TARGET_METHOD_NAME = decodeString(maskChars(""));
        SUPER_CLASS_NAME = decodeString(maskChars(""));
        strings[0] = decodeString(maskChars(""));
        strings[1] = decodeString(maskChars(""));
        strings[2] = decodeString(maskChars(""));
        strings[3] = decodeString(maskChars(""));
        strings[4] = decodeString(maskChars(""));
        strings[5] = decodeString(maskChars(""));
        strings[6] = decodeString(maskChars(""));
        strings[7] = decodeString(maskChars(""));
        strings[8] = decodeString(maskChars(""));
        STRINGS = strings;
        LOGGER = Logger.getLogger(decodeString(maskChars("")));
    }

    /**
     * Configures an instance of the rule setup mechanism.
     * 
     * @param context
     *            the agent's instrumentation context
     */
    public TransactionRuleSetup(InstrumentationContext context)
    {
        this.bciEngine = new InstrumentationSession(LOGGER, context);
        this.secondaryBciEngine = new InstrumentationSession(LOGGER, context);
    }

    /**
     * Uses the class matching rule API to install instrumentation rules for capturing transactions.
     */
    public void installRules()
    {
        try
        {
            LOGGER.info(STRINGS[4]);

            bciEngine.begin();

            // trap entry through the class rule
            ClassMatchRule cmr = new ClassMatchRule(CLASS_NAME, new StringMatch(StringMatchType.EQUALS,
                    TARGET_METHOD_NAME));
            InterceptorBinding binding1 = new InterceptorBinding(cmr, SpringIntegrationEntryInterceptor.class);
            bciEngine.addBinding(binding1);

            // trap entry through the interface rule
            ClassMatchRule3 imr = new ClassMatchRule3(INTERFACE_NAME, new StringMatch(StringMatchType.EQUALS,
                    TARGET_METHOD_NAME));
            InterceptorBinding binding2 = new InterceptorBinding(imr, SpringIntegrationEntryInterceptor.class);
            bciEngine.addBinding(binding2);

            // register package filters
            registerPackageFilters(packageFilter);

            // trap entry into handlers
            ClassMatchRule cmr2 = new ClassMatchRule(SUPER_CLASS_NAME, new StringMatch(StringMatchType.EQUALS,
                    ROOT_CLASS_NAME));
            InterceptorBinding binding3 = new InterceptorBinding(cmr2, SpringIntegrationReceiveInterceptor.class);
            bciEngine.addBinding(binding3);

            // trap exit points
            ClassMatchRule cmr5 = new ClassMatchRule(ENTRY_POINT_NAME, new ResolutionData(this,
                    null), new StringMatch(StringMatchType.EQUALS, STRINGS[6]));
            cmr5.setFilter(new ExcludedNameRule(this, ENTRY_POINT_NAME));
            cmr5.setParent(new ClassPreloadMatch(this, new StringMatch(
                    StringMatchType.EQUALS, ENTRY_POINT_NAME)));
            InterceptorBinding binding4 = new InterceptorBinding(cmr5,
                    SpringIntegrationChannelExitInterceptor.class);
            bciEngine.addBinding(binding4);

            // install the instrumentation
            bciEngine.commit();

        }
        catch (InstrumentationException e)
        {
            e.log(LOGGER, this.getClass().getSimpleName()
                    + STRINGS[5]);
        }
    }

    /**
     * Builds a custom match point definition to be added to an agent config to pick up service-level transactions.
     * 
     * @return an agent-local match point definition
     */
    public static CustomMatchPointDefinition buildMatchPointDefinition()
    {
        if (null == cachedDefinition)
        {
            POJOMatchRule pojoMatch = new POJOMatchRule();
            pojoMatch.setEnabled(true);
            pojoMatch.setMatchClassType(POJOMatchType.IMPLEMENTS_INTERFACE);
            pojoMatch.setDisplayName(STRINGS[8]);

            // set up class matchers
            StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, CLASS_NAME);
            pojoMatch.setClassMatch(classMatch);

            // set up method matchers
            StringMatch mMatch = new StringMatch(StringMatchType.EQUALS, TARGET_METHOD_NAME);
            pojoMatch.setMethodMatch(new StringMatch[] { mMatch });

            // set up the custom match point
            CustomMatchPointDefinition mpd = new CustomMatchPointDefinition();
            mpd.setEntryPointType(TransactionEntryPointType.POJO);
            mpd.setAgentType(AgentType.APP_AGENT);
            mpd.setBusinessTransactionName(STRINGS[7]);
            mpd.setMatchPointRule(pojoMatch);
            mpd.setLocalToAgent();
            cachedDefinition = mpd;
        }

        return cachedDefinition;
    }

    private static volatile CustomMatchPointDefinition cachedDefinition = null;

    /**
     * Registers rules that the BCI engine will use to decide whether and how to patch in tracer instrumentation.
     * 
     * @param packageList
     *            list of packages to be matched
     */
    public void registerPackageFilters(String packageList)
    {
        boolean halt = AgentFlags.haltFlag;
        try
        {

            LOGGER.info(STRINGS[3] + packageList);

            LOGGER.info(STRINGS[2]);

            secondaryBciEngine.begin();

            if (StringUtils.isNotEmpty(packageList))
            {
                String[] packages = StringUtils.split(packageList);
                if (null != packages && packages.length > 0)
                {
                    for (String pkgDef : packages)
                    {
                        String[] decode = pkgDef.split("");
                        if (null != decode)
                        {
                            String pkgName = decode[0];
                            String className = decode[1];
                            MethodMatchRule mmr = new MethodMatchRule(pkgName, new StringMatch(StringMatchType.EQUALS,
                                    className));
                            InterceptorBinding binding = new InterceptorBinding(mmr,
                                    SpringIntegrationEntryInterceptor.class);
                            secondaryBciEngine.addBinding(binding);
                            LOGGER.info(STRINGS[1] + binding);
                        }
                        if (halt)
                        {
                            break;
                        }
                    }
                }
            }

            secondaryBciEngine.commit();
        }
        catch (Throwable e)
        {
            LOGGER.error(STRINGS[0], e);
        }

    }

    /**
     * First step of decoding a string constant: masks a single-character input.
     */
    private static char[] maskChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Decodes a string constant with a repeating five-value XOR key.
     */
    private static String decodeString(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
