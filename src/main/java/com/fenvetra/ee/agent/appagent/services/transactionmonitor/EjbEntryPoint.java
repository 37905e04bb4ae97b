/*
 * Abstract base for entry-point interceptors that reports every entry point as
 * TransactionEntryPointType.EJB, leaving all other interception behaviour to
 * AbstractEntryPointInterceptor and its subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class EjbEntryPoint extends AbstractEntryPointInterceptor{

  public static final String NAME = "".intern();

  @Override
  public TransactionEntryPointType getEntryPointType(){
     return TransactionEntryPointType.EJB; 
  }

}
