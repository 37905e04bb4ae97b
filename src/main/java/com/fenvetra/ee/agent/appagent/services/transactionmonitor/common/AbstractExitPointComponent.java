/*
 * Holds the shared state of an exit point component: an optional name, a component descriptor and
 * that descriptor's string form, which subclasses build on by deciding `isActive`. `equals` and
 * `hashCode` both work from the same three fields, so two instances of the same class with
 * matching values are interchangeable as map keys. `toString` joins the name and descriptor
 * between fixed pieces of text, which the static initializer decodes once at class load into
 * `strings`.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentDescriptor;

public abstract class AbstractExitPointComponent
{
  protected String name;
  protected ComponentDescriptor component;
  /**
   * Set only by the descriptor constructor, as `String.valueOf(component)`, so it matches the
   * descriptor captured at construction time.
   */
  protected String componentString;
  private static final String[] strings;

  /**
   * Leaves `name`, `component` and `componentString` null; `equals` and `hashCode` dereference
   * `component` and `componentString`, so they need an instance built with a descriptor.
   */
  protected AbstractExitPointComponent()
  {
  }

  protected AbstractExitPointComponent(ComponentDescriptor component)
  {
    this.component = component;
    this.componentString = String.valueOf(component);
  }

  public String getName() {
    return this.name;
  }

  public String getDisplayName() {
    return this.name;
  }

  public void setName(String name) {
    // `String.valueOf` turns a null argument into the text "null", so after `setName` the field is
    // never null.
    this.name = String.valueOf(name);
  }

  public ComponentDescriptor getComponent() {
    return this.component;
  }

  public String getComponentString() {
    return this.componentString;
  }

  public abstract boolean isActive();

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Text order is `strings[1]`, then `strings[2]` with the name, then `strings[0]` with the
    // descriptor, then the closing brace.
    sb.append(strings[1]);
    sb.append(strings[2]).append(this.name);
    sb.append(strings[0]).append(this.component);
    sb.append('}');
    return sb.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Comparing `getClass()` means instances of two different subclasses are never equal, even
    // with identical fields.
    if ((o == null) || (getClass() != o.getClass())) return false;
    AbstractExitPointComponent that = (AbstractExitPointComponent)o;
    if (!this.component.equals(that.component)) return false;
    if (!this.componentString.equals(that.componentString)) return false;
    // `name` stays null until `setName` runs, so it is compared null-safely: both null counts as
    // equal.
    if (this.name != null ? !this.name.equals(that.name) : that.name != null) return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    // A null name contributes 0, and the three fields are folded with multiplier 31 in the same
    // order `equals` checks them.
    int result = this.name != null ? this.name.hashCode() : 0;
    result = 31 * result + this.component.hashCode();
    result = 31 * result + this.componentString.hashCode();
    
    return result;
  }

static
  {
    String[] s = new String[3];
    s[1] = decode("".toCharArray());
    s[2] = decode("".toCharArray());
    s[0] = decode("".toCharArray());
    strings = s;
}

  // XORs each character with a repeating five-value key.
  private static String decode(char[] chars) {
    // `decode` overwrites the given array in place and returns an interned string built from it.
    int index = 0;int length = (chars = chars).length;
    char[] buffer = chars;
    for (; index < length; 
      length = length)
    {
      int pos = index;
      char ch = buffer[pos];
      // `slot` cycles 0 to 4, so characters at indexes 0, 5, 10 and so on share the first key.
      int slot = index % 5;char key = '\000';
      switch (slot) {
      case 0:
        key = '`';
        break;
      case 1:
        key = '.';
        break;
      case 2:
        key = 'S';
        break;
      case 3:
        key = '?';
        break;
      default:
        key = '\024';
      }

      buffer[pos] = ((char)(ch ^ key));

      index++;
    }
    return new String(buffer).intern();
  }
}
