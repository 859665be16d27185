/*
 * Qualified text whose equality also checks the namespace itself, in addition to the joined string
 * that Text compares.
 */
package com.ibm.speech.grammar.bgf;

/**
 * A name within a namespace, such as a rule of another grammar. Its string is the name qualified
 * by the namespace ("namespace#name"), so equal names in different namespaces stay apart.
 */
public class NamespaceText extends Text
{
  private String _namespace;

  public NamespaceText(String namespace, String name)
  {
    super((null == namespace) ? name : namespace + "#" + name);
    _namespace = namespace;
  }

  public boolean equals(Object obj)
  {
    if(!super.equals(obj))
      return false;
    String ns = ((NamespaceText)obj)._namespace;
    // Joined strings can coincide across different splits: namespace "a" with name "b#c" and
    // namespace "a#b" with name "c" both give "a#b#c", so this check keeps them apart. The cast
    // holds because Text.equals has already required the same class.
    return (null == _namespace) ? (null == ns) : _namespace.equals(ns);
  }
}
