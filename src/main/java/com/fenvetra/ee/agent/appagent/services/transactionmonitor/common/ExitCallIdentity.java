/*
 * Value object that identifies an outgoing exit call by host and port, by URL, or by name, and
 * also carries an ExitCallInfo and a resolved flag. Neither the ExitCallInfo nor the resolved flag
 * takes part in equality or hashing. The host is lowercased by both its constructor and its
 * setter, so stored hosts compare case-insensitively. toString and equals both decide which
 * identifying field to use from which fields are null, checking URL before name before host and
 * port.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class ExitCallIdentity
{
  private String host;
  private String port;
  private String url;
  private String name;
  private ExitCallInfo exitCallInfo;
  private boolean resolved;
  private static final String[] labels = { decrypt(""), decrypt(""), decrypt(""), decrypt("") };

  public ExitCallIdentity()
  {
  }

  public ExitCallIdentity(String aHost, String aPort)
  {
    // aHost must not be null, because toLowerCase is called on it directly; the same holds for
    // setHost.
    this.host = aHost.toLowerCase();
    this.port = aPort;
  }

  public ExitCallIdentity(String aUrl) {
    this.url = aUrl;
  }

  public ExitCallIdentity(ExitCallInfo exitCallInfo) {
    this.exitCallInfo = exitCallInfo;
  }

  public String getHost()
  {
    return this.host;
  }

  public void setHost(String host) {
    this.host = host.toLowerCase();
  }

  public String getPort() {
    return this.port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public ExitCallInfo getExitCallInfo()
  {
    return this.exitCallInfo;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isResolved() {
    return this.resolved;
  }

  public void setResolved(boolean resolved) {
    this.resolved = resolved;
  }

  @Override
  public String toString()
  {
    // Precedence is URL first, then name, then the host-and-port form, which is used only when
    // both URL and name are null.
    if (this.url == null) {
      if (this.name == null) {
        return labels[2] + this.host + labels[3] + this.port + "";
      }

      return labels[0] + this.name + "";
    }

    return labels[1] + this.url + "";
  }

  @Override
  public int hashCode()
  {
    // Uses the usual 17/37 accumulation and skips null fields. For example, with only port "80"
    // set, the result is 37*17 + "80".hashCode().
    int i = 17;

    if (this.host != null) {
      i = 37 * i + this.host.hashCode();
    }

    if (this.port != null) {
      i = 37 * i + this.port.hashCode();
    }

    if (this.url != null) {
      i = 37 * i + this.url.hashCode();
    }

    if (this.name != null) {
      i = 37 * i + this.name.hashCode();
    }

    return i;
  }

  @Override
  public boolean equals(Object aObj)
  {
    if ((aObj instanceof ExitCallIdentity)) {
      ExitCallIdentity other = (ExitCallIdentity)aObj;

      // With no host, the URL alone decides equality, or the name when there is no URL; the
      // other's remaining fields are ignored, and a null URL or name on the other side gives
      // false.
      if (this.host == null) {
        if (this.url != null) {
          return getUrl().equals(other.getUrl());
        }

        if (this.name != null) {
          return getName().equals(other.getName());
        }
      }

      // Otherwise only this object's non-null host and port are compared; a null host or port here
      // is not checked against the other object.
      if ((getHost() != null) && (!getHost().equals(other.getHost()))) {
        return false;
      }

      if ((getPort() != null) && (!getPort().equals(other.getPort()))) {
        return false;
      }

      return true;
    }

    return false;
  }

  public void setExitCallInfo(ExitCallInfo aExitCallInfo)
  {
    this.exitCallInfo = aExitCallInfo;
  }

  // Decodes an obfuscated string constant.
  private static String decrypt(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int j;
      switch (i % 5) {
      case 0:
        j = 28;
        break;
      case 1:
        j = 7;
        break;
      case 2:
        j = 7;
        break;
      case 3:
        j = 119;
        break;
      default:
        j = 118;
        break;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ j);
    }
    return new String(arrayOfChar).intern();
  }
}
