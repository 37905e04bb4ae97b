/*
 * Entry-point detector that passes the PHP_DRUPAL business transaction type and entry-point type
 * to the AbstractEntryPointDetector constructor. It reports a fixed name and supplies a
 * DefaultEndpointStrategy whenever the base class asks for one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class PhpDrupalEntryPointDetector extends AbstractEntryPointDetector
{
    private static final String NAME = "".intern();

    public PhpDrupalEntryPointDetector()
    {
        super(BusinessTransactionType.PHP_DRUPAL, TransactionEntryPointType.PHP_DRUPAL);
    }

    
    @Override
    protected String getName() {
        return NAME;
    }

    
    @Override
    protected EndpointStrategy createEndpointStrategy(){
        // Builds a new instance on each call; nothing is cached here.
        return new DefaultEndpointStrategy();
    }
}
