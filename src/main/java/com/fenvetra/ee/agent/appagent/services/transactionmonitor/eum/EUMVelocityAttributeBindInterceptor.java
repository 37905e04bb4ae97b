/*
 * Runs before an intercepted call and copies EUM data into one of its arguments. When the current
 * thread's EumMetadataBuilder is enabled, it writes two attributes into the call's third argument.
 * It does this by reflectively invoking a method taking (String, Object) on that argument.
 * EUMRuleManager binds it to one method signature in its static map and enables it through
 * registerMatchedInterceptors. shouldPassParamsToOnMethodBegin returns true so the argument array
 * arrives, and the end hook is switched off. Reflection failures are logged unless suppressed, and
 * the begin state is always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class EUMVelocityAttributeBindInterceptor
  extends AbstractBciInterceptor
{

  private static final String[] strings = {
    decode( toChars( "" ) )
    , decode( toChars( "" ) ) , decode( toChars( "" ) ) , decode( toChars( "" ) )
    , decode( toChars( "" ) )
    , decode( toChars( "" ) ) , decode( toChars( "" ) ) , decode( toChars( "" ) )
    , decode( toChars( "" ) )
    , decode( toChars( "" ) )
    , decode( toChars( "" ) )
  };
  
  private static final Logger logger = Logger.getLogger( decode( toChars( "" ) ) );



  /**
   * When paramValues is non-null it must have at least three elements. The bound signature has
   * four parameters. A shorter array would throw ArrayIndexOutOfBoundsException, which is not
   * caught here.
   */
  public Object onMethodBeginTracked( Object invokedObject, String className, String methodName, Object[ ] paramValues, int siteId )
  {
    try
    {
      // The builder comes from the thread context of the current thread, so the values belong to
      // the request that thread is serving.
      EumMetadataBuilder eumBuilder = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getEumBuilder();
      
      if ( eumBuilder.isEnabled() )
      {
        if ( ( paramValues != null ) && ( paramValues[ 2 ] != null ) )
        {
          if ( logger.isDebugEnabled() )
          {
            logger.debug( EUMVelocityAttributeBindInterceptor.strings[ 4 ] + className + "" + methodName );
          }
          // The first attribute is the builder's marker value. The second is the String from
          // appendTo(null).toString(). Both use the same target object.
          this.setVelocityAttribute( paramValues[ 2 ], EUMVelocityAttributeBindInterceptor.strings[ 5 ], eumBuilder.getMarkerValue() );
          this.setVelocityAttribute( paramValues[ 2 ], EUMVelocityAttributeBindInterceptor.strings[ 8 ], eumBuilder.appendTo( ( StringBuilder ) null ).toString() );
        }
        else if ( logger.isTraceEnabled() )
        {
          logger.trace( EUMVelocityAttributeBindInterceptor.strings[ 3 ] + ThreadUtils.describe( Thread.currentThread() ) );
        }
        else if ( logger.isDebugEnabled() )
        {
          logger.info( EUMVelocityAttributeBindInterceptor.strings[ 2 ] );
        }
      }
      else if ( logger.isTraceEnabled() )
      {
        logger.trace( EUMVelocityAttributeBindInterceptor.strings[ 1 ] + ThreadUtils.describe( Thread.currentThread() ) );
      }
      else if ( logger.isDebugEnabled() )
      {
        logger.info( EUMVelocityAttributeBindInterceptor.strings[ 6 ] );
      }
    }
    catch ( ReflectionException2 e )
    {
      // Only ReflectionException2 is caught. Other runtime exceptions leave the hook, and the
      // logged message does not include the exception.
      if ( !e.isSuppressed() )
      {
        logger.error( EUMVelocityAttributeBindInterceptor.strings[ 7 ] );
      }
    }
    return null;
  }

  public boolean shouldPassParamsToOnMethodBegin()
  {
    // Without this, paramValues would not carry the arguments and no attribute could be set.
    return true;
  }

  private void setVelocityAttribute( Object velocityContext, String key, Object value )
    throws ReflectionException2
  {
    // The target method is looked up by name strings[10] with parameter types (String, Object),
    // and key and value are passed in that order.
    ReflectionUtil.invokeMethod( velocityContext, EUMVelocityAttributeBindInterceptor.strings[ 10 ], new Class[ ] { String.class, Object.class }, 
        new Object[ ] { key, value } );
  }

  public void onMethodEndTracked( Object beginState, Object invokedObject, String className, String methodName, Object[ ] args, Throwable throwable, Object returnValue, int siteId )
  {
  }

  public int getInterceptorId()
  {
    return FastInterceptorClassRegistry.Id.EUMVelocityAttributeBindInterceptor.ordinal();
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    // The empty end hook above is not called.
    return false;
  }
  
  public String getName()
  {
    return EUMVelocityAttributeBindInterceptor.strings[ 9 ];
  }

  public String getDescription()
  {
    return EUMVelocityAttributeBindInterceptor.strings[ 0 ];
  }

  // First unmasking step: a string shorter than two characters has its first character flipped.
  private static char[ ] toChars( String s )
  {
    char[ ] chars = s.toCharArray();
    if ( chars.length == 1 )
    {
      chars[ 0 ] ^= 0x3c;
    }
    return chars;
  }

  // Second unmasking step: every character is XORed with a repeating five-value key.
  private static String decode( char[ ] chars )
  {
    for ( int i = 0; i < chars.length; i++ )
    {
      int key;
      switch ( i % 5 )
      {
        case 0:
          key = 79;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 101;
          break;
        case 3:
          key = 32;
          break;
        default:
          key = 60;
          break;
      }
      chars[ i ] = ( char ) ( chars[ i ] ^ key );
    }
    return new String( chars ).intern();
  }
}
