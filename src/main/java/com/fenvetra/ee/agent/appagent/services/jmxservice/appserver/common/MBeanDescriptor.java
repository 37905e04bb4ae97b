/*
 * Plain holder for one MBean: its object name as a string, a name, a type and the list of
 * AttributeDescriptor entries that belong to it. toString shows the object name, the name and the
 * attribute list, but not the type, with labels from a static table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

public class MBeanDescriptor
{
  private String objectName;
  private String name;
  private String type;
  /**
   * Stored by reference in setAttributes and returned as is, so changes made through either side
   * are shared; it stays null until set.
   */
  private List<AttributeDescriptor> attributes;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getObjectName()
  {
    return objectName;
  }

  public void setObjectName(String objectName)
  {
    this.objectName = objectName;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public List<AttributeDescriptor> getAttributes()
  {
    return attributes;
  }

  public void setAttributes(List<AttributeDescriptor> attributes)
  {
    this.attributes = attributes;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(strings[2]).append(objectName);
    sb.append(strings[0]).append(name);
    // The list is appended through its own toString, which for standard lists prints each
    // element's toString, so every AttributeDescriptor adds its attribute and field names.
    sb.append(strings[1]).append(attributes);
    return sb.toString();
  }

  // Decodes the strings used by toString.
  static
  {
    // Each label is built by XORing every character with a key that cycles through five values by
    // position, then interned; the array order below sets the indexes toString reads.
    String s;
    char chars[] = "".toCharArray();
    int j = chars.length;
    for(int i = 0; j > i; i++)
    {
      char c = chars[i];
      int key;
      switch(i % 5)
      {
      default:
        key = 84;
        break;

      case 0:
        key = 63;
        break;

      case 1:
        key = 85;
        break;

      case 2:
        key = 62;
        break;

      case 3:
        key = 21;
        break;
      }
      chars[i] = (char)(c ^ key);
    }

    s = (new String(chars)).intern();
    String s1;
    char chars1[] = "".toCharArray();
    j = chars1.length;
    for(int k = 0; j > k; k++)
    {
      char c1 = chars1[k];
      int key;
      switch(k % 5)
      {
      default:
        key = 84;
        break;

      case 0:
        key = 63;
        break;

      case 1:
        key = 85;
        break;

      case 2:
        key = 62;
        break;

      case 3:
        key = 21;
        break;
      }
      chars1[k] = (char)(c1 ^ key);
    }

    s1 = (new String(chars1)).intern();
    String s2;
    char chars2[] = "".toCharArray();
    j = chars2.length;
    for(int l = 0; j > l; l++)
    {
      char c2 = chars2[l];
      int key;
      switch(l % 5)
      {
      default:
        key = 84;
        break;

      case 0:
        key = 63;
        break;

      case 1:
        key = 85;
        break;

      case 2:
        key = 62;
        break;

      case 3:
        key = 21;
        break;
      }
      chars2[l] = (char)(c2 ^ key);
    }

    s2 = (new String(chars2)).intern();
    strings = (new String[] {
            s, s1, s2
    });
  }

  private static final String strings[];
}
